/*
 * Exposes native functions to page JavaScript: toggling the dev/production server preference,
 * vibration, a stored flag, and reading the device phone number and phone book. Bridge calls
 * arrive on a background thread, so results go back by formatting a call to a page-named
 * JavaScript function and running it with evaluateJavascript on the UI thread, through the Handler
 * or runOnUiThread. Both the constructor context and the WebView's context are cast to Activity,
 * so the interface needs an Activity context. Permission-gated calls ask first and answer
 * asynchronously.
 */
package com.quariria.rental.driver.view.webview;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import com.quariria.rental.driver.RentalPreference;
import com.quariria.rental.driver.model.PhoneBook;
import com.quariria.rental.driver.module.android.AndroidUtils;
import com.quariria.rental.driver.module.android.PermissionManager;
import com.quariria.rental.driver.module.android.PhoneBookManager;
import com.quariria.rental.driver.module.android.PhoneStateManager;
import com.google.gson.Gson;
import com.gun0912.tedpermission.PermissionListener;

import java.util.List;

public class RentalInterface
{
    private Context     context = null;
    private WebView     webView = null;
    /**
     * Bound to the looper of the thread that constructs this object; toggleServer posts its work
     * there.
     */
    private final Handler handler = new Handler();

    public RentalInterface (Context ctx, WebView wv)
    {
        context = ctx;
        webView = wv;
    }

    @JavascriptInterface
    public void toggleServer()
    {
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                // The message is chosen from the value before it is flipped: true means dev now,
                // so the toast announces the production server; the change applies after a
                // restart.
                String txt = RentalPreference.getInstance(context).getDevServer() ? "이제 제품서버로 연결됩니다.. 앱을 껐다 켜주세요." : "이제 개발서버로 연결됩니다.. 앱을 껐다 켜주세요";
                Toast.makeText(context, txt, Toast.LENGTH_SHORT).show();

                RentalPreference.getInstance(context).setDevServer(!RentalPreference.getInstance(context).getDevServer());
            }
        });
    }

    /**
     * 로그인 된 전화번호를 반환한다.(안드로이드 전용)
     * @param jsFunctionName 실행될 자바스크립트 함수 이름
     */
    @JavascriptInterface
    public boolean onPhoneNumRequest (String jsFunctionName)
    {
        PermissionManager permission = PermissionManager.createInstance(this.context);
        // Calls jsFunctionName('number'); the page receives an empty string unless the read number
        // starts with "01".
        Runnable runJs = new Runnable()
        {
            @Override
            public void run()
            {
                PhoneStateManager phoneStateManager = PhoneStateManager.createInstance(context);
                String phoneNum = phoneStateManager.getHostPhoneNum();
                String phoneNumFin = "";

                if(webView == null) return;

                // 01 로 시작헤야 한국 전화번호임 매우 중요한 포인트
                if(phoneNum != null && phoneNum.startsWith("01"))
                    phoneNumFin = phoneNum;

                String jsCommand = String.format("%s('%s')", jsFunctionName, phoneNumFin);
                webView.evaluateJavascript(jsCommand, null);
            }
        };

        // 핸드폰 번호 권한을 확보한다.
        if(permission.isGrantedCallPermission()) ((Activity)context).runOnUiThread(runJs);
        else
        {
            // On denial only a toast appears; the page function is never called.
            permission.getCallPermission(new PermissionListener()
            {
                @Override
                public void onPermissionGranted()
                {
                    ((Activity)context).runOnUiThread(runJs);
                }

                @Override
                public void onPermissionDenied(List<String> deniedPermissions)
                {
                    Toast.makeText(context, "권한 거절됨", Toast.LENGTH_SHORT).show();
                }
            });
        }

        // Returns true at once whatever the permission state; the number arrives later through the
        // JavaScript callback.
        return true;
    }

    /**
     * @param jsFunctionNameSuccess 주소록 리스트를 전송받을 자바스크립트 함수 이름
     * @param jsFunctionNameFail 주소록 권한을 거절받음을 전송받을 자바스크립트 함수 이름
     */
    @JavascriptInterface
    public void onRequestPhoneBook(final String jsFunctionNameSuccess, final String jsFunctionNameFail)
    {
        // Local copies shadow the fields; the context here comes from the WebView, not the
        // constructor.
        final WebView webView = this.webView;

        Context context = webView.getContext();
        Activity activity = (Activity)context;

        PermissionManager permission = PermissionManager.createInstance(context);

        if(permission.isGrantedPhoneBookPermission()) {
            // 이미 권한 허용한 경우
            PhoneBookManager pbm = PhoneBookManager.createInstance(context);
            // The phone book is read on the calling thread; only the evaluateJavascript step moves
            // to the UI thread.
            List<PhoneBook> list = pbm.getPhoneBookList();

            activity.runOnUiThread(createRunnableOnPhoneBookRequestSuccess(webView, jsFunctionNameSuccess, list));
        }
        else {
            // 권한 허용받은 적이 없는 경우
            permission.getPhoneBookPermission(new PermissionListener()
            {
                @Override
                public void onPermissionGranted()
                {
                    PhoneBookManager pbm = PhoneBookManager.createInstance(context);
                    List<PhoneBook> list = pbm.getPhoneBookList();

                    activity.runOnUiThread(createRunnableOnPhoneBookRequestSuccess(webView, jsFunctionNameSuccess, list));
                }

                @Override
                public void onPermissionDenied(List<String> deniedPermissions)
                {
                    Toast.makeText(context, "주소록 권한 거절됨", Toast.LENGTH_SHORT).show();
                    activity.runOnUiThread(createRunnableOnPhoneBookRequestFail(webView, jsFunctionNameFail));
                }
            });
        }
    }

    Runnable createRunnableOnPhoneBookRequestSuccess(final WebView webView, final String jsFunctionNameSuccess, final List<PhoneBook> list)
    {
        return () -> {
            Gson gson = new Gson();
            String phoneBookListJson = gson.toJson(list);
            // The list is encoded twice: first to JSON text, then as a JSON string literal, so the
            // page function receives a string it must parse. Example: list [] gives "[]", and the
            // call becomes fn("[]").
            String jsCommand = String.format("%s(%s)", jsFunctionNameSuccess, gson.toJson(phoneBookListJson));
            webView.evaluateJavascript(jsCommand, null);
        };
    }

    Runnable createRunnableOnPhoneBookRequestFail(final WebView webView, final String jsFunctionNameFail)
    {
        return () -> {
            // The fail callback is called with no arguments.
            String jsCommand = String.format("%s()", jsFunctionNameFail);
            webView.evaluateJavascript(jsCommand, null);
        };
    }

    @JavascriptInterface
    public void vibrateOnce(long millis)
    {
        // millis is passed unchanged to the vibration helper.
        AndroidUtils.vibrateOnce(context, millis);
    }

    /**
     * 경쟁사 애플리케이션 설치 여부를 반환합니다.
     *     - 설치: true
     *     - 미설치: false
     */
    @JavascriptInterface
    public boolean hasCompetitorApp()
    {
        // Returns a stored preference value; nothing is scanned on the device here.
        return RentalPreference.getInstance(context).hasCompetitionApp();
    }
}
