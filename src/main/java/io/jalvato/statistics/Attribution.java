/*
 * Keeps seven attribution values keyed by channel, campaign, ad_group, ad_creative, content,
 * medium and term, persisted in Config under the "attr:" prefix. load fills the map from Config.
 * updateFromServer asks the server for the attributed touchpoint; if the link carries new values,
 * it saves them and hands this object to IntegrationManager. get exposes single values and rejects
 * any key outside the seven.
 */
package io.jalvato.statistics;

import android.content.Context;
import android.net.Uri;

import io.jalvato.JalvaTo;
import io.jalvato.Config;
import io.jalvato.Constants;
import io.jalvato.deviceinfo.DeviceInfo;
import io.jalvato.integration.IntegrationManager;
import io.jalvato.internal.log.Logger;
import io.jalvato.internal.networking.ABRequest;
import io.jalvato.internal.networking.ABResponse;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Attribution values are read from the query parameters of the attributed simple link.
 */
public class Attribution {

    private static final String NAMESPACE = "attr:";

    private static final List<String> ATTR_KEYS = Arrays.asList("channel", "campaign", "ad_group", "ad_creative", "content", "medium", "term");

    Map<String, String> attrData = new HashMap<>();

    public void load() {
        Config config = Config.getInstance();

        for (String key : ATTR_KEYS) {
            // Keys never saved load as null, so get returns null for them.
            attrData.put(key, config.getString(NAMESPACE + key, null));
        }
    }

    public void updateFromServer(final Context context) {
        String url = Constants.getHost() + "/api/v2/apps/" + JalvaTo.appId + "/events/mobile-app/9163/attribution-result?device_uuid=" + DeviceInfo.getInstance().getUUID();
        ABRequest req = new ABRequest("GET", url);
        req.callAsync(new ABRequest.Callback() {
            @Override
            public void done(ABRequest req, ABResponse res) {
                try {
                    // This runs on the main thread. A body that does not parse, or one without
                    // resource.attributedTouchpoint, throws here and is reported through
                    // Logger.wtf.
                    JSONObject responseBody = new JSONObject(res.body);
                    JSONObject resource = responseBody.getJSONObject("resource").getJSONObject("attributedTouchpoint");
                    if (resource.has("simplelink")) {
                        Uri simpleUrl = Uri.parse(resource.getString("simplelink"));
                        saveOnlyChanged(simpleUrl, context);
                    }
                } catch (Throwable th) {
                    Logger.wtf("Failed to update attribution data.", th);
                }
            }
        });
    }

    private void saveOnlyChanged(Uri attributionUri, Context context) {
        boolean changed = false;
        for (String key : ATTR_KEYS) {
            String originVal = attrData.get(key);
            String newVal = attributionUri.getQueryParameter(key);
            // A parameter absent from the link keeps its stored value. For example, stored channel
            // "ads" with link "?channel=ads&campaign=x" changes only campaign, which still
            // triggers one save and one sendAttribution.
            if (newVal == null || newVal.equals(originVal)) {
                continue;
            }
            attrData.put(key, newVal);
            changed = true;
        }

        if (changed) {
            save();
            IntegrationManager.sendAttribution(this, context);
        }
    }

    private void save() {
        Config config = Config.getInstance();

        for (String key : ATTR_KEYS) {
            // All seven keys are written, including ones that are still null.
            config.put(NAMESPACE + key, attrData.get(key));
        }

        config.save();
        Logger.v("Updated attribution info");
    }


    public String get(String key) {
        if (!ATTR_KEYS.contains(key)) {
            throw new IllegalArgumentException("Unknown key : " + key);
        }

        return attrData.get(key);
    }
}
