/*
 * Asks the server whether this install came from a deferred deep link and sets the application
 * state to match. deferredDeeplinkFetch waits until DeviceInfo reaches FETCHED, then builds a POST
 * carrying device data, app version and package. It reads data from a 200 response: a deeplink is
 * stored, sets DEEPLINKINSTALL and opens the matching activity; a trackingLink is stored and sets
 * INSTALL; anything else also sets INSTALL. The static isDeeplink flag is reset by each
 * constructor and set only when a deep link activity is launched.
 */
package io.jalvato.statistics;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;

import io.jalvato.JalvaTo;
import io.jalvato.Constants;
import io.jalvato.deeplink.DeepLink;
import io.jalvato.deviceinfo.DeviceInfo;
import io.jalvato.internal.ObserverListWithState;
import io.jalvato.internal.Param;
import io.jalvato.internal.log.Logger;
import io.jalvato.internal.networking.ABRequest;
import io.jalvato.internal.networking.ABResponse;
import io.jalvato.statistics.page.AppActiveState;
import io.jalvato.statistics.page.ApplicationStateManager;

import java.net.HttpURLConnection;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class DeferredLinkManager {

    /**
     * Starts the deep link intent; the callback uses it after the request returns, on the main
     * thread.
     */
    private Activity activity;
    private DeviceInfo deviceInfo;
    /**
     * Shared by all instances, so constructing a new manager clears it even if an earlier fetch
     * set it.
     */
    public static Boolean isDeeplink = false;

    public DeferredLinkManager(Activity activity) {
        this.activity = activity;
        this.deviceInfo = DeviceInfo.getInstance();
        isDeeplink = false;
    }
    public void deferredDeeplinkFetch(final ApplicationStateManager applicationStateManager)
    {
        getTrackingLinkInfo(new ABRequest.Callback() {
            @Override
            public void done(ABRequest req, ABResponse res) {
                try {
                    if(res.status == HttpURLConnection.HTTP_OK) {
                        // If the body is not JSON or lacks a data object, getJSONObject throws
                        // JSONException, which is only logged, so no state is set in that case.
                        JSONObject targetData = new JSONObject(res.body).getJSONObject("data");
                        if(targetData == null) {
                            applicationStateManager.setState(AppActiveState.INSTALL);
                        }
                        else if(targetData != null && targetData.has("deeplink"))
                        {
                            // Checked before trackingLink, so a data object holding both is
                            // handled as a deep link. The URL and state are set before
                            // startActivity, so if no activity matches, ActivityNotFoundException
                            // is logged below while the state stays DEEPLINKINSTALL and isDeeplink
                            // stays true.
                            String deeplinkUrl = targetData.getString("deeplink");
                            DeepLink.setDeeplinkUrl(deeplinkUrl);
                            applicationStateManager.setState(AppActiveState.DEEPLINKINSTALL);
                            isDeeplink = true;
                            Intent i = DeepLink.createIntent(deeplinkUrl);

                            // SINGLE_TOP reuses the target activity if it is already at the top of
                            // the stack, and the jalvato_deeplink extra set to true lets the
                            // receiving activity tell this launch apart.
                            i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            i.putExtra("jalvato_deeplink", true);
                            activity.startActivity(i);
                            return;
                        }
                        else if(targetData != null && targetData.has("trackingLink"))
                        {
                            Logger.i("DeferredReferrer callback is started after 9161");
                            // The tracking link goes through the same setter as a deep link, but
                            // no activity is opened.
                            DeepLink.setDeeplinkUrl(targetData.getString("trackingLink"));
                            applicationStateManager.setState(AppActiveState.INSTALL);
                            return;
                        }
                        else
                        {
                            applicationStateManager.setState(AppActiveState.INSTALL);
                        }
                    }
                    else {
                        applicationStateManager.setState(AppActiveState.INSTALL);
                    }
                } catch (JSONException e) {
                    Logger.e("Failed to parse JSON.", e);
                } catch (ActivityNotFoundException e) {
                    Logger.e("There is no Deeplink URL Path on Your Application. please setting the Path.", e);
                } catch (Exception e) {
                    Logger.w("exception : " + e);
                }
            }
        });
    }


    private void getTrackingLinkInfo(final ABRequest.Callback callback){

        // The request is built only once DeviceInfo reaches FETCHED, so serialize reads device
        // data after fetching rather than at the time of this call.
        DeviceInfo.getInstance().once(DeviceInfo.State.FETCHED, new ObserverListWithState.Callback() {
            @Override
            public void call() {
                ABRequest req = makeEventRequestWithTime();
                req.callAsync(callback);
            }
        });
    }


    private HashMap trackingLinkParser(String link)
    {
        String trackingLinkKeyValue;
        HashMap<String,String> trackingLinkUrlHash = new HashMap<String, String>();
        try
        {
        if (link.contains("?"))
        {
            trackingLinkKeyValue = link.substring(link.indexOf('?')+1);
            if (trackingLinkKeyValue.contains("&"))
            {
                String[] keyvalueArray = trackingLinkKeyValue.split("&");
                if(keyvalueArray.length > 0)
                {
                    for ( String keyValueStr : keyvalueArray)
                    {
                        String keyAndValue[] = keyValueStr.split("=");
                        trackingLinkUrlHash.put(keyAndValue[0],keyAndValue[1]);
                    }
                }
                else
                {
                    throw new Exception("There ins no key,even There is '&' query : "+trackingLinkKeyValue);
                }
            }
            else if (trackingLinkKeyValue.contains("="))
            {
                String[] keyAndValue = trackingLinkKeyValue.split("=");
                trackingLinkUrlHash.put(keyAndValue[0],keyAndValue[1]);
            }
            else
            {
                throw new Exception("There is no key, even There is '?' query : "+trackingLinkKeyValue);
            }

        }
        else
        {
            throw new Exception("There is no '?' key Param after Url : "+link);
        }
        }catch (Exception e)
        {
            Logger.e("DeferrerdLink is not matched with Format.",e);
        }

        return trackingLinkUrlHash;
    }

    private ABRequest makeEventRequestWithTime() {
        // eventTimestamp is taken when the request is built, after FETCHED. ABRequest adds
        // requestTimestamp later, when the serial queue sends it, so the two can differ by the
        // queue wait.
        Param deviceInfoParam = deviceInfo.serialize();

        String url = Constants.getHost() + "/api/v3/apps/" + JalvaTo.appId + "/events/mobile-app/deferred-deeplink";
        Param metaData = new Param()
                .put("eventTimestamp", System.currentTimeMillis())
                .put("sdkVersion", "M_A_v1.8.1")
                .put("app", getApplicationData())
                .put("device",deviceInfoParam);

        Logger.d("WifiProvider state Change TO empty On makeRequest");

        ABRequest req = new ABRequest("POST", url);
        try {
            req.body = metaData.toJson();
        } catch (Exception e) {
            Logger.w("Json Parser Exception on DeferredDeeplinkManager",e);
        }
        return req;
    }

    /**
     * The same version, versionCode and packageName block that CrashReporter sends under app.
     */
    private Param getApplicationData()
    {
        return new Param()
                .put("version", deviceInfo.appVersion)
                .put("versionCode", deviceInfo.appVersionCode)
                .put("packageName", deviceInfo.packageName);
    }
}
