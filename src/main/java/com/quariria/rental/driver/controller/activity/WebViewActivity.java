/*
 * Hosts the app's single web view. It builds an entry URL from stored preferences and an optional
 * link carried by the intent, loads it, and keeps the web view in step with the activity
 * lifecycle. A new intent reloads the entry page in the same web view after clearing its cache and
 * history. Finished page loads record the last URL and time, back presses go through web history
 * before a double-press exit, and cookies are flushed on finish.
 */
package com.quariria.rental.driver.controller.activity;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.quariria.rental.driver.R;
import com.quariria.rental.driver.RentalPreference;
import com.quariria.rental.driver.module.android.AndroidUtils;
import com.quariria.rental.driver.view.dialog.DialogFactory;
import com.quariria.rental.driver.view.webview.AdvancedWebView;
import com.quariria.rental.driver.view.webview.Base_WebChromeClient;
import com.quariria.rental.driver.view.webview.Base_WebViewClient;
import com.quariria.rental.driver.view.webview.RentalInterface;

import java.util.Map;

public class WebViewActivity extends AbstractActivity {

    /**
     * Extra key under which MainActivity passes the link that becomes the entry URL's next
     * parameter.
     */
    public static final String URL_KEY = "urlKey";

    public static Bundle createLinkBundle(String url) {
        Bundle bundle = new Bundle();
        bundle.putString(URL_KEY, url);
        return bundle;
    }

