package io.jalvato;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import io.jalvato.deviceinfo.DeviceInfo;
import io.jalvato.internal.tasks.CompletableFuture;
import io.jalvato.statistics.page.LifecycleTracker;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import standin.server.EventServer;

/**
 * Runs the SDK as init joins it against the event server stand-in on this machine. The SDK's
 * process-wide singletons are reset before each test (Robolectric keeps statics between tests), and
 * its timer is replaced by one the test runs by hand, so no test waits out the 5 s batch or a retry.
 */
public abstract class SdkTestBase {
    protected static final String APP_ID = "quariria-driver";

    protected EventServer server;
    protected ManualTimer timer;
    protected Application app;

    /** An app's screen; Robolectric builds it without a manifest entry. */
    public static class AppActivity extends Activity {
    }

    @Before
    public void startSdkWorld() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = EventServer.start(0);
        System.setProperty("jalvato.host", "http://127.0.0.1:" + server.getPort());
        System.clearProperty("jalvato.secondaryHost");
        resetProcess();
    }

    @After
    public void stopSdkWorld() throws Exception {
        stopExecutors();
        server.stop();
        System.clearProperty("jalvato.host");
        System.clearProperty("jalvato.secondaryHost");
    }

    /** JalvaTo's start, then waits for the device data. */
    protected void init() {
        JalvaTo.init(app, APP_ID, "test-token");
        waitFor("device info", () -> DeviceInfo.getInstance().getState() == DeviceInfo.State.FETCHED);
    }

    /** A new process on the same device: the preferences stay, everything in memory goes. */
    protected void restart() throws Exception {
        LifecycleTracker.getInstance().unregisterActivityLifecycleHandler(app);
        stopExecutors();
        resetProcess();
    }

    /** Runs what the SDK's threads hand the main thread until the condition holds (10 s at most). */
    protected void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The requests the server received whose path ends so. */
    protected List<EventServer.Request> received(String pathEnd) {
        List<EventServer.Request> requests = new ArrayList<>();
        for (EventServer.Request request : server.received()) {
            if (request.path().endsWith(pathEnd)) {
                requests.add(request);
            }
        }
        return requests;
    }

    /** Lets every 5 s batch window end until the server has count requests on the path; their bodies. */
    protected List<JSONObject> sent(String pathEnd, int count) {
        waitFor(count + " x " + pathEnd, () -> {
            timer.run(5000);
            return received(pathEnd).size() >= count;
        });
        List<JSONObject> bodies = new ArrayList<>();
        for (EventServer.Request request : received(pathEnd)) {
            try {
                bodies.add(new JSONObject(request.body()));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }
        return bodies;
    }

    protected JSONObject sentOnce(String pathEnd) {
        return sent(pathEnd, 1).get(0);
    }

    protected static String eventPath(int category) {
        return "/apps/" + APP_ID + "/events/mobile-app/" + category;
    }

    private void resetProcess() throws Exception {
        setStatic("io.jalvato.Config", "instance", null);
        setStatic("io.jalvato.JalvaTo", "tracker", null);
        setStatic("io.jalvato.JalvaTo", "placement", null);
        setStatic("io.jalvato.JalvaTo", "applicationContext", null);
        setStatic("io.jalvato.JalvaTo", "lifecycleTime", 5 * 60 * 1000L);
        setStatic("io.jalvato.JalvaTo", "limitUserTracking", false);
        setStatic("io.jalvato.JalvaTo", "wifiInfoEnable", false);
        setStatic("io.jalvato.JalvaTo", "locationCollectionEnabled", false);
        JalvaTo.isInstalledAppCollectionMode = false;
        setStatic("io.jalvato.deviceinfo.DeviceInfo", "instance", null);
        setStatic("io.jalvato.deviceinfo.WifiListProvider", "instance", null);
        setStatic("io.jalvato.statistics.EventQueue", "instance", null);
        setStatic("io.jalvato.statistics.EventQueue", "ensureRequestMode", true);
        setStatic("io.jalvato.statistics.DeepLinkStatus", "instance", null);
        setStatic("io.jalvato.statistics.DeferredLinkManager", "isDeeplink", false);
        setStatic("io.jalvato.statistics.Tracker", "lastEvent", null);
        setStatic("io.jalvato.statistics.Tracker", "wifiFuture", new io.jalvato.deviceinfo.WifiFuture());
        setStatic("io.jalvato.statistics.page.LifecycleTracker", "instance", null);
        setStatic("io.jalvato.statistics.page.LifecycleTracker", "autoLifecycleTracking", true);
        setStatic("io.jalvato.statistics.page.LifecycleTracker", "installDataFuture", new CompletableFuture<String>());
        setStatic("io.jalvato.statistics.page.Session", "instance", null);
        setStatic("io.jalvato.statistics.page.ApplicationStateManager", "instance", null);
        setStatic("io.jalvato.deeplink.DeepLink", "deeplinkCallback", null);
        setStatic("io.jalvato.deeplink.DeepLink", "deferredDeeplinkCallback", null);
        setStatic("io.jalvato.deeplink.DeepLink", "deeplinkUrl", null);
        setStatic("io.jalvato.deeplink.DeepLink", "trackJalvatoLinkOnly", false);
        setStatic("io.jalvato.internal.networking.ABRequest", "handler", null);
        Constructor<?> reporter = Class.forName("io.jalvato.internal.log.CrashReporter").getDeclaredConstructor();
        reporter.setAccessible(true);
        setStatic("io.jalvato.internal.log.Logger", "crashReporter", reporter.newInstance());
        // The legacy install-referrer broadcast, which the install event waits up to 3 s for, does
        // not come on this device: it is marked as having brought nothing.
        CompletableFuture<String> referrer = new CompletableFuture<>();
        referrer.complete(null);
        setStatic("io.jalvato.statistics.page.LifecycleTracker", "referrerReceiverFuture", referrer);
        timer = new ManualTimer();
        setStatic("io.jalvato.internal.tasks.JalvaToExecutor", "TIMER_EXECUTOR", timer);
    }

    private void stopExecutors() throws Exception {
        for (String name : new String[] {"PARALLEL_EXECUTOR", "SERIAL_EXECUTOR", "TIMER_EXECUTOR"}) {
            Field field = Class.forName("io.jalvato.internal.tasks.JalvaToExecutor").getDeclaredField(name);
            field.setAccessible(true);
            ExecutorService executor = (ExecutorService) field.get(null);
            if (executor != null) {
                executor.shutdownNow();
                executor.awaitTermination(2, TimeUnit.SECONDS);
                field.set(null, null);
            }
        }
    }

    protected static void setStatic(String className, String fieldName, Object value) throws Exception {
        Field field = Class.forName(className).getDeclaredField(fieldName);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** JalvaToExecutor's timer: keeps each task with its delay until the test runs it. */
    protected static class ManualTimer extends ScheduledThreadPoolExecutor {
        private final List<long[]> delays = new ArrayList<>();
        private final List<Runnable> tasks = new ArrayList<>();

        ManualTimer() {
            super(1);
        }

        @Override
        public synchronized ScheduledFuture<?> schedule(Runnable command, long delay, TimeUnit unit) {
            delays.add(new long[] {unit.toMillis(delay)});
            tasks.add(command);
            return null;
        }

        /** The delays of the tasks waiting, in the order they were scheduled. */
        public synchronized List<Long> pending() {
            List<Long> list = new ArrayList<>();
            for (long[] delay : delays) {
                list.add(delay[0]);
            }
            return list;
        }

        /** Runs (on this thread) the waiting tasks scheduled with this delay; false when none. */
        public boolean run(long delayMs) {
            List<Runnable> due = new ArrayList<>();
            synchronized (this) {
                Iterator<long[]> d = delays.iterator();
                Iterator<Runnable> t = tasks.iterator();
                while (d.hasNext()) {
                    Runnable task = t.next();
                    if (d.next()[0] == delayMs) {
                        d.remove();
                        t.remove();
                        due.add(task);
                    }
                }
            }
            for (Runnable task : due) {
                task.run();
            }
            return !due.isEmpty();
        }
    }
}
