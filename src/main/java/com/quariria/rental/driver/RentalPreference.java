package com.quariria.rental.driver;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings kept in SharedPreferences. Setters return the preference so calls can be
 * chained.
 */
public class RentalPreference {

    private static final String PREFERENCE_NAME = "RentalPreference";

    private static final String KEY_FCM_TOKEN = "fcmToken";
    private static final String KEY_DEV_SERVER = "devServer";
    private static final String KEY_PLAYER_TYPE = "playerType";
    private static final String KEY_PLAYER_UUID = "playerUUID";
    private static final String KEY_LAST_CONNECTED_URL = "lastConnectedURL";
    private static final String KEY_LAST_CONNECTED_MILLIS = "lastConnectedMillis";
    private static final String KEY_COMPETITION_APP = "competitionApp";

    private final SharedPreferences preferences;

    private RentalPreference(Context context) {
        this.preferences = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The platform keeps one SharedPreferences per name, so every instance reads and writes the
     * same values.
     */
    public static RentalPreference getInstance(Context context) {
        return new RentalPreference(context.getApplicationContext());
    }

    public String getFcmToken() {
        return preferences.getString(KEY_FCM_TOKEN, "");
    }

    public RentalPreference setFcmToken(String token) {
        preferences.edit().putString(KEY_FCM_TOKEN, token).apply();
        return this;
    }

    public boolean getDevServer() {
        return preferences.getBoolean(KEY_DEV_SERVER, false);
    }

    public RentalPreference setDevServer(boolean isDev) {
        preferences.edit().putBoolean(KEY_DEV_SERVER, isDev).apply();
        return this;
    }

    /**
     * null when no player type is kept.
     */
    public String getPlayerType() {
        return preferences.getString(KEY_PLAYER_TYPE, null);
    }

    /**
     * A null value removes the kept player type.
     */
    public RentalPreference setPlayerType(String playerType) {
        preferences.edit().putString(KEY_PLAYER_TYPE, playerType).apply();
        return this;
    }

    /**
     * null when no player UUID is kept.
     */
    public String getPlayerUUID() {
        return preferences.getString(KEY_PLAYER_UUID, null);
    }

    /**
     * A null value removes the kept player UUID.
     */
    public RentalPreference setPlayerUUID(String playerUUID) {
        preferences.edit().putString(KEY_PLAYER_UUID, playerUUID).apply();
        return this;
    }

    /**
     * "" when no page has finished loading yet.
     */
    public String getLastConnectedURL() {
        return preferences.getString(KEY_LAST_CONNECTED_URL, "");
    }

    public RentalPreference setLastConnectedURL(String url) {
        preferences.edit().putString(KEY_LAST_CONNECTED_URL, url).apply();
        return this;
    }

    public long getLastConnectedMillis() {
        return preferences.getLong(KEY_LAST_CONNECTED_MILLIS, 0);
    }

    public RentalPreference setLastConnectedMillis(long millis) {
        preferences.edit().putLong(KEY_LAST_CONNECTED_MILLIS, millis).apply();
        return this;
    }

    public boolean hasCompetitionApp() {
        return preferences.getBoolean(KEY_COMPETITION_APP, false);
    }

    public RentalPreference setCompetitionApp(boolean hasCompetitionApp) {
        preferences.edit().putBoolean(KEY_COMPETITION_APP, hasCompetitionApp).apply();
        return this;
    }

    /**
     * A partner (driver) is logged in once both the player UUID and the player type are kept.
     */
    public boolean hasPartnerAccount() {
        return getPlayerUUID() != null && getPlayerType() != null;
    }
}
