package io.jalvato;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import io.jalvato.deviceinfo.DeviceInfo;
import io.jalvato.internal.tasks.JalvaToExecutor;
import io.jalvato.statistics.Tracker;
import io.jalvato.statistics.page.LifecycleTracker;
import io.jalvato.statistics.page.PageInfoRegistry;

/**
 * The SDK's start. An app sets its options, then calls init once with its application context,
 * app id and app token (usually in Application.onCreate, before any activity is created):
 * <pre>
 *   JalvaTo.setWifiInfoEnable(true);                 // options, before init
 *   JalvaTo.init(application, "myapp", "token");
 *   new State().setUserID("user-1");
 *   JalvaTo.getTracker().sendEvent(new GoalEvent("purchase"));
 *   JalvaTo.getPlacement().click("https://abr.ge/abc");
 * </pre>
 */
public class JalvaTo {
    public static String appId;
    public static String appToken;
    /**
     * Verbose logs reach logcat only in debug mode.
     */
    public static boolean isDebugMode = false;
    /**
     * The app's debuggable flag, read by init; debug logs reach logcat only when it is set.
     */
    public static boolean isAppDebuggable = false;
    /**
     * Sends the app-info batch event (8601) at most once a week.
     */
    public static boolean isInstalledAppCollectionMode = false;

    private static Context applicationContext;
    private static volatile Tracker tracker;
    private static Placement placement;
    private static long initTime;

    private static long lifecycleTime = 5 * 60 * 1000;
    private static boolean limitUserTracking = false;
    private static boolean wifiInfoEnable = false;
    private static boolean locationCollectionEnabled = false;

    /**
     * Creates the SDK's parts and joins them: Config on the app's preferences, the device data
     * (fetched in the background), the page registry, the lifecycle tracker (which registers the
     * activity lifecycle callbacks on the Application) and the tracker.
     */
    public static synchronized void init(Context context, String appId, String appToken) {
        final Context application = context.getApplicationContext();
        JalvaTo.appId = appId;
        JalvaTo.appToken = appToken;
        JalvaTo.applicationContext = application;
        JalvaTo.isAppDebuggable = (application.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        JalvaTo.initTime = System.currentTimeMillis();

        Config.getInstance().load(application);

        final DeviceInfo device = DeviceInfo.getInstance();
        // fetch may wait on the advertising-id service, whose answer comes on the main thread.
        JalvaToExecutor.run(new Runnable() {
            @Override
            public void run() {
                device.fetch(application);
            }
        });

        PageInfoRegistry pageInfoRegistry = new PageInfoRegistry();
        LifecycleTracker lifecycleTracker = LifecycleTracker.getInstance(application, pageInfoRegistry);
        Tracker newTracker = new Tracker(application, pageInfoRegistry, device);
        lifecycleTracker.setTracker(newTracker);
        newTracker.setLifecycleTracker(lifecycleTracker);
        tracker = newTracker;
    }

    /**
     * Null until init.
     */
    public static Tracker getTracker() {
        return tracker;
    }

    /**
     * Sends click and impression pings for tracking links. Null until init.
     */
    public static synchronized Placement getPlacement() {
        if (placement == null && applicationContext != null) {
            placement = new Placement(applicationContext);
        }
        return placement;
    }

    public static long getInitTime() {
        return initTime;
    }

    /**
     * The session time-out in ms: coming back after a longer time in the background starts a new
     * session.
     */
    public static long getLifecycleTime() {
        return lifecycleTime;
    }

    public static void setLifecycleTime(long lifecycleTimeMs) {
        lifecycleTime = lifecycleTimeMs;
    }

    public static boolean getLimitUserTracking() {
        return limitUserTracking;
    }

    /**
     * When set, no event is sent.
     */
    public static void setLimitUserTracking(boolean limit) {
        limitUserTracking = limit;
    }

    public static boolean getWifiInfoEnable() {
        return wifiInfoEnable;
    }

    /**
     * Sends the Wi-Fi signals seen with each event, where the app may scan them.
     */
    public static void setWifiInfoEnable(boolean enable) {
        wifiInfoEnable = enable;
    }

    public static boolean isLocationCollectionEnabled() {
        return locationCollectionEnabled;
    }

    /**
     * Sends the last known location with the device data, where the app holds a location
     * permission.
     */
    public static void setLocationCollectionEnabled(boolean enable) {
        locationCollectionEnabled = enable;
    }

    /**
     * The install referrer kept in Config, or null until the install referrer library has given
     * one.
     */
    public static ReferrerDetails getReferrerDetails() {
        Config config = Config.getInstance();
        String installReferrer = config.getString("InstallReferrer", null);
        if (installReferrer == null) {
            return null;
        }
        return new ReferrerDetails(installReferrer,
                parseLong(config.getString("ReferrerClickTimestampSeconds", "0")),
                parseLong(config.getString("InstallBeginTimestampSeconds", "0")));
    }

    private static long parseLong(String value) {
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static class ReferrerDetails {
        private final String installReferrer;
        private final long referrerClickTimestampSeconds;
        private final long installBeginTimestampSeconds;

        ReferrerDetails(String installReferrer, long referrerClickTimestampSeconds, long installBeginTimestampSeconds) {
            this.installReferrer = installReferrer;
            this.referrerClickTimestampSeconds = referrerClickTimestampSeconds;
            this.installBeginTimestampSeconds = installBeginTimestampSeconds;
        }

        public String getInstallReferrer() {
            return installReferrer;
        }

        public long getReferrerClickTimestampSeconds() {
            return referrerClickTimestampSeconds;
        }

        public long getInstallBeginTimestampSeconds() {
            return installBeginTimestampSeconds;
        }
    }
}
