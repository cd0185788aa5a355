/*
 * Plays the page's side of WebViewActivity: the JavaScript bridge registered as QuaririaApp, the
 * WebViewClient's handling of link schemes, and the WebChromeClient's JS dialogs, file chooser and
 * popup windows. setUp builds the activity once per test and keeps the controller, so a test can
 * pause and resume it. Answers to the page are read back as the last evaluated JavaScript, and
 * started activities from the application shadow's queue. Contacts serves a one-row phone book.
 * picker and pickRow find the ImagePickerDialog fragment and click one of its labelled rows.
 */
package com.quariria.rental.driver.view.webview;

import static com.quariria.rental.driver.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Vibrator;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.quariria.rental.driver.R;
import com.quariria.rental.driver.controller.activity.WebViewActivity;
import com.quariria.rental.driver.view.dialog.ImagePickerDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** What the page reaches through the bridge and the WebView's clients, played as the page would. */
@RunWith(RobolectricTestRunner.class)
public class WebPageTest {
    /**
     * Kept so a test can pause and resume the activity after installing a package.
     */
    private ActivityController<WebViewActivity> controller;
    private WebViewActivity activity;
    private WebView web;

    @Before
    public void setUp() throws Exception {
        readyPhone();
        controller = Robolectric.buildActivity(WebViewActivity.class,
                new Intent(app(), WebViewActivity.class)).setup();
        activity = controller.get();
        web = activity.findViewById(R.id.webview);
    }

