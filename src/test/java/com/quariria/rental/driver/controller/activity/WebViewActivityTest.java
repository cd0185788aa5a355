/*
 * Checks WebViewActivity's page: the entry URL it loads, the login cookies it copies into
 * RentalPreference, the progress bar and last-page record driven by its WebView clients, the
 * bridge's server toggle and the two-press back exit. open builds the activity from
 * createLinkBundle(LINK) through its full lifecycle. Each test first calls readyPhone. State
 * stored in the preferences carries from one open to the next, which the toggle test relies on.
 */
package com.quariria.rental.driver.controller.activity;

import static com.quariria.rental.driver.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.quariria.rental.driver.R;
import com.quariria.rental.driver.RentalPreference;
import com.quariria.rental.driver.module.android.AndroidUtils;
import com.quariria.rental.driver.view.webview.RentalInterface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The web page of WebViewActivity. */
@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {
    /**
     * The space in the query tests encoding: the entry URL must carry Uri.encode(LINK) as next,
     * not the raw text.
     */
    private static final String LINK = "https://app-host.example/chat/7?room=a b";

    @Before
    public void setUp() throws Exception {
        readyPhone();
    }

    private static WebViewActivity open() {
        Intent intent = new Intent(app(), WebViewActivity.class).putExtras(WebViewActivity.createLinkBundle(LINK));
        return Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
    }

    @Test
    public void entryUrlCarriesQueryAndLoginCookiesAndLastPageAreKept() {
        RentalPreference pref = RentalPreference.getInstance(app());
        // The stored FCM token becomes the entry URL's gcmToken parameter.
        pref.setFcmToken("token-1");
        // the page's login cookies
        AndroidUtils.setRentalCookie("UUID", "uuid-1");
        AndroidUtils.setRentalCookie("playerType", "DRIVER");

        WebViewActivity activity = open();
        WebView web = activity.findViewById(R.id.webview);
        // Expected entry URL: entry path on the host, token, androidVersion and device name, then
        // the encoded link as next.
        assertEquals("https://app-host.example/app/android/entry/?gcmToken=token-1&androidVersion=35&device="
                + AndroidUtils.getDeviceName() + "&next=" + Uri.encode(LINK), shadowOf(web).getLastLoadedUrl());
        // Cookies set before opening are copied into the preferences on load, and with them
        // hasPartnerAccount turns true.
        assertEquals("uuid-1", pref.getPlayerUUID());
        assertEquals("DRIVER", pref.getPlayerType());
        assertTrue(pref.hasPartnerAccount());

        ProgressBar progressBar = activity.findViewById(R.id.progressBar);
        // Partial progress shows the bar with that value; 100 hides it.
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 50);
        assertEquals(View.VISIBLE, progressBar.getVisibility());
        assertEquals(50, progressBar.getProgress());
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
        assertEquals(View.GONE, progressBar.getVisibility());

        // Time taken before onPageFinished so the stored millis can be bounded from below.
        long before = System.currentTimeMillis();
        shadowOf(web).getWebViewClient().onPageFinished(web, "https://app-host.example/chat/7");
        assertEquals("https://app-host.example/chat/7", pref.getLastConnectedURL());
        assertTrue(pref.getLastConnectedMillis() >= before);
    }

    @Test
    public void toggleServerSendsTheNextStartToTheDevHost() {
        WebView web = open().findViewById(R.id.webview);
        RentalInterface bridge = (RentalInterface) shadowOf(web).getJavascriptInterface("QuaririaApp");
        // toggleServer changes the stored host and posts a toast, so idle is needed before reading
        // it; only the next open loads from the dev host.
        bridge.toggleServer();
        idle();
        assertEquals("이제 개발서버로 연결됩니다.. 앱을 껐다 켜주세요", ShadowToast.getTextOfLatestToast());

        WebView devWeb = open().findViewById(R.id.webview);
        assertTrue(shadowOf(devWeb).getLastLoadedUrl().startsWith("http://dev.app-host.example/app/android/entry/?gcmToken="));
        assertEquals("개발서버에 접속됩니다.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backGoesBackInThePageThenExitsOnlyOnASecondPressWithin5Seconds() {
        WebViewActivity activity = open();
        WebView web = activity.findViewById(R.id.webview);
        // With page history, back calls goBack once and does not finish.
        shadowOf(web).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        shadowOf(web).setCanGoBack(false);
        // Without history, the first press only shows the toast and the second, right after,
        // finishes; goBack stays at 1, so neither press used the page history.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertEquals("한번 더 누르시면 앱이 종료됩니다.", ShadowToast.getTextOfLatestToast());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(1, shadowOf(web).getGoBackInvocations());
    }
}
