// Stand-in for Google Play services' Status: a status code, and for a status the user can fix,
// the screen that fixes it.
package com.google.android.gms.common.api;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.IntentSender;

import androidx.annotation.Nullable;

public final class Status {
    private final int statusCode;
    @Nullable
    private final Intent resolution;

    public Status(int statusCode, @Nullable Intent resolution) {
        this.statusCode = statusCode;
        this.resolution = resolution;
    }

    public int getStatusCode() {
        return statusCode;
    }

    /**
     * Starts the resolution screen for a result, which comes back to the activity's
     * onActivityResult with this request code. A status without a resolution does nothing.
     */
    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        if (resolution == null) {
            return;
        }
        try {
            activity.startActivityForResult(resolution, requestCode);
        } catch (ActivityNotFoundException e) {
            throw new IntentSender.SendIntentException(e);
        }
    }
}
