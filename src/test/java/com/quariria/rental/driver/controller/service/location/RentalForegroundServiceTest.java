/*
 * Follows location reporting end to end. BootReceiver and MainActivity start
 * RentalForegroundService only once a partner login exists. The service then runs in the
 * foreground on the silent channel, posts a fix with the stored player to the server, and drops
 * its location listeners when destroyed. The login comes from cookies that WebViewActivity copies
 * into the preferences during setup, so that activity must be built before the second boot
 * broadcast. Started services are read from the application shadow's queue, and each read consumes
 * one.
 */
package com.quariria.rental.driver.controller.service.location;

import static com.quariria.rental.driver.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quariria.rental.driver.R;
import com.quariria.rental.driver.controller.activity.MainActivity;
import com.quariria.rental.driver.controller.activity.WebViewActivity;
import com.quariria.rental.driver.controller.receiver.BootReceiver;
import com.quariria.rental.driver.module.android.AndroidUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import standin.server.RentalApiServer;

/** Location reporting, started from the app's start and from boot. */
@RunWith(RobolectricTestRunner.class)
public class RentalForegroundServiceTest {

    @Test
    public void fixReachesTheServerWithThePlayerOnceStartedFromTheAppOrFromBoot() throws Exception {
        RentalApiServer server = readyPhone();
        new BootReceiver().onReceive(app(), new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Before any login there are no player values, so boot starts nothing.
        assertNull("no partner account, no service", shadowOf(app()).getNextStartedService());

        // the driver logged in on the page; WebViewActivity keeps the login cookies
        AndroidUtils.setRentalCookie("UUID", "uuid-7");
        AndroidUtils.setRentalCookie("playerType", "DRIVER");
        // Setup copies the cookies into RentalPreference, which the boot check then reads.
        Robolectric.buildActivity(WebViewActivity.class).setup();

        new BootReceiver().onReceive(app(), new Intent(Intent.ACTION_BOOT_COMPLETED));
        Intent fromBoot = shadowOf(app()).getNextStartedService();
        assertEquals(RentalForegroundService.class.getName(), fromBoot.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // MainActivity's checks start the service again before it finishes; exactly these two
        // starts are queued.
        idleUntil(main::isFinishing);
        Intent fromStart = shadowOf(app()).getNextStartedService();
        assertEquals(RentalForegroundService.class.getName(), fromStart.getComponent().getClassName());
        assertNull(shadowOf(app()).getNextStartedService());

        ServiceController<RentalForegroundService> controller =
                Robolectric.buildService(RentalForegroundService.class, fromStart).create().startCommand(0, 1);
        Notification notification = shadowOf(controller.get()).getLastForegroundNotification();
        String silent = app().getString(R.string.silent_noti_channel_id);
        assertEquals(silent, notification.getChannelId());
        assertNotNull(app().getSystemService(NotificationManager.class).getNotificationChannel(silent));

        // idle lets the service register its location listener before the fix is simulated.
        idle();
        simulateFix(37.5665, 126.978);
        // The post arrives asynchronously, so the test waits up to 10 seconds for the trace
        // request.
        RentalApiServer.Request post = server.await(r -> r.path().endsWith("v2/accounts/location/trace"), 10_000);
        assertNotNull(post);
        // The body carries the stored player and the fix's coordinates, compared within 1e-9.
        JsonObject body = JsonParser.parseString(post.body()).getAsJsonObject();
        assertEquals("uuid-7", body.get("playerUUID").getAsString());
        assertEquals("DRIVER", body.get("playerType").getAsString());
        assertEquals(37.5665, body.get("latitude").getAsDouble(), 1e-9);
        assertEquals(126.978, body.get("longitude").getAsDouble(), 1e-9);

        controller.destroy();
        // Destroying the service removes every location listener it registered.
        assertTrue(shadowOf(locationManager()).getLocationUpdateListeners().isEmpty());
    }
}
