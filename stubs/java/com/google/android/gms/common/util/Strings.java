// Stand-in for Google Play services' Strings utility: the one string check the app calls.
package com.google.android.gms.common.util;

import androidx.annotation.Nullable;

public class Strings {
    private Strings() {
    }

    /**
     * True for null, "" and text made only of whitespace.
     */
    public static boolean isEmptyOrWhitespace(@Nullable String string) {
        return string == null || string.trim().isEmpty();
    }
}
