package io.jalvato.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import io.jalvato.JalvaTo;
import io.jalvato.State;
import io.jalvato.statistics.events.GoalEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Not a test: an app's part in using the SDK, played under Robolectric. Run it with the system
 * property jalvato.host pointing at the event server (see the README); the events it causes show
 * up there.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkExample {

    /** The app's screen. */
    public static class ExampleActivity extends Activity {
    }

    @Test
    public void run() throws InterruptedException {
        Application application = RuntimeEnvironment.getApplication();

        // The app's start: once, before any screen opens.
        JalvaTo.init(application, "quariria-driver", "example-app-token");

        // The user opens the app: install (first start) and the lifecycle events follow.
        ActivityController<ExampleActivity> screen = Robolectric.buildActivity(ExampleActivity.class).setup();

        // The user signs in.
        State state = new State();
        state.setUserID("driver-1001");
        state.setUserEmail("driver1001@mail.example");

        // A goal reached in the app.
        JalvaTo.getTracker().sendEvent(new GoalEvent("rental_started").setValue(1));

        // The user taps a placement's tracking link.
        JalvaTo.getPlacement().click("https://abr.ge/example-placement", "quaririadriver://open/cars");

        // The app stays open while the SDK sends its batch (5 s) and the install event.
        stayOpen(10000);

        // The user leaves the app.
        screen.pause().stop().destroy();
        stayOpen(7000);
    }

    /** Lets the main thread run what the SDK's threads hand it, as a running app would. */
    private static void stayOpen(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }
}
