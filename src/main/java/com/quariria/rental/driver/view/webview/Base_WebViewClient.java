package com.quariria.rental.driver.view.webview;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.quariria.rental.driver.view.dialog.DialogFactory;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class Base_WebViewClient extends WebViewClient
{
    private Activity activity = null;

    public Base_WebViewClient(Activity activity)
    {
        this.activity = activity;
    }

    /**
     * WebView 에서 intent 스키마 호출시 처리하기 위한 소스: 카카오톡 시작하기
     *
     * 앱이 설치되어 있지 않으면 구글플레이 앱 설치 창이 나오도록 하는 로직임.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url)
    {
        try
        {
            if (url != null && url.startsWith("intent://"))
            {
                // parseUri throws on a malformed url; the catch below turns that into a normal
                // load.
                final Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                restrictToBrowsable(intent);
                final Intent existPackage = view.getContext().getPackageManager()
                        .getLaunchIntentForPackage(intent.getPackage());
                // A launch intent exists only for an installed package; otherwise the store page
                // for that package name opens.
                if (existPackage != null)
                    this.activity.startActivity(intent);
                else
                {
                    final Intent marketIntent = new Intent(Intent.ACTION_VIEW)
                            .setData(Uri.parse("market://details?id=" + intent.getPackage()));
                    this.activity.startActivity(marketIntent);
                }

                return true;
            } else if (url != null && url.startsWith("market://")) // 구글 마켓 링크로 호출해준다.
            {
                Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                if (intent != null)
                {
                    restrictToBrowsable(intent);
                    this.activity.startActivity(intent);
                }

                return true;
            } else if (url != null && url.startsWith("tel:")) // 전화 모듈 실행.
            {
                // ACTION_DIAL opens the dialer with the number filled in; it does not place the
                // call.
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                this.activity.startActivity(intent);

                return true;
            } else if (url != null && url.startsWith("sms:")) // sms 모듈 실행.
            {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                this.activity.startActivity(intent);

                return true;
            } else if (url != null && url.startsWith("intent:kakaolink"))
            {
                final String intentTag = "#Intent;";
                final String marketUrlTag = "market://details?id=";
                final int prefixMarkCnt = 7; // intent:
                int intentLoc = url.indexOf(intentTag);

                // Without the tag there is nothing to cut, so false lets the WebView load the url
                // itself.
                if (intentLoc < 0)  return false;

                // 로직 설명
                // start 스킴에서 최종 "#Intent;" 부분 바로 전까지 잘라서 새로운 intent url 을 이루는 방식
                // 그 외의 이슈 대응은 Market Url 로 교체됨
                return openKakaoInstall(url, marketUrlTag, prefixMarkCnt, intentLoc);
            } else return false;
        } catch (Exception e)
        {
            // Covers parse errors and failed startActivity calls; returning false hands the url
            // back to the WebView.
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
            return false;
        }
    }

    private static void restrictToBrowsable(Intent intent)
    {
        // With BROWSABLE added and component and selector cleared, the intent resolves only
        // through activities that accept browsable links, not a component named in the url.
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.setComponent(null);
        intent.setSelector(null);
    }

    private boolean openKakaoInstall(String url, String marketUrlTag, int prefixMarkCnt, int intentLoc)
    {
        String intentUrl = url.substring(prefixMarkCnt, intentLoc);

        try
        {
            // ActivityNotFoundException here means no installed app handles the scheme, which
            // leads to the install dialog.
            this.activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(intentUrl)));
        } catch (ActivityNotFoundException e)
        {
            DialogFactory.create(activity)
                    .needKakaoTalkInstall()
                    .onPositive((dialog, which) -> {
                        dialog.dismiss();

                        // market://details?id=xxxxx (the intent's package=)
                        final String packageTag = "package=";
                        // Example: for "...#Intent;package=p.q;end", startIndex lands just after
                        // "package=", endIndex at the next ";", giving id "p.q".
                        int startIndex = url.indexOf(packageTag, intentLoc) + packageTag.length();
                        int endIndex = url.indexOf(";", startIndex);
                        // Without a trailing semicolon the package name runs to the end of the
                        // url.
                        if (endIndex < 0) endIndex = url.length();
                        String id = url.substring(startIndex, endIndex);

                        // open google market
                        try {
                            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(marketUrlTag + id)));
                        }
                        catch (ActivityNotFoundException e2) {
                            // Reached when no app can open the store link either.
                            Toast.makeText(activity.getApplicationContext(), "카카오톡이 설치되어 있지 않습니다. 카카오톡을 설치해주세요.", Toast.LENGTH_LONG).show();
                        }
                    })
                    .onNegative((dialog, which) -> dialog.dismiss())
                    .show();
        }

        // Always true, so the WebView never loads the shortened url itself.
        return true;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
    {
        // The request-based overload delegates to the String version so both API levels share one
        // set of rules.
        String url = request.getUrl().toString();

        return shouldOverrideUrlLoading(view, url);
    }

    @Override
    public void onPageFinished(WebView view, String url)
    {
        // Flushing writes the in-memory cookies to persistent storage so a session survives the
        // app process ending.
        CookieManager.getInstance().flush();
        super.onPageFinished(view, url);
    }
}
