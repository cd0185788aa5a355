// Stand-in for the SDK maker's utility co.ab180.AB.utils.URLUtils (not served), written from its
// callers in io.jalvato: rebuilds a deep link under the app's own deep-link scheme and host.
package co.ab180.AB.utils;

import android.net.Uri;

public class URLUtils {

    /**
     * The url's path, query and fragment under scheme://host; "x://y/path?q" with ("app", "open")
     * gives "app://open/path?q". A null url gives null.
     */
    public static String createURL(String scheme, String host, String url) {
        if (url == null) {
            return null;
        }
        Uri uri = Uri.parse(url);
        return uri.buildUpon().scheme(scheme).encodedAuthority(host).build().toString();
    }
}