    /** One contact in the phone book. */
    public static class Contacts extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Returns the same row for any query, filling the projection's columns in order;
         * MatrixCursor rejects the row unless the projection has two columns, and the expected
         * JSON shows the name column comes first.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[] {"Kim", "010-1234-5678"});
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void bridgeCallsAnswerThePage() throws InterruptedException {
        RentalInterface bridge = (RentalInterface) shadowOf(web).getJavascriptInterface("QuaririaApp");
        // The callback name is used as a function called with the number in quotes, once the main
        // looper runs.
        assertTrue(bridge.onPhoneNumRequest("onPhoneNum"));
        idle();
        assertEquals("onPhoneNum('01012345678')", shadowOf(web).getLastEvaluatedJavascript());

        shadowOf(app()).denyPermissions(Manifest.permission.READ_CONTACTS);
        // The phone book request runs on a separate thread, like a real bridge call, and is
        // joined; idle then runs what it posted to the main thread.
        Thread javaBridge = new Thread(() -> bridge.onRequestPhoneBook("onBook", "onBookDenied"));
        javaBridge.start();
        javaBridge.join();
        idle();
        // When denied, the bridge calls the deny callback with no arguments and shows a toast.
        assertEquals("onBookDenied()", shadowOf(web).getLastEvaluatedJavascript());
        assertEquals("주소록 권한 거절됨", ShadowToast.getTextOfLatestToast());

        shadowOf(app()).grantPermissions(Manifest.permission.READ_CONTACTS);
        // Registers Contacts under the contacts authority so the bridge's query reaches it.
        Robolectric.buildContentProvider(Contacts.class).create(ContactsContract.AUTHORITY);
        bridge.onRequestPhoneBook("onBook", "onBookDenied");
        idle();
        // When granted, the contact list goes to the page as a JSON array inside one quoted
        // string, so its quotes are escaped.
        assertEquals("onBook(\"[{\\\"phoneNumber\\\":\\\"010-1234-5678\\\",\\\"name\\\":\\\"Kim\\\"}]\")",
                shadowOf(web).getLastEvaluatedJavascript());

        bridge.vibrateOnce(300);
        // vibrateOnce passes its milliseconds straight to the Vibrator.
        assertEquals(300, shadowOf(activity.getSystemService(Vibrator.class)).getMilliseconds());

        // A package installed after start is seen once the activity has been paused and resumed.
        assertFalse(bridge.hasCompetitorApp());
        installPackage("com.allbus.driver");
        controller.pause().resume();
        assertTrue(bridge.hasCompetitorApp());
    }

    @Test
    public void linkKindsOpenTheirApps() {
        WebViewClient client = shadowOf(web).getWebViewClient();
        assertTrue(client.shouldOverrideUrlLoading(web, "tel:01012345678"));
        assertStarted(Intent.ACTION_DIAL, "tel:01012345678");
        assertTrue(client.shouldOverrideUrlLoading(web, "sms:01012345678"));
        assertStarted(Intent.ACTION_VIEW, "sms:01012345678");
        assertTrue(client.shouldOverrideUrlLoading(web, "market://details?id=com.kakao.talk"));
        assertStarted(Intent.ACTION_VIEW, "market://details?id=com.kakao.talk");
        assertTrue(client.shouldOverrideUrlLoading(web, "intent:kakaolink://send?msg=hi#Intent;package=com.kakao.talk;end;"));
        assertStarted(Intent.ACTION_VIEW, "kakaolink://send?msg=hi");

        // With the link's package not installed, the client opens that package's store page
        // instead.
        String scan = "intent://scan/#Intent;scheme=zxing;package=com.example.scanner;end";
        assertTrue(client.shouldOverrideUrlLoading(web, scan));
        assertStarted(Intent.ACTION_VIEW, "market://details?id=com.example.scanner");
        ComponentName launcher = new ComponentName("com.example.scanner", "com.example.scanner.Main");
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(launcher, filter);
        assertTrue(client.shouldOverrideUrlLoading(web, scan));
        Intent scanner = assertStarted(Intent.ACTION_VIEW, "zxing://scan/");
        assertEquals("com.example.scanner", scanner.getPackage());
        assertTrue(scanner.hasCategory(Intent.CATEGORY_BROWSABLE));

        // Ordinary https links stay in the WebView: false, and nothing is started.
        assertFalse(client.shouldOverrideUrlLoading(web, "https://app-host.example/next"));
        assertNull(shadowOf(app()).getNextStartedActivity());

        // With and without a browser fallback URL, an intent: link that cannot start shows a
        // dialog whose positive button opens the package's store page.
        for (String more : new String[] {"", "S.browser_fallback_url=https%3A%2F%2Fapp-host.example;"}) {
            // checkActivities(true) makes starting an unresolvable intent fail, which leads the
            // client to its dialog; it is turned off again so that the store start is recorded.
            shadowOf(app()).checkActivities(true);
            assertTrue(client.shouldOverrideUrlLoading(web, "intent:kakaolink://send?appkey=k2#Intent;package=com.kakao.talk;" + more + "end;"));
            shadowOf(app()).checkActivities(false);
            click(latestMaterialDialog(), DialogAction.POSITIVE);
            assertStarted(Intent.ACTION_VIEW, "market://details?id=com.kakao.talk");
        }
    }

    /**
     * Consumes the next started activity, checks its action and data, and returns it for further
     * checks.
     */
    private static Intent assertStarted(String action, String data) {
        Intent started = shadowOf(app()).getNextStartedActivity();
        assertEquals(action, started.getAction());
        assertEquals(data, started.getDataString());
        return started;
    }

    @Test
    public void pageDialogsAnswerThePage() {
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        List<Boolean> answers = new ArrayList<>();
        // Each JsResult confirmed through the receiver adds its result here.
        JsResult.ResultReceiver receiver = result -> answers.add(result.getResult());

        // The alert's message becomes the dialog content, and positive confirms it.
        assertTrue(chrome.onJsAlert(web, "", "saved", new JsResult(receiver)));
        MaterialDialog alert = latestMaterialDialog();
        assertEquals("saved", alert.getContentView().getText().toString());
        click(alert, DialogAction.POSITIVE);

        JsResult confirm = new JsResult(receiver);
        assertTrue(chrome.onJsConfirm(web, "", "cancel the call?", confirm));
        // Negative on a confirm cancels its JsResult.
        click(latestMaterialDialog(), DialogAction.NEGATIVE);
        assertTrue(shadowOf(confirm).wasCancelled());

        assertTrue(chrome.onJsBeforeUnload(web, "", "unsaved", new JsResult(receiver)));
        MaterialDialog leave = latestMaterialDialog();
        assertEquals("이 페이지에서 나가시겠습니까?", leave.getTitleView().getText().toString());
        click(leave, DialogAction.POSITIVE);
        // asked again within 1 s: answered as before, without a new dialog
        int shown = ShadowDialog.getShownDialogs().size();
        chrome.onJsBeforeUnload(web, "", "unsaved", new JsResult(receiver));
        assertEquals(shown, ShadowDialog.getShownDialogs().size());

        // Alert, leave and the repeated leave each confirmed; the cancelled confirm added nothing,
        // so no false appears.
        assertEquals(List.of(true, true, true), answers);
    }

    @Test
    public void fileChooserGivesTheGalleryOrCameraPictureOrNullWhenDismissed() {
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        List<Uri[]> values = new ArrayList<>();
        ShadowActivity shadow = shadowOf(activity);

        // Null FileChooserParams; each outcome is delivered to values::add as a Uri array or null.
        chrome.onShowFileChooser(web, values::add, null);
        pickRow("갤러리");
        ShadowActivity.IntentForResult gallery = shadow.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
        Uri picked = Uri.parse("content://media/external/images/media/5");
        // The gallery result's data Uri is handed back as the chosen file.
        shadow.receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(picked));
        idle();

        chrome.onShowFileChooser(web, values::add, null);
        pickRow("카메라");
        ShadowActivity.IntentForResult camera = shadow.getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The camera writes to the EXTRA_OUTPUT Uri that the app supplies, so RESULT_OK with null
        // data still yields that Uri.
        Uri photo = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertNotNull(photo);
        shadow.receiveResult(camera.intent, Activity.RESULT_OK, null);
        idle();

        chrome.onShowFileChooser(web, values::add, null);
        idle();
        // Dismissing without a pick delivers null, and the picker fragment goes away.
        picker().dismiss();
        idle();

        assertEquals(3, values.size());
        assertArrayEquals(new Uri[] {picked}, values.get(0));
        assertArrayEquals(new Uri[] {photo}, values.get(1));
        assertNull(values.get(2));
        assertNull(picker());
    }

    /**
     * Returns the picker among the activity's fragments, or null once it is gone.
     */
    private ImagePickerDialog picker() {
        for (Object fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof ImagePickerDialog) return (ImagePickerDialog) fragment;
        }
        return null;
    }

    /**
     * Idles first so the dialog is shown, then clicks the TextView row with the given label; the
     * test fails if no row matches.
     */
    private void pickRow(String label) {
        idle();
        ViewGroup rows = picker().getDialog().findViewById(R.id.ll_itemContainer);
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            if (row instanceof TextView && label.equals(((TextView) row).getText().toString())) {
                row.performClick();
                idle();
                return;
            }
        }
        fail("no row " + label);
    }

    @Test
    public void popupWindowOpensInANewWebViewHandedToThePage() {
        List<Message> delivered = new ArrayList<>();
        // A main-looper message carrying the transport as obj, as WebView passes it to
        // onCreateWindow; delivered records when the client sends it.
        Message message = new Handler(Looper.getMainLooper(), m -> delivered.add(m)).obtainMessage();
        WebView.WebViewTransport transport = web.new WebViewTransport();
        message.obj = transport;

        // The client puts a new WebView with JavaScript enabled into the transport, adds it under
        // web and sends the message once.
        assertTrue(shadowOf(web).getWebChromeClient().onCreateWindow(web, false, true, message));
        idle();
        WebView popup = transport.getWebView();
        assertNotNull(popup);
        assertSame(web, popup.getParent());
        assertTrue(popup.getSettings().getJavaScriptEnabled());
        assertEquals(1, delivered.size());

        // Closing the popup removes it from its parent and destroys it.
        shadowOf(popup).getWebChromeClient().onCloseWindow(popup);
        assertNull(popup.getParent());
        assertTrue(shadowOf(popup).wasDestroyCalled());
    }
}
