package io.jalvato.deeplink;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import io.jalvato.Config;
import io.jalvato.statistics.page.ApplicationStateManager;

/**
 * The deep link the app was opened with, and the app's callbacks for it.
 */
public class DeepLink {

    public interface DeeplinkCallback {
        void TrackingLinkResponse(String deeplink);
    }

    /**
     * Called with each deep link the app is opened with.
     */
    public static volatile DeeplinkCallback deeplinkCallback;
    /**
     * Called with the deferred deep link of a first install.
     */
    public static volatile DeeplinkCallback deferredDeeplinkCallback;
    /**
     * When set, deep-link events are sent only for the app's own deep links (isFromJalvato).
     */
    public static volatile boolean trackJalvatoLinkOnly = false;

    private static volatile String deeplinkUrl;

    public static String getDeeplinkUrl() {
        return deeplinkUrl;
    }

    public static void setDeeplinkUrl(String url) {
        deeplinkUrl = url;
    }

    /**
     * True when the activity was opened by a VIEW link that the SDK has not yet marked with the
     * "jalvato_deeplink" extra.
     */
    public static boolean hadOpened(Activity activity) {
        Intent intent = activity.getIntent();
        return intent != null
                && Intent.ACTION_VIEW.equals(intent.getAction())
                && intent.getData() != null
                && !intent.getBooleanExtra("jalvato_deeplink", false);
    }

    /**
     * True for a link in the app's deep-link scheme (co_ab180_jalvato_deeplink_scheme).
     */
    public static boolean isFromJalvato(String url) {
        if (url == null) {
            return false;
        }
        String scheme = Uri.parse(url).getScheme();
        return scheme != null && scheme.equalsIgnoreCase(Config.getInstance().getScheme());
    }

    /**
     * True when the link's host is one of the tracking-link domains.
     */
    public static boolean isTrackingLink(String url) {
        if (ApplicationStateManager.isNullOrEmpty(url)) {
            return false;
        }
        String host = Uri.parse(url).getHost();
        if (ApplicationStateManager.isNullOrEmpty(host)) {
            return false;
        }
        // The manager exists once init has built the lifecycle tracker, so its context is kept.
        for (String domain : ApplicationStateManager.getInstance(null).getDomainList()) {
            if (host.equalsIgnoreCase(domain)) {
                return true;
            }
        }
        return false;
    }

    public static Intent createIntent(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }
}
