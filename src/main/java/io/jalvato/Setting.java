package io.jalvato;

/**
 * Facade for developers to SET SDK configurations.
 */
public class Setting {
  /**
   * Applies to the live tracker when present, otherwise stored in Config.
   */
  public void setIsUserInfoHashed(Boolean isHashed) {
    if (JalvaTo.getTracker() != null) {
      JalvaTo.getTracker().setIsUserInfoHashed(isHashed);
    } else {
      Config.getInstance().setHashedUserInfo(isHashed);
    }
  }
}
