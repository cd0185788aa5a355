package io.jalvato.statistics;

import android.net.Uri;

import io.jalvato.Constants;
import io.jalvato.internal.Param;
import io.jalvato.internal.networking.ABRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One event's POST, as the tracker builds it and the event queue keeps it (also on disk).
 */
public class EventRequest extends ABRequest {
    public int eventCategory;
    /**
     * The wait before the last retry, in ms; 0 until the first failure.
     */
    public long retryDelay = 0;

    public EventRequest(int eventCategory, Param body, String url) {
        super("POST", url);
        this.eventCategory = eventCategory;
        this.body = body.toJson();
    }

    private EventRequest(int eventCategory, JSONObject body, String url, long retryDelay) {
        super("POST", url);
        this.eventCategory = eventCategory;
        this.body = body;
        this.retryDelay = retryDelay;
    }

    public JSONObject toJson() throws JSONException {
        return new JSONObject()
                .put("eventCategory", eventCategory)
                .put("url", url)
                .put("body", body)
                .put("retryDelay", retryDelay);
    }

    public static EventRequest fromJson(String json) throws JSONException {
        JSONObject object = new JSONObject(json);
        return new EventRequest(object.getInt("eventCategory"), object.getJSONObject("body"),
                object.getString("url"), object.optLong("retryDelay", 0));
    }

    /**
     * The same body, posted to the same path on the secondary server.
     */
    public ABRequest makeSecondaryServerRequest() {
        Uri uri = Uri.parse(url);
        String path = uri.getEncodedPath() == null ? "" : uri.getEncodedPath();
        String query = uri.getEncodedQuery() == null ? "" : "?" + uri.getEncodedQuery();
        ABRequest request = new ABRequest("POST", Constants.getSecondaryHost() + path + query);
        request.body = body;
        return request;
    }
}
