/*
 * Fans out install and attribution notices to a fixed list of integrators, calling each in list
 * order on the caller's thread.
 */
package io.jalvato.integration;

import android.content.Context;

import io.jalvato.statistics.Attribution;

import java.util.Arrays;
import java.util.List;

/**
 * Passes install and attribution news to every integrator.
 */
public class IntegrationManager {
    /**
     * Fixed-size and holding a single integrator, so each loop below makes one call.
     */
    private static final List<Integrator> integrators = Arrays.<Integrator>asList(new AppboyIntegrator());

    public static void notifyInstalled(Context context) {
        for (Integrator integrator : integrators) {
            integrator.onInstall(context);
        }
    }

    public static void sendAttribution(Attribution attribution, Context context) {
        for (Integrator integrator : integrators) {
            integrator.sendAttribution(context, attribution);
        }
    }
}
