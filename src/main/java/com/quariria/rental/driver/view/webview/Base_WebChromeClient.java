/*
 * Connects a WebView's JavaScript dialogs, load progress, file inputs and popup windows to native
 * Android UI. Alert, confirm and before-unload prompts are shown through DialogFactory, and each
 * returns true so the page waits until a dialog button settles its JsResult. Progress updates and
 * the image picker go through the hosting activity, which is cast to WebViewActivity, so the
 * client must be built with that activity. A file request passes a storage permission check before
 * showImagePicker returns the chosen Uri to the page. A popup request gets a child WebView
 * attached to the opener and removed when its script closes the window.
 */
package com.quariria.rental.driver.view.webview;

import android.app.Activity;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import com.quariria.rental.driver.controller.activity.WebViewActivity;
import com.quariria.rental.driver.module.android.PermissionManager;
import com.quariria.rental.driver.view.dialog.DialogFactory;
import com.quariria.rental.driver.view.dialog.ImagePickerDialog;
import com.gun0912.tedpermission.PermissionListener;

import java.util.List;

public class Base_WebChromeClient extends WebChromeClient
{
    /**
     * Used as the dialog context and cast to WebViewActivity in onProgressChanged and
     * showImagePicker.
     */
    private Activity            activity                    = null;
    /**
     * Time of the last before-unload button press; with the two flags below it lets a second
     * before-unload event within one second reuse that answer instead of showing another dialog.
     */
    private long                last_jsBeforeUnload_millis  = 0;
    private boolean             jsBeforeUnload_isConfirmed  = false;
    private boolean             jsBeforeUnload_isCanceled   = false;

    public Base_WebChromeClient(Activity act)
    {
        activity = act;
    }

    // 알림 다이얼로그
    @Override
    public boolean onJsAlert(WebView view, String url, String message, final JsResult result)
    {
        // Returning true tells the WebView the alert is handled here; the script stays blocked
        // until the positive button confirms the result.
        DialogFactory.create(activity)
                .onJsAlert(message)
                .onPositive((dialog, which) -> result.confirm())
                .show();

        return true;
    }

    // 확인 다이얼로그
    @Override
    public boolean onJsConfirm(WebView view, String url, String message, final JsResult result)
    {
        // Positive confirms and negative cancels, so the script's confirm() call returns true or
        // false.
        DialogFactory.create(activity)
                .onJsConfirm(message)
                .onPositive((dialog, which) -> result.confirm())
                .onNegative((dialog, which) -> result.cancel())
                .show();

        return true;
    }

    @Override
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result)
    {
        // Prompts keep the default WebChromeClient behaviour.
        return super.onJsPrompt(view, url, message, defaultValue, result);
    }

    /**
     * 브라우저 새로고침, 이전 페이지, 다음 페이지
     */
    @Override
    public boolean onJsBeforeUnload(WebView view, String url, String message, final JsResult result)
    {
        // Example: OK pressed at t=5000 ms; an event at t=5600 passes 5000+1000 > 5600 and
        // confirms at once, then both flags reset so the next event shows a dialog. An event at
        // t=6200 fails the check and reaches the dialog branch.
        if(jsBeforeUnload_isConfirmed && last_jsBeforeUnload_millis + 1000 > System.currentTimeMillis()) {
            result.confirm();
            jsBeforeUnload_isConfirmed = false;
            jsBeforeUnload_isCanceled = false;
        }
        else if (jsBeforeUnload_isCanceled && last_jsBeforeUnload_millis + 1000 > System.currentTimeMillis()){
            result.cancel();
            jsBeforeUnload_isConfirmed = false;
            jsBeforeUnload_isCanceled = false;
        }
        else{
            // No recent answer to reuse: each button records its choice and the press time before
            // settling the result.
            DialogFactory.create(activity)
                    .onJsBeforeUnload(message)
                    .onPositive((dialog, which) -> {
                        jsBeforeUnload_isConfirmed = true;
                        last_jsBeforeUnload_millis = System.currentTimeMillis();
                        result.confirm();
                    })
                    .onNegative((dialog, which) -> {
                        jsBeforeUnload_isCanceled = true;
                        last_jsBeforeUnload_millis = System.currentTimeMillis();
                        result.cancel();
                    })
                    .show();
        }

        return true;
    }

    // page loading progressbar
    @Override
    public void onProgressChanged(WebView view, int newProgress)
    {
        // newProgress is the WebView's 0 to 100 load percentage, passed unchanged to the
        // activity's progress bar.
        WebViewActivity webViewActivity = (WebViewActivity)activity;
        webViewActivity.setProgressBarValue(newProgress);
    }

    /**
     * 사진 업로드를 위한 이미지 선택 다이얼로그 나오게 하기
     */
    @Override
    public boolean onShowFileChooser(final WebView webView, final ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams)
    {
        PermissionManager permission = PermissionManager.createInstance(activity);

        // Storage permission is requested only below Android 10 (API 29, Q); from Q on, the picker
        // opens directly.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && !permission.isGrantedStoragePermission()) {
            permission.getStoragePermission(new PermissionListener()
            {
                @Override
                public void onPermissionGranted()
                {
                    showImagePicker(filePathCallback);
                }

                @Override
                public void onPermissionDenied(List<String> deniedPermissions)
                {
                    Toast.makeText(activity,
                            "권한을 허용해야 사진 업로드가 가능합니다. 다시 한번 시도해주세요.", Toast.LENGTH_LONG)
                            .show();

                    // Null ends the file request with no files selected, so the page's file input
                    // is released.
                    filePathCallback.onReceiveValue(null);
                }
            });
        }
        else {
            showImagePicker(filePathCallback);
        }

        // Returning true claims the request, which is why every path above ends in a call to
        // filePathCallback.
        return true;
    }

    /**
     * popup 창 띄우기
     */
    @Override
    public boolean onCreateWindow(WebView webView, boolean dialog, boolean userGesture, Message message)
    {
        // Apart from JavaScript, the popup's settings stay at their defaults.
        final WebView newWebView = new WebView(activity);

        WebSettings webSettings = newWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        // The popup is added as a child view of the opener, so it is drawn inside it.
        webView.addView(newWebView);

        // 새 윈도우 WebView 모니터링.
        newWebView.setWebChromeClient(new WebChromeClient()
        {
            @Override
            public void onCloseWindow(WebView window)
            {
                super.onCloseWindow(window);
                // Runs when the popup's script closes the window: the view is detached from the
                // opener and then destroyed to release it.
                webView.removeView(window);
                window.destroy();
            }
        });

        // message.obj carries the WebViewTransport; setting newWebView on it and sending the
        // message makes the engine load the popup into that view.
        WebView.WebViewTransport transport = (WebView.WebViewTransport) message.obj;
        transport.setWebView(newWebView);

        message.sendToTarget();
        return true;
    }

    private void showImagePicker(ValueCallback<Uri[]> filePathCallback)
    {
        // A picked image goes back as a one-element array; the second callback sends null when no
        // image is chosen.
        ImagePickerDialog imagePickerDialog = ImagePickerDialog.createInstance(
                imageUri -> filePathCallback.onReceiveValue(new Uri[] { imageUri }),
                () -> filePathCallback.onReceiveValue(null));
        imagePickerDialog.show(((WebViewActivity) activity).getSupportFragmentManager());
    }
}
