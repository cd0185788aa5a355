/*
 * Forwards the attribution values held by an Attribution to the Appboy SDK. Every SDK class and
 * method is reached by reflection, so the app builds and runs without that SDK on its classpath.
 * onInstall does nothing. sendAttribution fetches the SDK singleton for the context, takes its
 * current user, and sets four values as an AttributionData object and three more as custom user
 * attributes.
 */
package io.jalvato.integration;

import android.content.Context;

import io.jalvato.internal.log.Logger;
import io.jalvato.statistics.Attribution;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

public class AppboyIntegrator implements Integrator {

    @Override
    public void onInstall(Context context) {
        // Nothing to do
    }

    @Override
    public void sendAttribution(Context context, Attribution attribution) {
        // Any failure in the reflective chain lands in the single catch below, whether a missing
        // class, a missing method or an exception thrown inside the SDK. Values set before the
        // failing step stay set, and the remaining ones are skipped.
        try {
            // Appboy SDK is accessed by reflection so it stays an optional dependency
            Class<?> clazz = Class.forName("com.appboy.Appboy");
            Method getInstanceMethod = clazz.getMethod("getInstance", Context.class);
            Object appboyInstance = getInstanceMethod.invoke(null, context);

            Method getCurrentUserMethod = clazz.getMethod("getCurrentUser");
            Object currentUser = getCurrentUserMethod.invoke(appboyInstance);

            Class<?> attributionDataClass = Class.forName("com.appboy.models.outgoing.AttributionData");
            Constructor<?> constructor = attributionDataClass.getConstructor(String.class, String.class, String.class, String.class);
            // The four String parameters are filled with channel, campaign, ad_group and
            // ad_creative, in that order.
            Object attributionDataInstance = constructor.newInstance(
                    returnString(attribution.get("channel")),
                    returnString(attribution.get("campaign")),
                    returnString(attribution.get("ad_group")),
                    returnString(attribution.get("ad_creative"))
            );
            Class<?> appboyUserClass = Class.forName("com.appboy.AppboyUser");
            Method setAttributionDataMethod = appboyUserClass.getMethod("setAttributionData", attributionDataClass);
            setAttributionDataMethod.invoke(currentUser, attributionDataInstance);

            Method setCustomUserAttributeMethod = appboyUserClass.getMethod("setCustomUserAttribute", String.class, String.class);
            setCustomUserAttributeMethod.invoke(currentUser, "content", returnString(attribution.get("content")));
            setCustomUserAttributeMethod.invoke(currentUser, "medium", returnString(attribution.get("medium")));
            setCustomUserAttributeMethod.invoke(currentUser, "term", returnString(attribution.get("term")));
            Logger.d("Sent attribution data to Appboy.");
        } catch (Exception e) {
            Logger.e("Appboy SDK not found! Please integrate Appboy SDK to your app first.", e);
        }
    }

    /**
     * Maps a missing value to the four-letter text "null", so the SDK calls always receive a
     * non-null String; for example, a link without a term parameter sends term as "null".
     */
    private String returnString(String value) {
        if (value == null) {
            return "null";
        }
        return value;
    }
}
