package io.jalvato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import io.jalvato.deeplink.DeepLink;
import io.jalvato.deviceinfo.DeviceInfo;
import io.jalvato.deviceinfo.UuidProvider;
import io.jalvato.internal.log.Logger;
import io.jalvato.statistics.Tracker;
import io.jalvato.statistics.events.FirebaseDeeplinkEvent;
import io.jalvato.statistics.events.GoalEvent;
import io.jalvato.statistics.events.InAppTouchPointDeeplinkEvent;
import io.jalvato.statistics.events.LaunchEvent;
import io.jalvato.statistics.events.SessionLaunchEvent;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowScanResult;

import standin.server.EventServer;

/** The SDK's features, each through the SDK as init joins it. */
@RunWith(RobolectricTestRunner.class)
public class SdkTest extends SdkTestBase {
    /**
     * The only path not built with eventPath: it uses the v3.1 mobile-app route with 9161.
     */
    private static final String INSTALL = "/api/v3.1/apps/" + APP_ID + "/events/mobile-app/9161";

    private ActivityController<AppActivity> openApp() {
        // setup() takes the activity through create, start and resume.
        return Robolectric.buildActivity(AppActivity.class).setup();
    }

    @Test
    public void lifecycleEventsReachTheServerWithDeviceAppAndUserData() throws Exception {
        // Set before init, yet the user ID still reaches the first request.
        new State().setUserID("driver-7");
        init();
        ActivityController<AppActivity> screen = openApp();

        JSONObject install = sentOnce(INSTALL);
        assertEquals(DeviceInfo.getInstance().getUUID(), install.getJSONObject("device").getString("deviceUUID"));
        assertEquals("com.quariria.rental.driver", install.getJSONObject("app").getString("packageName"));
        assertEquals("driver-7", install.getJSONObject("user").getString("externalUserID"));
        // The install request's timestamp is the init time, not the time it was sent.
        assertEquals(JalvaTo.getInitTime(), install.getLong("eventTimestamp"));

        screen.pause();
        // A pause plus TRIM_MEMORY_UI_HIDDEN leads to a 9269 request; resuming then gives 9165,
        // and tearing the screen down gives 9260.
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        sentOnce(eventPath(9269));
        screen.resume();
        sentOnce(eventPath(9165));
        screen.pause().stop().destroy();
        sentOnce(eventPath(9260));

        restart();
        init();
        openApp();
        // After a restart, the user ID set in the first run still reaches the 9167 request.
        assertEquals("driver-7", sentOnce(eventPath(9167)).getJSONObject("user").getString("externalUserID"));

        restart();
        // With the lifecycle time set to 0 and a short sleep after init, the next open sends 9160,
        // and the install request has still gone out only once across all three runs.
        JalvaTo.setLifecycleTime(0);
        init();
        Thread.sleep(2);
        openApp();
        sentOnce(eventPath(9160));
        assertEquals(1, received(INSTALL).size());
    }

    @Test
    public void eventsAreBatchedAndKeptAcrossARestart() throws Exception {
        init();
        Tracker tracker = JalvaTo.getTracker();
        tracker.sendEvent(new GoalEvent("first"));
        tracker.sendEvent(new GoalEvent("second"));
        // Both goal events wait behind a single 5000 ms timer, and nothing is sent before it
        // fires.
        assertEquals(Collections.singletonList(5000L), timer.pending());
        assertTrue(received(eventPath(9360)).isEmpty());
        sent(eventPath(9360), 2);

        tracker.sendEvent(new GoalEvent("kept"));
        // Restarts before that send; the next init sends the kept event as the third request.
        restart();
        init();
        JSONObject kept = sent(eventPath(9360), 3).get(2);
        assertEquals("kept", kept.getJSONObject("eventData").getJSONObject("goal").getString("category"));
    }

