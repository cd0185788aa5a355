package io.jalvato.statistics.page;

import android.app.Activity;

import io.jalvato.internal.JsonConvertible;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One activity class's page: its name (the class's simple name unless set), custom data, and
 * whether its lifecycle counts for the session.
 */
class PageInfo implements JsonConvertible {
    WeakReference<Activity> activity = new WeakReference<>(null);
    String name;
    Map<String, Object> customInfo = new HashMap<>();
    boolean isTrackable = true;

    PageInfo() {
    }

    PageInfo(Activity activity) {
        this.activity = new WeakReference<>(activity);
        this.name = activity.getClass().getSimpleName();
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.putOpt("name", name);
            json.put("customInfo", new JSONObject(customInfo));
        } catch (JSONException ignored) {
        }
        return json;
    }
}
