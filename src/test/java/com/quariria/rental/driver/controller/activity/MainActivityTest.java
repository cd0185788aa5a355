/*
 * Drives MainActivity through Robolectric to check its start checks: network, Play services,
 * server version, location permission and the location switch. Each check either passes, leading
 * to a hand-off to WebViewActivity, or stops with a dialog or toast and finishes. setUp takes the
 * RentalApiServer from readyPhone before every test, so each test starts from the same prepared
 * device and can inspect the requests MainActivity sent. start runs the full activity lifecycle
 * for a given intent, and launcher gives the plain intent each case builds on. Started activities
 * are read from the application shadow's queue, which each getNextStartedActivity call consumes,
 * so a following null read proves there was only one start.
 */
package com.quariria.rental.driver.controller.activity;

import static com.quariria.rental.driver.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.Settings;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.quariria.rental.driver.RentalPreference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.server.RentalApiServer;

/** The start checks of MainActivity, their error paths, and the hand-off to WebViewActivity. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Records what MainActivity asks the server; tests check the count and paths of its requests.
     */
    private RentalApiServer server;

    @Before
    public void setUp() throws Exception {
        server = readyPhone();
    }

    private static MainActivity start(Intent intent) {
        // setup runs the lifecycle up to visible, so the start checks are already under way when
        // the test continues; get returns the activity so isFinishing can be watched.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private static Intent launcher() {
        return new Intent(app(), MainActivity.class);
    }

    @Test
    public void checksPassThenHandOffOnceWithTheLinkOfAnAppLinkDeepLinkOrExtras() throws Exception {
        // The three ways a link arrives: an extra named link, an ACTION_VIEW app link with the
        // target URL-encoded in its link parameter, and a custom-scheme deep link passed whole.
        Intent extras = launcher().putExtra("link", "https://app-host.example/chat/7");
        Intent appLink = launcher().setAction(Intent.ACTION_VIEW)
                .setData(Uri.parse("https://app-host.example/open?link=https%3A%2F%2Fapp-host.example%2Fcall%2F3"));
        Intent deepLink = launcher().setData(Uri.parse("quaririadriver://open/rent/9"));
        Intent[] starts = {extras, appLink, deepLink};
        String[] links = {"https://app-host.example/chat/7", "https://app-host.example/call/3", "quaririadriver://open/rent/9"};

        for (int i = 0; i < starts.length; i++) {
            MainActivity activity = start(starts[i]);
            // The checks finish asynchronously, so the test waits until MainActivity finishes
            // itself after the hand-off.
            idleUntil(activity::isFinishing);
            Intent next = shadowOf(app()).getNextStartedActivity();
            assertEquals(WebViewActivity.class.getName(), next.getComponent().getClassName());
            assertEquals(links[i], next.getStringExtra(WebViewActivity.URL_KEY));
            // SAVE_FCM_TOKEN moves the queue on twice; the hand-off must still happen once
            assertNull(shadowOf(app()).getNextStartedActivity());
        }
        // One summary request per start, 3 in all, shows the server was asked on every start.
        assertEquals(3, server.received("v2/systems/infos/summary/").size());
        // The passed checks also put the device's phone number on Crashlytics under phoneNum and
        // leave a non-empty FCM token stored.
        assertEquals("01012345678", FirebaseCrashlytics.getInstance().getCustomKeys().get("phoneNum"));
        assertFalse(RentalPreference.getInstance(app()).getFcmToken().isEmpty());
    }

    @Test
    public void noNetworkShowsDialogAndFinishesWithoutAskingTheServer() {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device look offline to the first check.
        shadowOf(cm).setActiveNetworkInfo(null);
        MainActivity activity = start(launcher());

        MaterialDialog dialog = latestMaterialDialog();
        assertEquals("인터넷 연결이 필요합니다.", dialog.getTitleView().getText().toString());
        // The activity stays open until the positive button is clicked.
        assertFalse(activity.isFinishing());
        click(dialog, DialogAction.POSITIVE);
        assertTrue(activity.isFinishing());
        // No request at all shows that the network check runs before any server call.
        assertTrue(server.received().isEmpty());
    }

    @Test
    public void missingPlayServicesShowsInstallDialog() {
        // Without the Play services package that check fails; the activity neither hands off nor
        // finishes, leaving the user on the dialog.
        shadowOf(app().getPackageManager()).deletePackage("com.google.android.gms");
        MainActivity activity = start(launcher());
        assertNotNull(ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(app()).getNextStartedActivity());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void newerServerVersionAsksForUpdateAndOpensTheStore() throws Exception {
        // Versions for which MainActivity asks for an update; the dialog appears only after the
        // server answers, hence the wait.
        server.setVersions(0, 136);
        MainActivity activity = start(launcher());
        idleUntil(() -> ShadowDialog.getLatestDialog() != null);

        MaterialDialog dialog = latestMaterialDialog();
        assertEquals("앱 업데이트 안내", dialog.getTitleView().getText().toString());
        click(dialog, DialogAction.POSITIVE);
        Intent store = shadowOf(app()).getNextStartedActivity();
        // The positive button opens the store page for the app's own package and finishes, with no
        // hand-off afterwards.
        assertEquals(Uri.parse("market://details?id=com.quariria.rental.driver"), store.getData());
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void refusedPermissionShowsDialogAndFinishes() throws Exception {
        // Denying fine location makes the permission step fail.
        shadowOf(app()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity activity = start(launcher());
        idleUntil(() -> ShadowDialog.getLatestDialog() != null);

        MaterialDialog dialog = latestMaterialDialog();
        assertEquals("권한이 필요합니다", dialog.getTitleView().getText().toString());
        click(dialog, DialogAction.POSITIVE);
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void refusedLocationSwitchShowsToastAndFinishes() throws Exception {
        // With location off, MainActivity opens the location settings screen for a result.
        setLocationOn(false);
        MainActivity activity = start(launcher());
        ShadowActivity shadow = shadowOf(activity);
        idleUntil(() -> shadow.peekNextStartedActivityForResult() != null);

        ShadowActivity.IntentForResult settings = shadow.getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.getAction());
        // RESULT_CANCELED plays the user returning without turning location on; idle then runs the
        // result handling that shows the toast and finishes.
        shadow.receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        idle();
        assertEquals("위치를 키지 않으면 앱 이용이 불가합니다.", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        // the settings screen was the only activity started: no hand-off
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(app()).getNextStartedActivity().getAction());
        assertNull(shadowOf(app()).getNextStartedActivity());
    }
}
