package io.jalvato;

/**
 * The event server. Paths built on it (appId in place of {app}):
 *   POST /api/v3.1/apps/{app}/events/mobile-app/9161                 Tracker (install)
 *   POST /api/v2/apps/{app}/events/mobile-app/{category}             Tracker (every other event)
 *   POST /api/v2/apps/{app}/events/batch/mobile-app/{category}       Tracker.sendBatch (8601)
 *   GET  /api/v2/apps/{app}/events/mobile-app/9163/attribution-result?device_uuid=..   Attribution
 *   POST /api/v3/apps/{app}/events/mobile-app/deferred-deeplink      DeferredLinkManager
 *   POST /api/v2/apps/{app}/logs/mobile-app                          CrashReporter
 *   POST the same event path on getSecondaryHost()                   EventRequest, past the retry bound
 */
public class Constants {

    /**
     * The system property "jalvato.host" (for example http://127.0.0.1:8090), else the default.
     */
    public static String getHost() {
        return System.getProperty("jalvato.host", "https://api.jalvato.example");
    }

    /**
     * Where a request goes once it has been retried too often: "jalvato.secondaryHost", else the
     * default.
     */
    public static String getSecondaryHost() {
        return System.getProperty("jalvato.secondaryHost", "https://secondary.jalvato.example");
    }
}
