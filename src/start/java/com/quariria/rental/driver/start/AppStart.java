/*
 * Drives the app under Robolectric from a chosen entry intent to its WebView screen, printing each
 * visible step. start() prepares the device, picks one entry from system properties (app link,
 * deep link or push, else the launcher), builds MainActivity, then polls with waitForHandOff until
 * MainActivity starts WebViewActivity, finishes, or the poll runs out. Only a WebViewActivity
 * hand-off goes on to building that activity and printing its loaded URL, toasts and
 * notifications. Every line of output goes through say with a fixed prefix.
 */
package com.quariria.rental.driver.start;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.RemoteMessage;
import com.quariria.rental.driver.R;
import com.quariria.rental.driver.controller.activity.MainActivity;
import com.quariria.rental.driver.controller.activity.WebViewActivity;
import com.quariria.rental.driver.controller.service.fcm.MyFCMService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

/**
 * The app's start: the host (Robolectric) opens MainActivity the way a tap on the launcher icon
 * does, with what a user grants (permissions, location on, Play services present, network up),
 * and prints what the user would see. Not a test: run by ./start (see README), which starts the
 * stand-in servers and passes these settings:
 * start.link (an app link's ?link=), start.deeplink (a deep link), start.push (a push's data,
 * title=..;msg=..;link=.., tapped), rental.api.baseUrl.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    /**
     * Every shadow below is taken from this application, so grants, installs and settings apply to
     * the app being run.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void start() throws Exception {
        // Runs first so grants and device settings are in place before any activity or service is
        // created.
        grantWhatAUserGrants();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, MainActivity.class);
        // Each property defaults to empty, which counts as not set; the first non-empty one, in
        // the order link, deep link, push, picks the entry intent.
        String link = System.getProperty("start.link", "");
        String deepLink = System.getProperty("start.deeplink", "");
        String push = System.getProperty("start.push", "");
        if (!link.isEmpty()) {
            // The value is encoded into the link query parameter, so characters such as & or ? in
            // it stay inside that one parameter.
            intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://app-host.example/app?link=" + Uri.encode(link)));
        } else if (!deepLink.isEmpty()) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(deepLink));
        } else if (!push.isEmpty()) {
            // A push with nothing to tap ends the run here, after its notifications were printed.
            intent = receivePushAndTap(push);
            if (intent == null) {
                return;
            }
        }
        // Sets the target for every entry kind, so a VIEW intent goes straight to MainActivity
        // instead of through intent resolution.
        intent.setClass(app, MainActivity.class);
        say("open MainActivity: " + intent);
        // setup() runs create, start, post-create, resume and visible, as a real launch would.
        Activity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();

        Intent next = waitForHandOff(main);
        if (next == null) {
            return;
        }
        // getComponent() is non-null here because waitForHandOff only returns an intent whose
        // component is WebViewActivity.
        say("started: " + next.getComponent().getShortClassName() + " " + next.getExtras());
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, next).setup().get();
        // Drains the main looper so the page load queued during setup has been recorded before the
        // URL is read.
        shadowOf(Looper.getMainLooper()).idle();
        say("WebView loaded: " + shadowOf((android.webkit.WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());
        showToasts();
        showNotifications();
    }

    private void grantWhatAUserGrants() throws Exception {
        // On a phone, Firebase's own start-up provider does this before the app runs.
        FirebaseApp.initializeApp(app);
        // Grants every permission the manifest requests, as a user accepting every prompt would.
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), android.content.pm.PackageManager.GET_PERMISSIONS)
                .requestedPermissions);
        // An installed package under this name is what a check for Play services finds.
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        shadowOf(app.getPackageManager()).installPackage(playServices);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("+821012345678");
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setLocationEnabled(true);
        // Both location providers are switched on, so a request for either one can be served.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    }

    /** The push service hands the message over; the user taps the notification it posts. */
    private Intent receivePushAndTap(String push) {
        Map<String, String> data = new HashMap<>();
        // Pairs split on ';' and each at its first '='; a pair with no '=' or starting with '=' is
        // dropped, and a repeated key keeps the later value. Example: title=Hi;msg=a=b gives title
        // to Hi and msg to a=b.
        for (String pair : push.split(";")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                data.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        say("push received: " + data);
        // Delivers the message straight to the service's handler on this thread, standing where
        // the push library's delivery would be.
        Robolectric.buildService(MyFCMService.class).create().get().onMessageReceived(new RemoteMessage(data));
        // All posted notifications are printed; the last one listed is the one tapped.
        Notification notification = showNotifications();
        if (notification == null || notification.contentIntent == null) {
            say("nothing to tap");
            return null;
        }
        say("tap the notification");
        // The intent the notification's PendingIntent was built from, which the caller then sends
        // to MainActivity.
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    /** Runs the start checks (some answer from the servers on other threads) until a hand-off or a stop. */
    private Intent waitForHandOff(Activity main) throws InterruptedException {
        Dialog shown = null;
        // At most 200 rounds of idle plus a 50 ms sleep, about 10 s, giving answers from other
        // threads time to arrive.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            // Each dialog is printed once, the first round it is seen showing.
            if (dialog != null && dialog != shown && dialog.isShowing()) {
                shown = dialog;
                say("dialog: " + describe(dialog));
            }
            Intent started = shadowOf(app).getNextStartedActivity();
            // Started intents without a component are printed and skipped; only an explicit one
            // can be the hand-off.
            while (started != null && started.getComponent() == null) {
                say("started: " + started);
                started = shadowOf(app).getNextStartedActivity();
            }
            if (started != null && started.getComponent().getClassName().equals(WebViewActivity.class.getName())) {
                return started;
            }
            // Stops early only when MainActivity is finishing and getLatestDialog returns none; a
            // dialog keeps the loop going.
            if (main.isFinishing() && dialog == null) {
                break;
            }
            Thread.sleep(50);
        }
        showToasts();
        say(main.isFinishing() ? "MainActivity finished" : "MainActivity waits");
        return null;
    }

    private static String describe(Dialog dialog) {
        // Material dialogs keep title and content in their own views, giving "title / content", or
        // only the title when there is no content view; other dialogs use the shadow's recorded
        // title.
        if (dialog instanceof MaterialDialog) {
            MaterialDialog materialDialog = (MaterialDialog) dialog;
            TextView content = materialDialog.getContentView();
            return materialDialog.getTitleView().getText() + (content == null ? "" : " / " + content.getText());
        }
        return String.valueOf(shadowOf(dialog).getTitle());
    }

    private void showToasts() {
        // Only the most recent toast is printed, however many were shown.
        if (ShadowToast.shownToastCount() > 0) {
            say("toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    private Notification showNotifications() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification last = null;
        // Prints every notification in the order the shadow lists them and returns the last, or
        // null when none were posted.
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            say("notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " / " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
            last = notification;
        }
        return last;
    }

    private static void say(String line) {
        System.out.println("[app] " + line);
    }
}
