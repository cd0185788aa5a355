// Stand-in for Google Play services' PendingResult: a result that a Play services call delivers
// later to its callback.
package com.google.android.gms.common.api;

import androidx.annotation.NonNull;

public abstract class PendingResult<R> {
    /**
     * The result is delivered on the main looper.
     */
    public abstract void setResultCallback(@NonNull ResultCallback<? super R> callback);
}
