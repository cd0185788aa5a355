/*
 * Exercises the app's remaining public helpers under Robolectric on a prepared phone: a report
 * call to the local server, one-shot and repeating location listening, dialog titles and
 * permission requests, browser launch and cookies, and generated view bindings. setUp resets
 * server versions, received requests and device grants before each test through readyPhone. The
 * main looper is driven by hand, so queued callbacks run only inside idle, idleUntil or
 * simulateFix.
 */
package com.quariria.rental.driver;

import static com.quariria.rental.driver.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.provider.Browser;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.location.LocationRequest;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.gun0912.tedpermission.PermissionListener;
import com.quariria.rental.driver.controller.activity.WebViewActivity;
import com.quariria.rental.driver.databinding.ActivityWebviewBinding;
import com.quariria.rental.driver.databinding.DialogItemselectBinding;
import com.quariria.rental.driver.databinding.DialogPermissionBinding;
import com.quariria.rental.driver.model.rental.request.SlackDTO;
import com.quariria.rental.driver.module.android.AndroidUtils;
import com.quariria.rental.driver.module.android.LocationFinderV2;
import com.quariria.rental.driver.module.android.PermissionManager;
import com.quariria.rental.driver.module.network.NetworkService;
import com.quariria.rental.driver.view.dialog.DialogFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import standin.server.RentalApiServer;

/** The app's other public calls. */
@RunWith(RobolectricTestRunner.class)
public class OtherCallsTest {
    /**
     * Kept so a test can read back the requests the server received.
     */
    private RentalApiServer server;

    @Before
    public void setUp() throws Exception {
        server = readyPhone();
    }

    private static WebViewActivity activity() {
        // A fully set-up WebViewActivity gives the Activity context that DialogFactory, the
        // browser launch and the layout inflation need.
        return Robolectric.buildActivity(WebViewActivity.class).setup().get();
    }

    @Test
    public void slackReportReachesTheServer() throws Exception {
        List<Response<Void>> answers = new ArrayList<>();
        // The answer arrives through the main looper after an HTTP round trip, so the test waits
        // with idleUntil instead of asserting at once; any failure fails the test from the
        // callback.
        NetworkService.getInstance().getSlackAPI().report(new SlackDTO("driver-app", "GPS lost")).enqueue(new Callback<Void>() {
            @Override public void onResponse(Call<Void> call, Response<Void> response) { answers.add(response); }
            @Override public void onFailure(Call<Void> call, Throwable t) { fail(t.toString()); }
        });
        idleUntil(() -> !answers.isEmpty());
        assertTrue(answers.get(0).isSuccessful());
        // Reads the first body posted to this path and checks that both fields of the request
        // object arrived under channelName and message.
        JsonObject body = JsonParser.parseString(server.received("v2/slack/send").get(0).body()).getAsJsonObject();
        assertEquals("driver-app", body.get("channelName").getAsString());
        assertEquals("GPS lost", body.get("message").getAsString());
    }