    @Test
    public void identityIsHashedKeptAndExpired() throws Exception {
        // Set once before init and again after it with the same value.
        new State().setUserEmail("Driver@Mail.example");
        init();
        State state = new State();
        state.setUserPhone("010-1234-5678");
        state.setUserID("driver-9");
        state.setUserEmail("Driver@Mail.example");
        state.setUserAlias(new HashMap<>(Collections.singletonMap("crm_id", "c-1")));
        JalvaTo.getTracker().addUserAttribute("level", 3);
        state.setDeviceAlias(new HashMap<>(Collections.singletonMap("car_id", "k-5")));
        JalvaTo.getTracker().sendEvent(new GoalEvent("signed_in"));

        JSONObject body = sentOnce(eventPath(9360));
        JSONObject user = body.getJSONObject("user");
        // Email and phone arrive as the SHA-256 hex of the exact text, uppercase letters included,
        // while the user ID stays plain.
        assertEquals(sha256("Driver@Mail.example"), user.getString("externalUserEmail"));
        assertEquals(sha256("010-1234-5678"), user.getString("externalUserPhone"));
        assertEquals("driver-9", user.getString("externalUserID"));
        assertEquals("c-1", user.getJSONObject("alias").getString("crm_id"));
        assertEquals(3, user.getJSONObject("attributes").getInt("level"));
        assertEquals("k-5", body.getJSONObject("device").getJSONObject("alias").getString("car_id"));
        // Config keeps the raw phone number; only the request body carries the hash.
        assertEquals("010-1234-5678", Config.getInstance().getString("externalUserPhone", null));

        // expireUser before the restart clears the user ID, email and alias from later requests.
        JalvaTo.getTracker().expireUser();
        restart();
        init();
        JalvaTo.getTracker().sendEvent(new GoalEvent("signed_out"));
        JSONObject after = sent(eventPath(9360), 2).get(1).getJSONObject("user");
        assertFalse(after.has("externalUserID"));
        assertFalse(after.has("externalUserEmail"));
        assertFalse(after.has("alias"));
    }

    @Test
    public void goalEventIsSentAndCallHandsBackTheServersAnswer() throws Exception {
        init();
        JalvaTo.getTracker().sendEvent(new GoalEvent("rental", "start").setLabel("suv").setValue(2).setCustomAttribute("car", "k5"));
        JSONObject data = sentOnce(eventPath(9360)).getJSONObject("eventData");
        assertEquals("user", data.getString("triggeredBy"));
        JSONObject goal = data.getJSONObject("goal");
        assertEquals("rental", goal.getString("category"));
        assertEquals("start", goal.getString("action"));
        assertEquals("suv", goal.getString("label"));
        assertEquals(2, goal.getInt("value"));
        assertEquals("k5", goal.getJSONObject("customAttributes").getString("car"));

        List<JSONObject> answers = new CopyOnWriteArrayList<>();
        JalvaTo.getTracker().call(new GoalEvent("quote"), answers::add);
        waitFor("the server's answer", () -> !answers.isEmpty());
        assertEquals(0, answers.get(0).length());
        assertEquals(2, received(eventPath(9360)).size());
        // The call makes a second request and leaves no batch timer waiting.
        assertTrue(timer.pending().isEmpty());
    }

    // A goal event keeps its trigger when an SDK event follows before the device data is in
    @Test
    public void goalEventKeepsItsTriggerWhenAnSdkEventFollowsBeforeTheDeviceData() throws Exception {
        JalvaTo.init(app, APP_ID, "test-token");
        JalvaTo.getTracker().sendEvent(new GoalEvent("early"));
        JalvaTo.getTracker().sendSDKEvent(new GoalEvent("by-sdk"));
        // Each event keeps its own triggeredBy: user for sendEvent, sdk for sendSDKEvent.
        List<JSONObject> sent = sent(eventPath(9360), 2);
        assertEquals("user", sent.get(0).getJSONObject("eventData").getString("triggeredBy"));
        assertEquals("sdk", sent.get(1).getJSONObject("eventData").getString("triggeredBy"));
    }

    // The deferred deep link of a first install
    @Test
    public void deferredDeepLinkOpensOnFirstInstall() throws Exception {
        String link = "quaririadriver://open/cars/7";
        server.setDeferredDeeplink("*", link);
        List<String> deferred = new CopyOnWriteArrayList<>();
        // The callback is a static field, set before init so it is in place for the first launch.
        DeepLink.deferredDeeplinkCallback = deferred::add;
        init();
        openApp();

        assertEquals(link, sentOnce(eventPath(9163)).getJSONObject("eventData").getString("deeplink"));
        assertEquals(Collections.singletonList(link), deferred);
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(link, opened.getDataString());
        // The started VIEW intent carries the link and the jalvato_deeplink extra.
        assertTrue(opened.getBooleanExtra("jalvato_deeplink", false));
        // With a deferred link, the first launch sends 9163 and no install request.
        assertTrue(received(INSTALL).isEmpty());
    }

    // Links that open the app later, and onNewIntent
    @Test
    public void deepLinksOpeningTheAppReachTheCallbackAndTheServer() throws Exception {
        init();
        openApp();
        // The first run uses up the install request, so after the restart the link opens an app
        // that is already installed.
        sentOnce(INSTALL);
        restart();
        List<String> links = new CopyOnWriteArrayList<>();
        DeepLink.deeplinkCallback = links::add;
        init();

        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("quaririadriver://open/ride/1"));
        ActivityController<AppActivity> screen = Robolectric.buildActivity(AppActivity.class, view).setup();
        // Never in the background before, so the session had timed out: a deep-link session launch.
        assertEquals("quaririadriver://open/ride/1", sentOnce(eventPath(9162)).getJSONObject("eventData").getString("deeplink"));
        waitFor("the deep-link callback", () -> links.size() == 1);

