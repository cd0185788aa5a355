// Stand-in for the SDK maker's utility co.ab180.internal.util.PackageUtils (not served), written
// from its callers in io.jalvato: the time the app was first installed.
package co.ab180.internal.util;

import android.content.Context;

public class PackageUtils {

    /**
     * Milliseconds since the epoch, or 0 when the package manager does not know the app.
     */
    public static long getFirstInstallTime(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime;
        } catch (Exception e) {
            return 0;
        }
    }
}
