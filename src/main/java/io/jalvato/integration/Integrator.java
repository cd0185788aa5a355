package io.jalvato.integration;

import android.content.Context;

import io.jalvato.statistics.Attribution;

/**
 * Hands the SDK's install and attribution data to another analytics SDK in the app.
 */
public interface Integrator {
    void onInstall(Context context);

    void sendAttribution(Context context, Attribution attribution);
}
