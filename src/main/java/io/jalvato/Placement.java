/*
 * Sends tracking requests for ad links and, on a click, opens a deep link chosen from the server's
 * reply. Both click and impression first point the link at a fixed HTTPS host and add ad_type and
 * device_uuid query parameters, then queue work on a fresh single-thread executor. For a click,
 * three tasks run in order on that thread and pass results through Reference holders: request and
 * parse, pick the deep link and fallback, open them. Requests go through the inner
 * RequestURLConnection, which sends the app token and a user agent built from the screen size and
 * package name captured by the constructor.
 */
package io.jalvato;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import io.jalvato.deviceinfo.UuidProvider;
import io.jalvato.internal.log.Logger;
import io.jalvato.internal.networking.ABResponse;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class Placement {
    /**
     * Set once by fetchPackageName and used as the last element of the user agent.
     */
    private String packageName;
    private Context context;

    /**
     * Real display pixels from getRealSize, read once in the constructor.
     */
    private int screenWidth;
    private int screenHeight;

    /**
     * Milliseconds, applied only as the connect timeout of each request.
     */
    private int DEFAULT_PLACEMENT_TIMEOUT = 2000;

    private UuidProvider uuidProvider;

    /**
     * Screen size and package name are read here only, so later user agents reuse these values.
     */
    Placement(Context context) {
        this.context = context;
        this.uuidProvider = new UuidProvider(context);
        this.fetchScreenSize(context);
        this.fetchPackageName(context);
    }

    // Mutable holder shared between the tasks queued on one executor
    static class Reference<T> {
        /**
         * Lambdas can only capture effectively final locals, so a task stores its result in this
         * field for the next task on the same thread.
         */
        T value;
        Reference(){}

        Reference(T value){
            this.value = value;
        }
    }

    /**
     * Same as the three-argument form with no deep link and no fallback.
     */
    public void click(String trackingLink) {
        click(trackingLink, null, null);
    }

    public void click(String trackingLink, String deeplink) {
        click(trackingLink, deeplink, null);
    }

    public void click(String trackingLink, String deeplink, String fallback) {
        // Only logs; the null link still goes on to forceSchemaHost.
        if (trackingLink == null) {
            Logger.w("TrackingLink is a nonnull value");
        }
        trackingLink = forceSchemaHost(trackingLink);
        // Marks the request as a click through ad_type "server_to_server_click".
        trackingLink = URLAppendParameter(trackingLink,"server_to_server_click",this.getUUID());

        Reference<String> trackingLinkReference = new Reference<>(trackingLink);
        Reference<JSONObject> jsonObjectReference = new Reference<>();
        // One worker thread runs tasks in submission order, so each later task sees what the
        // earlier one wrote.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute( () -> {
                    RequestURLConnection requestURLConnection = new RequestURLConnection();
                    ABResponse abResponse;
                    try {
                        abResponse = requestURLConnection.request(trackingLinkReference.value);
                    } catch (Exception e) {
                        Logger.e("Request failed - ", e);
                        return;
                    }
                    // request returns null when it caught an exception itself.
                    if (abResponse == null) {
                        Logger.e("response body is null");
                        return;
                    }
                    // Accepts 200 to 299, so 204 passes while 302 or 404 are rejected.
                    if (!(HttpURLConnection.HTTP_OK <= abResponse.status && abResponse.status < HttpURLConnection.HTTP_MULT_CHOICE)) {
                        Logger.e("server response is not 200..<300");
                        return;
                    }
                    // Stays null on a parse failure, so the next task keeps the caller's deeplink
                    // and fallback.
                    JSONObject jsonObject = null;
                    try {
                        jsonObject = new JSONObject(abResponse.body);
                    } catch (JSONException e) {
                        Logger.e("server response is not JSON");
                    }
                    jsonObjectReference.value = jsonObject;
                });

        Reference<String> deeplinkReference = new Reference<>(deeplink);
        Reference<String> fallbackReference = new Reference<>(fallback);
        executor.execute( () -> {
                    JSONObject jsonObject = jsonObjectReference.value;
                    if (jsonObject != null) {
                        // A key missing from the body keeps the caller's value.
                        deeplinkReference.value = jsonObject.optString("deeplink", deeplinkReference.value);
                        fallbackReference.value = jsonObject.optString("fallback", fallbackReference.value);
                    }
                });
        // Runs even when the request failed, then using the values passed to click.
        executor.execute( () -> openDeeplink(deeplinkReference.value, fallbackReference.value));
        // Queued tasks still run; click itself returns before any of them finish.
        executor.shutdown();
    }

    /**
     * Sends ad_type "view"; the reply is checked and parsed but nothing is opened or stored.
     */
    public void impression(String earnedLink) {
        earnedLink = forceSchemaHost(earnedLink);
        earnedLink = URLAppendParameter(earnedLink,"view",this.getUUID());

        Reference<String> earnedLinkReference = new Reference<>(earnedLink);

        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute( () -> {
            RequestURLConnection requestURLConnection = new RequestURLConnection();
            ABResponse abResponse;
            try {
                abResponse = requestURLConnection.request(earnedLinkReference.value);
            } catch (Exception e) {
                Logger.e("Request failed - ", e);
                return;
            }
            if (abResponse == null) {
                Logger.e("response body is null");
                return;
            }
            if (!(HttpURLConnection.HTTP_OK <= abResponse.status && abResponse.status < HttpURLConnection.HTTP_MULT_CHOICE)) {
                Logger.e("server response is not 200..<300");
                return;
            }
            JSONObject jsonObject = null;
            try {
                jsonObject = new JSONObject(abResponse.body);
            } catch (JSONException e) {
                Logger.e("server response is not JSON");
            }
        });
        executor.shutdown();
    }

    // force scheme and host ( any scheme -> https , any host -> abr.ge )
    private String forceSchemaHost(String url){
        String oldScheme = Uri.parse(url).getScheme() + ":";
        String oldHost = "//" + Uri.parse(url).getHost() + "/";
        String newScheme = "https:";
        String newHost = "//abr.ge/";
        url = url.replaceFirst(oldScheme,newScheme).replaceFirst(oldHost,newHost);
        return url;
    }

    /**
     * Rebuilds the query from a HashMap, so the original parameter order is not kept. For repeated
     * names only the first value survives. ad_type and device_uuid overwrite any existing
     * parameters with those names. A null uuid is appended as the text "null".
     */
    private String URLAppendParameter(String trackingLink,String type, String deviceUuid){
        Uri uri = Uri.parse(trackingLink);
        Set<String> queryParameterNames = uri.getQueryParameterNames();
        Uri.Builder uriBuilder = uri.buildUpon().clearQuery();
        HashMap<String,Object> hashMap = new HashMap<String,Object>();
        for (String paramName : queryParameterNames) {
            // getQueryParameter returns the decoded value; appendQueryParameter encodes it again.
            hashMap.put(paramName,uri.getQueryParameter(paramName));
        }
        hashMap.put("ad_type", type);
        hashMap.put("device_uuid", deviceUuid);

        Set<String> keySet = hashMap.keySet();
        Iterator<String> iterator = keySet.iterator();
        while (iterator.hasNext())
        {
            String key = iterator.next();
            String value = String.valueOf(hashMap.get(key));
            uriBuilder.appendQueryParameter(key, value);
        }

        return uriBuilder.build().toString();
    }

    /**
     * Opens the fallback only when the deep link could not be started; whether the fallback opened
     * is ignored.
     */
    private void openDeeplink(String deeplink, String fallback) {
        try {
            if (!openURL(deeplink)) {
                openURL(fallback);
            }
        } catch (Exception e) {
            Logger.d("exception : " + e);
        }
    }

    private boolean openURL(String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // Needed because the context may not be an Activity, and starting an activity from a
            // non-Activity context requires a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.context.startActivity(intent);
            return true;
        } catch (Exception e) {
            // Any failure, such as no activity handling the URI, counts as not opened, so
            // openDeeplink moves on to the fallback.
            return false;
        }
    }

    /**
     * A null result reaches URLAppendParameter as the text "null".
     */
    private String getUUID() {
        if(this.uuidProvider == null) {
            return null;
        }
        return this.uuidProvider.uuid;
    }

    private String getUserAgent() {
        // Example: "Jalvato_Android_SDK/1.8.1 (Android 13; maker; locale en-US; timezone
        // Asia/Seoul; width 1080; height 2400; com.example.app)".
        StringBuilder userAgent = new StringBuilder("Jalvato_Android_SDK/1.8.1");
        // The SDK version in the user agent is a fixed literal.
        userAgent.append(" (Android "+Build.VERSION.RELEASE + "; ");
        userAgent.append(Build.MANUFACTURER + "; ");
        userAgent.append("locale "+ Locale.getDefault().getLanguage() + "-" + Locale.getDefault().getCountry() + "; ");
        userAgent.append("timezone "+ TimeZone.getDefault().getID() + "; ");
        userAgent.append("width "+ screenWidth + "; ");
        userAgent.append("height "+ screenHeight + "; ");
        userAgent.append(packageName+")");
        Logger.d("getUserAgent : " + userAgent.toString());
        return userAgent.toString();
    }

    private void fetchScreenSize(Context context) {
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);
        Point size = new Point();
        // getRealSize gives the full display size, not the area left after system bars.
        display.getRealSize(size);
        screenWidth = size.x;
        screenHeight = size.y;
    }

    private void fetchPackageName(Context context) {
        try {
            this.packageName = context.getPackageManager().getPackageInfo(context.getPackageName(),0).packageName;
        } catch (Exception e) {
            // Falls back to the context's own package name when the package manager lookup throws.
            this.packageName = context.getPackageName();
        }
    }

    private class RequestURLConnection {
        /**
         * Failures inside the try are caught and logged, so the caller gets null rather than an
         * exception in those cases.
         */
        private ABResponse request(String path) throws Exception {
            ABResponse abResponse = null;
            HttpURLConnection urlConnection = null;
            try {
                URL url = new URL(path);

                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("GET");
                // Reads the app token from JalvaTo each time, so the value current at request time
                // is sent.
                urlConnection.setRequestProperty("Authorization", "JALVATO-SDK-TOKEN " + JalvaTo.appToken);
                urlConnection.setRequestProperty("Accept", "application/json");
                urlConnection.setRequestProperty("Accept-Encoding", "utf-8");
                urlConnection.setRequestProperty("Content-Type", "application/json");
                urlConnection.setRequestProperty("User-Agent", getUserAgent());

                urlConnection.setConnectTimeout(DEFAULT_PLACEMENT_TIMEOUT);
                int status = urlConnection.getResponseCode();
                final BufferedReader reader;
                // Statuses of 400 and above are read from the error stream, so a 404 still returns
                // an ABResponse, which the callers' 2xx check then rejects.
                if (status >= HttpURLConnection.HTTP_BAD_REQUEST) {
                    reader = new BufferedReader(new InputStreamReader(urlConnection.getErrorStream()));
                } else {
                    reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                }

                StringBuilder sb = new StringBuilder();
                String line;
                // readLine drops line breaks, so a multi-line JSON body is joined into one line
                // and still parses.
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                reader.close();
                Logger.d("body : " + sb);
                abResponse = new ABResponse(status,sb.toString());
            } catch (OutOfMemoryError oom) {
                Logger.wtf("Out of memory error occurred.", oom);
            } catch(Exception e) {
                Logger.d("Exception : " + e);
            } finally {
                // Runs on success and on each caught failure, releasing the connection either way.
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
            return abResponse;
        }
    }
}
