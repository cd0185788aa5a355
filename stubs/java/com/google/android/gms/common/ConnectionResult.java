// Stand-in for Google Play services' ConnectionResult: the result codes of the Play services
// availability check.
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
    /**
     * The Play services program (package com.google.android.gms) is not installed on the phone.
     */
    public static final int SERVICE_MISSING = 1;

    private ConnectionResult() {
    }
}
