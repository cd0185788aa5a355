package com.quariria.rental.driver.view.webview;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;

/**
 * The WebView of activity_webview. Beside WebView's own calls it takes the host activity's
 * onDestroy and onActivityResult, and switches cookies through CookieManager.
 */
public class AdvancedWebView extends WebView
{
    public AdvancedWebView(Context context)
    {
        super(context);
    }

    public AdvancedWebView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public AdvancedWebView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    /**
     * 액티비티 종료 시 호출: 화면에서 떼어낸 뒤 WebView 를 해제한다.
     */
    public void onDestroy()
    {
        if (getParent() instanceof ViewGroup)
        {
            ((ViewGroup) getParent()).removeView(this);
        }

        removeAllViews();
        destroy();
    }

    /**
     * 액티비티 결과 전달. 파일 선택은 Base_WebChromeClient 의 ImagePickerDialog 가 자기 결과로
     * 처리하므로 여기서 WebView 에 넘길 결과는 없다.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    }

    public void setCookiesEnabled(boolean enabled)
    {
        CookieManager.getInstance().setAcceptCookie(enabled);
    }

    public void setThirdPartyCookiesEnabled(boolean enabled)
    {
        CookieManager.getInstance().setAcceptThirdPartyCookies(this, enabled);
    }
}