    ProgressBar progressBar;
    AdvancedWebView mWebView;
    String lastURL = "";
    /**
     * Time of the last back press once web history was used up. Starting at 0 means the first
     * press never counts as a repeat.
     */
    long lastBackKeyPressedMillis = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_webview);

        progressBar = findViewById(R.id.progressBar);

        launchWeb(getIntent());

        // Player type and UUID are copied into preferences from the map that getRentalCookies
        // returns. loadUrl does not wait for the page, so this runs before the page has loaded.
        Map<String, String> rentalCookies = AndroidUtils.getRentalCookies();
        RentalPreference.getInstance(this).setPlayerType(rentalCookies.get("playerType")).setPlayerUUID(rentalCookies.get("UUID"));

    }

    private void launchWeb(Intent intent) {
        String queryString = createQuaririaQueryString(intent);

        // The dev-server preference picks the host, and the query string is appended to the entry
        // path unchanged.
        boolean isDev = RentalPreference.getInstance(this).getDevServer();
        String url = (isDev ? "http://dev.app-host.example/app/android/entry/"
                : "https://app-host.example/app/android/entry/") + queryString;

        if (mWebView==null)
            setWebView();

        // Cache, view and history are cleared so that back navigation cannot return to pages from
        // an earlier launch.
        mWebView.clearCache(true);
        mWebView.clearView();
        mWebView.clearHistory();

        mWebView.loadUrl(url);
        if (isDev) {
            Toast.makeText(this, "개발서버에 접속됩니다.", Toast.LENGTH_SHORT).show();
        }
    }


    @Override
    protected void onNewIntent(Intent intent) {
        // Loads from the new intent directly, because getIntent() keeps returning the original
        // intent unless setIntent is called.
        launchWeb(intent);
        super.onNewIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mWebView != null) {
            mWebView.onResume();
            mWebView.resumeTimers();
        }

        // Checked on every resume, because the other app can be installed or removed while this
        // one is in the background.
        RentalPreference.getInstance(this).setCompetitionApp(AndroidUtils.isAllBusInstalled(this));
    }

    @Override
    protected void onPause() {
        if (mWebView != null) {
            mWebView.onPause();
        }
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        if (mWebView != null) {
            mWebView.onDestroy();
        }

        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (mWebView != null) {
            // Results reach the web view after the base class has dispatched to any listener
            // registered for the request code.
            mWebView.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        if (mWebView == null) {
            super.onBackPressed();
        }


        lastURL = mWebView.getUrl();

        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            // 5초 이내에 다시 누르면 앱 종료
            if (isContinuousBackkeyPress()) {
                finish();
            } else {
                Toast.makeText(this, "한번 더 누르시면 앱이 종료됩니다.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void setWebView() {
        // Remote debugging of page content is enabled only in debuggable builds.
        WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);

        mWebView = findViewById(R.id.webview);
        setWebViewSettings(mWebView);

        mWebView.setWebChromeClient(new Base_WebChromeClient(this));
        // Every finished page load writes the current time and the URL into preferences.
        mWebView.setWebViewClient(new Base_WebViewClient(this){
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                RentalPreference.getInstance(WebViewActivity.this)
                        .setLastConnectedMillis(System.currentTimeMillis())
                        .setLastConnectedURL(url);
            }
        });

        // Page scripts reach RentalInterface through the global QuaririaApp object.
        mWebView.addJavascriptInterface(new RentalInterface(this, mWebView), "QuaririaApp");
    }


    private void setWebViewSettings(AdvancedWebView webview) {
        WebSettings webSettings = webview.getSettings();
        webSettings.setAllowFileAccess(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowFileAccessFromFileURLs(true);
        webSettings.setSupportMultipleWindows(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);

        webview.setCookiesEnabled(true);
        webview.setThirdPartyCookiesEnabled(true);

        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            webview.setVerticalScrollbarOverlay(true);
        }


    }

    /**
     * Builds the query, for example ?gcmToken=T&androidVersion=33&device=NAME. '+allbus' is
     * appended to the device name when that app is installed, and an encoded &next= is added when
     * the intent carries a non-empty URL_KEY extra.
     */
    private String createQuaririaQueryString(Intent intent) {
        StringBuilder sb = new StringBuilder();

        String gcmToken = RentalPreference.getInstance(this).getFcmToken();
        sb.append(String.format("?gcmToken=%s", gcmToken));
        sb.append(String.format("&androidVersion=%s", Integer.toString(AndroidUtils.getAndroidOSVersion())));
        sb.append(String.format("&device=%s", (AndroidUtils.isAllBusInstalled(this) ? AndroidUtils.getDeviceName() + "+allbus" : AndroidUtils.getDeviceName())));


        // An intent without extras throws a NullPointerException here. It is caught, so the query
        // simply has no next parameter.
        try {
            String param_next = intent.getExtras().getString(URL_KEY);
            if (param_next != null && !param_next.equals("")) {
                sb.append(String.format("&next=%s", Uri.encode(param_next)));
            }
        } catch (NullPointerException e) {

        }

        return sb.toString();
    }

    /**
     * The positive button finishes the activity and opens Chrome's store page. The negative button
     * shows a toast and finishes, so either choice closes this activity.
     */
    private void showChromeDialog() {
        DialogFactory.create(this).needChromeInstall().onPositive((dlg, which) -> {
            dlg.dismiss();
            this.finish();

            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(
                    Uri.parse("market://details?id=com.android.chrome"));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        }).onNegative((dlg, which) -> {
            Toast.makeText(getApplicationContext(), "반드시 필요한 앱이 설치되지 않아 종료됩니다.", Toast.LENGTH_SHORT).show();
            dlg.dismiss();
            WebViewActivity.this.finish();
        }).show();
    }

    public void setProgressBarValue(int value) {
        // Values of 10 and 100 hide the bar, while 55 shows it at 55. The progress value is set
        // even when the bar is hidden.
        int visibility = (value == 100 || value == 10) ? View.GONE : View.VISIBLE;

        progressBar.setVisibility(visibility);
        progressBar.setProgress(value);
    }

    @Override
    public void finish() {
        // 앱 종료 시 쿠키를 저장소에 flush
        CookieManager.getInstance().flush();
        super.finish();
    }

    private boolean isContinuousBackkeyPress() {
        // Two presses within 5000 ms count as continuous. Every call resets the timestamp: presses
        // at 0 and 6000 ms do not exit, but a further press at 8000 ms does.
        boolean isContinuous = (System.currentTimeMillis() - lastBackKeyPressedMillis < 5000);// 5초 이내
        lastBackKeyPressedMillis = System.currentTimeMillis();
        return isContinuous;
    }
}
