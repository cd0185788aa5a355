package io.jalvato;

public final class R {
  private R() {}

  public static final class array {
    private array() {}

    public static int co_ab180_jalvato_trackinglink_customDomains = 2130903040;
  }

  public static final class string {
    private string() {}

    public static int co_ab180_jalvato_deeplink_host = 2131755055;
    public static int co_ab180_jalvato_deeplink_scheme = 2131755056;
    public static int co_ab180_jalvato_platform = 2131755057;
  }

  public static final class xml {
    private xml() {}

    public static int auto_backup_rules = 2131951616;
  }
}
