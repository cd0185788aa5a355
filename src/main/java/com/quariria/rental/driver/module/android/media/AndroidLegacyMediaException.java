/*
 * Checked exception that AndroidLegacyMediaIntentFactory throws when no camera or gallery app can
 * handle its intent, or when the photo file cannot be created; each constructor passes its
 * arguments straight to Exception.
 */
package com.quariria.rental.driver.module.android.media;

public class AndroidLegacyMediaException extends Exception {

    public AndroidLegacyMediaException() {
        super();
    }
    public AndroidLegacyMediaException(String message) {
        super(message);
    }
    public AndroidLegacyMediaException(String message, Throwable cause) {
        super(message, cause);
    }

    public AndroidLegacyMediaException(Throwable cause) {
        super(cause);
    }

    public AndroidLegacyMediaException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
