/*
 * Launcher activity that sets no layout of its own. It runs a fixed chain of startup checks and
 * setup steps in order, then hands off to WebViewActivity, forwarding any link from the launching
 * intent, and finishes itself. Each step is built by MainActivityAction and continues the chain by
 * calling promise.next(); the last step is written inline.
 */
package com.quariria.rental.driver.controller.activity;

import android.content.Intent;
import android.os.Bundle;

import com.quariria.rental.driver.PromiseQueue;

public class MainActivity extends AbstractActivity {

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The order matters: connectivity and Play services are checked before the server call,
        // and permissions are requested before the location check and the FCM token work. The
        // foreground service step is pushed last among the checks.
        new PromiseQueue()
                .push(MainActivityAction.CHECK_INTERNET_CONNECTION(this))
                .push(MainActivityAction.CHECK_PLAYSERVICE(this))
                .push(MainActivityAction.CHECK_RENTAL_SYSTEM_INFO(this))
                .push(MainActivityAction.CHECK_PERMISSION(this))
                .push(MainActivityAction.SET_CRASHLYTICS_INFO_PHONENUM(this))
                .push(MainActivityAction.CHECK_LOCATION_ON(this))
                .push(MainActivityAction.CHECK_NOTIFICATION_PERMISSION(this))
                .push(MainActivityAction.SAVE_FCM_TOKEN(this))
                .push(MainActivityAction.START_FOREGROUND_SERVICE(this))
                .push(promise -> {
                    startWebViewActivityWithPassedIntent();
                    finish();
                    promise.next();
                }).run();

    }

    /**
     * Chooses the link in priority order: the 'link' query parameter of an ACTION_VIEW intent,
     * else the whole data URI, else a 'link' extra, else all extras copied as they are.
     */
    private void startWebViewActivityWithPassedIntent() {
        Intent webViewIntent = new Intent(this, WebViewActivity.class);
        // NEW_TASK together with CLEAR_TASK starts the web view as the only activity in a fresh
        // task.
        webViewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        if (Intent.ACTION_VIEW.equals(getIntent().getAction())) {
            final String applinkData = getIntent().getData().getQueryParameter("link");
            if (applinkData != null && !applinkData.equals("")) {
                webViewIntent.putExtras(WebViewActivity.createLinkBundle(applinkData));
            }
        } else if (getIntent().getData() != null) { //deep link
            webViewIntent.putExtras(WebViewActivity.createLinkBundle(getIntent().getData().toString()));
        } else if (getIntent().getExtras() != null) {

            if (getIntent().getExtras().getString("link") != null) {
                webViewIntent.putExtras(WebViewActivity.createLinkBundle(getIntent().getExtras().getString("link")));
            } else {
                webViewIntent.putExtras(getIntent().getExtras());
            }
        }

        startActivity(webViewIntent);
    }

    @Override
    public void finish() {
        super.finish();
    }

}
