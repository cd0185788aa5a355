/*
 * Describes one HTTP request as a method, a URL and a JSON body, and sends it through the static
 * ABHttpClient on the serial executor. Requests therefore run one at a time, in submission order.
 * Whatever the outcome, the callback is posted to the main thread with either the real response or
 * one of the ABResponse error constants.
 */
package io.jalvato.internal.networking;

import android.os.Handler;
import android.os.Looper;

import io.jalvato.internal.log.Logger;
import io.jalvato.internal.tasks.JalvaToExecutor;

import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.UnknownHostException;

import org.json.JSONObject;

public class ABRequest {

    private static ABHttpClient httpClient = new ABHttpClient();
    private static Handler handler;

    public String url;
    public String method;
    public JSONObject body;

    /**
     * Replaces the client for every ABRequest in the process, since the field is static.
     */
    static void setHttpClient(ABHttpClient httpClient) {
        ABRequest.httpClient = httpClient;
    }

    public ABRequest(String method, String url) {
        this.method = method;
        this.url = url;
        this.body = new JSONObject();
    }

    public void callAsync() {
        callAsync(new Callback() {
            @Override
            public void done(ABRequest req, ABResponse res) {
                // empty implementation, nothing to do
            }
        });
    }

    public void callAsync(final Callback callback) {
        final ABRequest request = this;

        JalvaToExecutor.runSerialTask(new Runnable() {
            @Override
            public void run() {
                try {
                    // The timestamp is written into the caller's body object at send time, not at
                    // construction, so it reflects when the serial queue reached this request.
                    request.body.put("requestTimestamp", System.currentTimeMillis());
                    Logger.v("Request    => %s %s", request.url, request.body);
                    final ABResponse response = httpClient.call(request);
                    Logger.v("└ Response => HTTP %d, %s", response.status, response.body);

                    // A 401 is turned into an exception so that it reaches the general catch
                    // below, and the callback sees ERROR_SEND instead of the 401 response.
                    if (response.status == HttpURLConnection.HTTP_UNAUTHORIZED) {
                        throw new Exception("Wrong token. Have you checked the app name and app token?");
                    }

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.done(request, response);
                        }
                    });
                } catch (UnknownHostException | ConnectException e) {
                    Logger.w("Request failed - Internet not connected.");

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.done(request, ABResponse.ERROR_NO_NETWORK);
                        }
                    });
                } catch (Exception e) {
                    Logger.e("Request failed - " + request.body, e);

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.done(request, ABResponse.ERROR_SEND);
                        }
                    });
                }
            }
        });
    }

    /**
     * The main-Looper Handler is created on first use and then reused. Exceptions thrown by the
     * callback happen on the main thread, outside these try blocks.
     */
    private void runOnUiThread(Runnable runnable) {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        handler.post(runnable);
    }

    public static interface Callback {
        public void done(ABRequest request, ABResponse response);
    }
}