        screen.pause();
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        JalvaTo.getTracker().onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("quaririadriver://open/ride/2")));
        // After the pause and trim, the new intent sends 9168 with the second link, and the
        // callback lists both links in order.
        assertEquals("quaririadriver://open/ride/2", sentOnce(eventPath(9168)).getJSONObject("eventData").getString("deeplink"));
        assertEquals(Arrays.asList("quaririadriver://open/ride/1", "quaririadriver://open/ride/2"), links);
    }

    @Test
    public void attributionIsKeptAndHandedToTheIntegrators() {
        server.setAttribution("*", "https://abr.ge/x?channel=kakao&campaign=spring&medium=cpc");
        init();
        openApp();
        // Attribution arrives after init returns; each query parameter of the link is stored under
        // an attr: key, and term is absent because the link has none.
        waitFor("attribution", () -> Config.getInstance().getString("attr:channel", null) != null);
        assertEquals("kakao", Config.getInstance().getString("attr:channel", null));
        assertEquals("spring", Config.getInstance().getString("attr:campaign", null));
        assertEquals("cpc", Config.getInstance().getString("attr:medium", null));
        assertNull(Config.getInstance().getString("attr:term", null));
        // The only integrator, for an SDK this app does not have, was handed the values.
        assertTrue(Logger.getFullLogs().contains("Appboy SDK not found"));
    }

    @Test
    public void placementClickOpensTheServersDeeplinkOrTheCallersAndImpressionPings() throws Exception {
        init();
        Placement placement = JalvaTo.getPlacement();
        placement.click("https://abr.ge/summer", "quaririadriver://open/callers");
        assertEquals("quaririadriver://open/callers", nextStartedActivity().getDataString());

        server.setLink("/summer", "quaririadriver://open/servers", null);
        SSLSocketFactory defaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        // Until the finally block, HTTPS trusts only the abr.ge certificate from abrGeTls;
        // restoring the default factory afterwards keeps later tests unaffected.
        HttpsURLConnection.setDefaultSSLSocketFactory(abrGeTls());
        try {
            placement.click("https://any.example/summer", "quaririadriver://open/callers");
            assertEquals("quaririadriver://open/servers", nextStartedActivity().getDataString());
            EventServer.Request click = received("/summer").get(0);
            // The click request is tagged server_to_server_click and carries the device UUID.
            assertEquals("server_to_server_click", click.queryParam("ad_type"));
            assertEquals(DeviceInfo.getInstance().getUUID(), click.queryParam("device_uuid"));

            placement.impression("https://abr.ge/summer");
            assertNotNull(server.await(r -> "view".equals(r.queryParam("ad_type")), 10000));

            // An answer without a deeplink keeps the caller's; the link's parameters arrive as they were.
            server.setLink("/spring", null, "quaririadriver://open/fallback");
            placement.click("https://abr.ge/spring?next=a%26b%3Dc%2Bd", "quaririadriver://open/callers");
            assertEquals("quaririadriver://open/callers", nextStartedActivity().getDataString());
            // The percent-encoded next parameter reaches the server decoded once, as a&b=c+d,
            // neither double-encoded nor split at the & or =.
            assertEquals("a&b=c+d", received("/spring").get(0).queryParam("next"));
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(defaultFactory);
        }
    }

    @Test
    public void wtfReportsTheKeptLogsToTheServer() throws Exception {
        init();
        Logger.i("before the failure");
        // wtf posts the kept logs to the v2 logs path; the report holds entries logged before it
        // and the exception's message.
        Logger.wtf("Failed badly", new IllegalStateException("boom"));
        EventServer.Request request = server.await(r -> r.path().equals("/api/v2/apps/" + APP_ID + "/logs/mobile-app")
                && r.body().contains("Failed badly"), 10000);
        JSONObject report = new JSONObject(request.body());
        String logs = report.getJSONArray("logs").toString();
        assertTrue(logs.contains("before the failure"));
        assertTrue(logs.contains("boom"));
        assertEquals(DeviceInfo.getInstance().getUUID(), report.getJSONObject("device").getString("deviceUUID"));

        // Once the server has them, the reported entries are not kept for the next report.
        waitFor("the reported entries dropped", () -> !Logger.getFullLogs().contains("before the failure"));
        // Logging from another thread while the logs are read.
        Thread logging = new Thread(() -> {
            for (int i = 0; i < 20000; i++) {
                Logger.v("step %d", i);
            }
        });
        // A second thread writes 20000 verbose lines while this thread keeps reading the logs; the
        // test fails if a read throws during the writes.
        logging.start();
        while (logging.isAlive()) {
            Logger.getFullLogs();
        }
    }

    @Test
    public void deviceDataWithoutInstallReferrerAndWithWifiSignals() throws Exception {
        // No phone-state permission and no install referrer; Wi-Fi state and fine location are
        // granted, with one scan result.
        shadowOf(app.getSystemService(TelephonyManager.class)).setReadPhoneStatePermission(false);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(app.getSystemService(WifiManager.class)).setScanResults(Collections.singletonList(
                ShadowScanResult.newInstance("garage", "00:11:22:33:44:55", "", -50, 2412)));
        // Wi-Fi info is switched on before init, and the install request then carries the scan
        // result as wifiSignals.
        JalvaTo.setWifiInfoEnable(true);
        init();
        openApp();

        JSONObject install = sentOnce(INSTALL);
        JSONObject device = install.getJSONObject("device");
        // The device UUID is the one UuidProvider makes for this context.
        assertEquals(new UuidProvider(app).uuid, device.getString("deviceUUID"));
        assertEquals("Android", device.getString("osName"));
        assertTrue(device.getJSONObject("screen").getInt("width") > 0);
        JSONObject data = install.getJSONObject("eventData");
        assertFalse(data.has("googleReferrer"));
        assertFalse(data.has("systemInstallClickTimestamp"));
        assertNull(JalvaTo.getReferrerDetails());
        JSONObject signal = data.getJSONArray("wifiSignals").getJSONObject(0);
        assertEquals("garage", signal.getString("ssid"));
        assertEquals(-50, signal.getInt("rssi"));

        // Without an ad id or the phone's ids, the id made on the first launch stays.
        restart();
        init();
        assertEquals(device.getString("deviceUUID"), DeviceInfo.getInstance().getUUID());
    }

    @Test
    public void deepLinkEventsTakeOverTheHeldLaunchEvent() throws Exception {
        init();
        Tracker tracker = JalvaTo.getTracker();
        // The SDK launch event is held; the Firebase deep-link event that follows takes its place,
        // sends 9168 and leaves nothing held.
        tracker.sendSDKEvent(new LaunchEvent());
        tracker.sendEvent(new FirebaseDeeplinkEvent(app, "quaririadriver://open/promo"));
        assertEquals("quaririadriver://open/promo", sentOnce(eventPath(9168)).getJSONObject("eventData").getString("deeplink"));
        assertFalse(tracker.isLastEventAvailable());

        tracker.sendSDKEvent(new LaunchEvent());
        tracker.sendEvent(new InAppTouchPointDeeplinkEvent("quaririadriver://open/banner"));
        assertEquals("quaririadriver://open/banner", sent(eventPath(9168), 2).get(1).getJSONObject("eventData").getString("deeplink"));
        // No 9167 request was made at any point in this sequence.
        assertTrue(received(eventPath(9167)).isEmpty());

        tracker.sendSDKEvent(new SessionLaunchEvent());
        // delayEvent reports the held session launch's category, 9160, and restoreEvent then sends
        // it.
        assertEquals(9160, tracker.delayEvent());
        tracker.restoreEvent();
        sentOnce(eventPath(9160));
    }

    private Intent nextStartedActivity() {
        // A one-element array lets the lambda store the intent it polled; waitFor repeats until
        // one has been started.
        Intent[] started = new Intent[1];
        waitFor("an opened link", () -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        return started[0];
    }

    /** Serves https://abr.ge (mapped to 127.0.0.1 by the test JVM's hosts file) from the stand-in. */
    private SSLSocketFactory abrGeTls() throws Exception {
        // keytool from the running JDK makes an EC secp256r1 key pair for CN and SAN abr.ge, valid
        // for two days, in a PKCS12 store with the given password.
        File dir = Files.createTempDirectory("abr-ge").toFile();
        File keystore = new File(dir, "abr.p12");
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "abr", "-keyalg", "EC", "-groupname", "secp256r1", "-dname", "CN=abr.ge", "-ext", "SAN=dns:abr.ge",
                "-validity", "2", "-storetype", "PKCS12", "-keystore", keystore.getPath(), "-storepass", "changeit")
                .redirectErrorStream(true).start();
        // An exit code of 0 means the key store was written.
        assertEquals(0, keytool.waitFor());
        server.startTls(443, keystore.toPath(), "changeit");
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        // load(null, null) creates an empty store, and only the generated certificate is added to
        // it.
        trusted.load(null, null);
        trusted.setCertificateEntry("abr", KeyStore.getInstance(keystore, "changeit".toCharArray()).getCertificate("abr"));
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(trusted);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, trust.getTrustManagers(), null);
        // The factory trusts only that certificate, so through it, HTTPS to hosts with any other
        // certificate fails validation.
        return context.getSocketFactory();
    }

    private static String sha256(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        // getBytes uses the platform default charset; each digest byte becomes two lowercase hex
        // digits, 64 digits in all.
        for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes())) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