    @Test
    public void locationOnceGivesOneFixAndRepeatListenerFollowsItsRequest() {
        List<Location> once = new ArrayList<>();
        // Registered before any fix exists; idle lets the registration reach the location manager.
        LocationFinderV2.getLocationOnce(app(), once::add);
        idle();
        simulateFix(1, 1);
        simulateFix(2, 2);
        // Two fixes arrived but only the first was kept, and the empty listener list shows the
        // one-shot listener removed itself.
        assertEquals(1, once.size());
        assertEquals(1, once.get(0).getLatitude(), 0);
        assertTrue(shadowOf(locationManager()).getLocationUpdateListeners().isEmpty());

        List<Location> repeated = new ArrayList<>();
        LocationFinderV2.RepeatListener listener = new LocationFinderV2.RepeatListener(app(), repeated::add);
        // A 60 s interval; the equal request passed to updateLocationListen below tests the
        // no-change case.
        LocationRequest request = new LocationRequest().setInterval(60_000);
        listener.startLocationListen(request);
        idle();
        // Listening only after startLocationListen has been followed by idle.
        assertTrue(listener.isLocationListening());
        simulateFix(3, 3);
        // An equal interval reports no change with false; a different interval reports that the
        // request was replaced with true.
        assertFalse(listener.updateLocationListen(new LocationRequest().setInterval(60_000)));
        assertTrue(listener.updateLocationListen(new LocationRequest().setInterval(120_000)));
        simulateFix(4, 4);
        // Still one listener after the update, so replacing the request left no old registration
        // behind.
        assertEquals(1, shadowOf(locationManager()).getLocationUpdateListeners().size());
        listener.stopLocationListen();
        assertFalse(listener.isLocationListening());
        simulateFix(5, 5);
        // Fixes 3 and 4 were delivered and fix 5, after stopping, was not: two entries, the second
        // at latitude 4.
        assertEquals(2, repeated.size());
        assertEquals(4, repeated.get(1).getLatitude(), 0);

        // stopped before its connection is made: no updates start afterwards
        listener.startLocationListen(request);
        // No idle between start and stop, so the stop lands while the start is still queued; the
        // idle after it runs whatever was left.
        listener.stopLocationListen();
        idle();
        assertFalse(listener.isLocationListening());
        assertTrue(shadowOf(locationManager()).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void otherDialogsAndPermissionRequests() {
        DialogFactory factory = DialogFactory.create(activity());
        MaterialDialog.Builder[] builders = {factory.inServerMaintenance(), factory.needChromeInstall(),
                factory.needKakaoTalkInstall(), factory.batteryOptimizationIgnored(), factory.permissionDenied_Location()};
        // Expected titles, one per builder in the same order, compared by index.
        String[] titles = {"현재 점검중입니다.", "이용 안내", "앱 설치가 필요합니다.", "배터리 설정 허용이 필요합니다.", "위치 권한이 필요합니다"};
        for (int i = 0; i < builders.length; i++) {
            // Each dialog is dismissed before the next is shown, so the title read belongs to the
            // dialog just built.
            MaterialDialog dialog = builders[i].show();
            assertEquals(titles[i], dialog.getTitleView().getText().toString());
            dialog.dismiss();
        }

        PermissionManager pm = PermissionManager.createInstance(app());
        List<String> outcomes = new ArrayList<>();
        PermissionListener listener = new PermissionListener() {
            @Override public void onPermissionGranted() { outcomes.add("granted"); }
            @Override public void onPermissionDenied(List<String> denied) { outcomes.add("denied " + denied); }
        };
        // Outcomes are appended as each request resolves once idle has run, so list order pairs
        // each request with its result; a denial names the permission it lacked.
        pm.getCallPermission(listener);
        pm.getLocationPermissionForRental(listener);
        pm.getStoragePermission(listener);
        pm.getPhoneBookPermission(listener);
        idle();
        assertEquals(List.of("granted", "granted", "denied [android.permission.READ_EXTERNAL_STORAGE]",
                "denied [android.permission.READ_CONTACTS]"), outcomes);
        // The denied requests leave nothing granted, so both checks still read false.
        assertFalse(pm.isGrantedStoragePermission());
        assertFalse(pm.isGrantedPhoneBookPermission());
    }

    @Test
    public void chromeAndRentalCookies() {
        // False until a package under that name is installed, true right after.
        assertFalse(AndroidUtils.isChromeInstalled(app()));
        installPackage("com.android.chrome");
        assertTrue(AndroidUtils.isChromeInstalled(app()));
        // The launch is read back from the started-activities queue: its package pins the browser,
        // its data is the URL, and the application-id extra names this app.
        AndroidUtils.callChrome(activity(), "https://app-host.example/guide");
        Intent chrome = shadowOf(app()).getNextStartedActivity();
        assertEquals("com.android.chrome", chrome.getPackage());
        assertEquals(Uri.parse("https://app-host.example/guide"), chrome.getData());
        assertEquals(app().getPackageName(), chrome.getStringExtra(Browser.EXTRA_APPLICATION_ID));

        // A cookie set by name is read back from the map of rental cookies.
        AndroidUtils.setRentalCookie("seat", "12");
        assertEquals("12", AndroidUtils.getRentalCookies().get("seat"));
    }

    @Test
    public void viewBindingsFindTheirViewsOrNameTheMissingOne() {
        WebViewActivity activity = activity();
        LayoutInflater inflater = LayoutInflater.from(activity);
        ActivityWebviewBinding web = ActivityWebviewBinding.inflate(inflater);
        // In this layout the root view is itself activityWebView, so both fields are the same
        // object.
        assertSame(web.getRoot(), web.activityWebView);
        assertNotNull(web.webview);
        assertNotNull(web.progressBar);
        assertNotNull(DialogItemselectBinding.inflate(inflater).llItemContainer);
        LinearLayout parent = new LinearLayout(activity);
        // With attachToParent true the inflated root is added to the given parent.
        DialogPermissionBinding permission = DialogPermissionBinding.inflate(inflater, parent, true);
        assertSame(parent, permission.getRoot().getParent());
        assertNotNull(permission.btnDone);
        try {
            // Binding an empty layout fails on a required id it cannot find, and the message names
            // that id in package:id/name form.
            DialogItemselectBinding.bind(new LinearLayout(activity));
            fail();
        } catch (NullPointerException e) {
            assertEquals("Missing required view with ID: com.quariria.rental.driver:id/ll_itemContainer", e.getMessage());
        }
    }
}
