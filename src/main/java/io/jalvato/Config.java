package io.jalvato;

import android.content.Context;
import android.content.SharedPreferences;

import io.jalvato.internal.log.Logger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Process-wide settings and user data, kept in the "jalvato_preferences" preferences. Values put
 * before init are held in memory and written once init hands over the context; they win over the
 * stored ones, being newer. Every put is written at once.
 */
public class Config {
    private static final String PREFERENCES_NAME = "jalvato_preferences";
    private static final String KEY_INSTALLED = "installed";
    private static final String KEY_SESSION_ID = "sessionID";
    private static final String KEY_BACKGROUND_TIMESTAMP = "backgroundTimestamp";
    private static final String KEY_LAST_APP_INFO_UPDATE_DATE = "lastAppInfoUpdateDate";
    private static final String KEY_HASHED_USER_INFO = "isUserInfoHashed";

    private static Config instance;

    private final Map<String, String> values = new HashMap<>();
    private Context context;
    private SharedPreferences prefs;

    public static synchronized Config getInstance() {
        if (instance == null) {
            instance = new Config();
        }
        return instance;
    }

    /**
     * Called by init with the application context.
     */
    public synchronized void load(Context context) {
        this.context = context.getApplicationContext();
        this.prefs = this.context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            if (!values.containsKey(entry.getKey()) && entry.getValue() != null) {
                values.put(entry.getKey(), String.valueOf(entry.getValue()));
            }
        }
        save();
    }

    /**
     * Keeps the value as text; null removes the key.
     */
    public synchronized void put(String key, Object value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, String.valueOf(value));
        }
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (value == null) {
                editor.remove(key);
            } else {
                editor.putString(key, String.valueOf(value));
            }
            editor.apply();
        }
    }

    public synchronized String getString(String key, String defaultValue) {
        String value = values.get(key);
        return value == null ? defaultValue : value;
    }

    /**
     * Keeps a map as JSON text.
     */
    public void putObject(String key, Map<String, ?> map) {
        put(key, map == null ? null : new JSONObject(map).toString());
    }

    /**
     * Reads a map kept by putObject as a HashMap. A missing key, or text that is not a JSON object
     * (such as the "null" expireUser writes), gives the default.
     */
    public Object getObject(String key, Object defaultValue) {
        String text = getString(key, null);
        if (text == null) {
            return defaultValue;
        }
        try {
            JSONObject json = new JSONObject(text);
            HashMap<String, Object> map = new HashMap<>();
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String name = keys.next();
                Object value = json.get(name);
                map.put(name, value == JSONObject.NULL ? null : value);
            }
            return map;
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * Writes every value now, synchronously.
     */
    public synchronized void save() {
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        for (Map.Entry<String, String> entry : values.entrySet()) {
            editor.putString(entry.getKey(), entry.getValue());
        }
        if (!editor.commit()) {
            Logger.w("Failed to save the configuration.");
        }
    }

    /**
     * True until the install event has been handed to the tracker.
     */
    public boolean isFirstTime() {
        return !Boolean.parseBoolean(getString(KEY_INSTALLED, "false"));
    }

    public void setInstalled() {
        put(KEY_INSTALLED, true);
    }

    /**
     * Starts a new session under a new id.
     */
    public void setSessionID() {
        put(KEY_SESSION_ID, UUID.randomUUID().toString());
    }

    public String getSessionId() {
        return getString(KEY_SESSION_ID, null);
    }

    public void setBackgroundTimestamp(long timestamp) {
        put(KEY_BACKGROUND_TIMESTAMP, timestamp);
    }

    /**
     * Milliseconds; 0 when the app has never gone to the background.
     */
    public long getBackgroundTimestamp() {
        return getLong(KEY_BACKGROUND_TIMESTAMP);
    }

    public void updateLastAppInfoUpdateDate() {
        put(KEY_LAST_APP_INFO_UPDATE_DATE, System.currentTimeMillis());
    }

    /**
     * Milliseconds; 0 when app info was never sent.
     */
    public long getLastAppInfoUpdateDate() {
        return getLong(KEY_LAST_APP_INFO_UPDATE_DATE);
    }

    public void setHashedUserInfo(Boolean isHashed) {
        put(KEY_HASHED_USER_INFO, isHashed);
    }

    /**
     * True unless set otherwise.
     */
    public Boolean getHashedUserInfo() {
        return Boolean.valueOf(getString(KEY_HASHED_USER_INFO, "true"));
    }

    /**
     * The app's deep-link scheme (the co_ab180_jalvato_deeplink_scheme string).
     */
    public String getScheme() {
        return context == null ? null : context.getString(R.string.co_ab180_jalvato_deeplink_scheme);
    }

    /**
     * The app's deep-link host (the co_ab180_jalvato_deeplink_host string).
     */
    public String getHost() {
        return context == null ? null : context.getString(R.string.co_ab180_jalvato_deeplink_host);
    }

    private long getLong(String key) {
        try {
            return Long.parseLong(getString(key, "0"));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
