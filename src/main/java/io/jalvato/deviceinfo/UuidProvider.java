/*
 * Chooses a device identifier by priority and keeps it in private SharedPreferences. The
 * constructor loads the saved uuid, priority and any saved advertising id. update then tries, in
 * order, the Play Services SDK by reflection, a direct Binder call to the advertising-id service,
 * a telephony-derived UUID and finally a random UUID, and stops at the first advertising id found.
 * updateIfNeeded writes only when the new priority is not below the saved one, so a saved
 * advertising id (priority 3) is never replaced by a telephony or random id (priority 1).
 */
package io.jalvato.deviceinfo;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import io.jalvato.internal.log.Logger;

import java.lang.reflect.Method;
import java.util.UUID;

public class UuidProvider {
    /**
     * An advertising id outranks both fallbacks, and telephony and random share priority 1, so
     * either fallback can overwrite the other.
     */
    private static int PRIORITY_GAID_FROM_GMS = 3;
    private static int PRIORITY_UUID_TELEPHONY = 1;
    private static int PRIORITY_UUID_RANDOM = 1;

    private static final String PREF_UNIQUE_ID = "PREF_UNIQUE_ID";
    private static final String KEY_UUID = "uuid";
    private static final String KEY_GAID = "gaid";
    private static final String KEY_LAT = "isLAT";
    private static final String KEY_PRIORITY = "priority";

    public String uuid;
    public AdvertisingIdInfo adIdInfo;
    int savedPriority;

    public UuidProvider(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(
                PREF_UNIQUE_ID, Context.MODE_PRIVATE);

        uuid = preferences.getString(KEY_UUID, null);
        // Defaults to the lowest priority when nothing was saved, so the first update from any
        // source is written.
        savedPriority = preferences.getInt(KEY_PRIORITY, PRIORITY_UUID_RANDOM);

        // save stores a null id with putString, which removes the key, so this is true only after
        // a non-null advertising id was saved.
        if (preferences.contains(KEY_GAID)) {
             final String gaid = preferences.getString(KEY_GAID, null);
             final boolean lat = preferences.getBoolean(KEY_LAT, false);
             adIdInfo = new AdvertisingIdInfo(gaid, lat);
        }
        Logger.d("UUID Loaded : uuid=%s, gaid=%s",
                uuid,
                adIdInfo != null ? adIdInfo.id : "null");
    }

    public void update(Context context) {
        // Each source that yields an id returns right after its update; the later sources run only
        // when the earlier ones return null.
        AdvertisingIdInfo info = fetchAdIdUsingPlayServicesSDK(context);

        if (info != null) {
            updateIfNeeded(
                    context,
                    PRIORITY_GAID_FROM_GMS,
                    info);
            return;
        }

        Logger.i("Try to fetch GAID from Play Services directly..");

        info = fetchAdIdDirectly(context);
        if (info != null) {
            updateIfNeeded(
                    context,
                    PRIORITY_GAID_FROM_GMS,
                    info);
            return;
        }

        int priority;
        String uuid;

        try {
            Logger.i("Trying Telephony UUID instead...");

            // Any exception from building the telephony id, for example a missing phone
            // permission, falls through to the random id.
            uuid = generateTelephonyUuid(context);
            priority = PRIORITY_UUID_TELEPHONY;
        } catch (Exception ignored) {
            Logger.i("Trying Random UUID instead...");

            priority = PRIORITY_UUID_RANDOM;
            // Reusing the loaded uuid keeps a random id stable across launches instead of creating
            // a new one each time.
            uuid = this.uuid != null ? this.uuid : generateRandomUuid();
        }

        updateIfNeeded(context, priority, uuid);
    }

    void updateIfNeeded(Context context, int priority, AdvertisingIdInfo adIdInfo) {
        // Only a strictly higher saved priority blocks. Equal priority overwrites, so a telephony id
        // replaces an earlier random one; the random fallback keeps the id already saved.
        if (savedPriority > priority) {
            return;
        }

        // uuid takes the advertising id value, so getUUID in DeviceInfo reports the advertising id
        // whenever one was stored.
        this.uuid = adIdInfo.getId();
        this.adIdInfo = adIdInfo;
        savedPriority = priority;

        Logger.i("Updating GAID.");

        save(context);
    }

    void updateIfNeeded(Context context, int priority, String uuid) {
        if (savedPriority > priority) {
            return;
        }

        this.uuid = uuid;
        savedPriority = priority;

        Logger.i("Updating UUID.");

        save(context);
    }

    /**
     * apply writes in the background; the in-memory fields are already updated by the caller.
     */
    private void save(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(
                PREF_UNIQUE_ID, Context.MODE_PRIVATE);

        preferences.edit()
                .putString(KEY_UUID, uuid)
                .putString(KEY_GAID, adIdInfo != null ? adIdInfo.id : null)
                .putBoolean(KEY_LAT, adIdInfo != null ? adIdInfo.isLAT : false)
                .putInt(KEY_PRIORITY, savedPriority)
                .apply();
    }

    /**
     * Any exception thrown inside the SDK arrives wrapped as InvocationTargetException and lands
     * in the Throwable branch. The method returns null in that case, so update moves on to the
     * direct Binder path.
     */
    private AdvertisingIdInfo fetchAdIdUsingPlayServicesSDK(Context context) {
        try {
            Class<?> cls = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
            Method getAdvertisingIdInfoMethod = cls.getMethod("getAdvertisingIdInfo", Context.class);
            Object adIdInfo = getAdvertisingIdInfoMethod.invoke(null, context);

            Method isLimitedTrackingEnabledMethod = adIdInfo.getClass().getMethod("isLimitAdTrackingEnabled");
            Method getIdMethod = adIdInfo.getClass().getMethod("getId");

            // A null id makes toString throw NullPointerException, which the first catch handles
            // like a missing SDK, returning null.
            String gaid = getIdMethod.invoke(adIdInfo).toString();
            boolean isLATEnabled = (boolean)isLimitedTrackingEnabledMethod.invoke(adIdInfo);
            return new AdvertisingIdInfo(gaid, isLATEnabled);
        } catch (NoClassDefFoundError | NoSuchMethodError | ClassNotFoundException | NullPointerException e) {
            Logger.w("Google Play Services SDK not found. We recommend to add Google Play Service to your project.");
        } catch (Throwable e) {
            Logger.e("Error occurred while fetching GAID using GMS.", e);
        }

        return null;
    }

    private AdvertisingIdInfo fetchAdIdDirectly(Context context) {
        try {
            // The direct path is tried only when the Play Store package is installed.
            context.getPackageManager().getPackageInfo("com.android.vending", 0);
        } catch (PackageManager.NameNotFoundException ignored) {
            Logger.w("Google Play is not installed.");
            return null;
        }

        AdvertisingIdServiceConnection connection = new AdvertisingIdServiceConnection();
        Intent intent = new Intent("com.google.android.gms.ads.identifier.service.START");
        intent.setPackage("com.google.android.gms");

        // When binding fails there is nothing to unbind, so the method returns at once.
        if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            Logger.e("Failed to connect to Google Play Services.");
            return null;
        }

        try {
            IBinder binder = connection.waitForServiceConnected();

            AdvertisingIdServiceProxy proxy = new AdvertisingIdServiceProxy(binder);
            String gaid = proxy.getId();
            // true is sent as the call's argument, and the reply is taken as the limit-ad-tracking
            // flag.
            boolean limitedAdTrackingEnabled = proxy.isLATEnabled(true);

            return new AdvertisingIdInfo(gaid, limitedAdTrackingEnabled);
        } catch (Throwable e) {
            Logger.e("Error occurred while fetching GAID", e);
        } finally {
            // The finally block runs after both success and failure, so a successful bind is
            // always released.
            context.unbindService(connection);
        }

        return null;
    }

    /**
     * The UUID's high 64 bits are the android id hash, and its low 64 bits combine the device id
     * hash shifted left 32 with the SIM serial hash. String.valueOf turns a null into the text
     * "null", so missing values still hash to the same fixed number.
     */
    private String generateTelephonyUuid(Context context) throws Exception {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        final String tmDevice = tm.getDeviceId();

        final String tmSerial = tm.getSimSerialNumber();

        final String androidId = String.valueOf(
                Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));

        long androidIdHash = String.valueOf(androidId).hashCode();
        long deviceIdHash = String.valueOf(tmDevice).hashCode();
        long simSerialHash = String.valueOf(tmSerial).hashCode();

        UUID deviceUuid = new UUID(androidIdHash, (deviceIdHash << 32) | simSerialHash);
        return deviceUuid.toString();
    }

    private String generateRandomUuid() {
        // Type 4 random UUID; used only when no uuid was saved and the telephony id failed.
        return UUID.randomUUID().toString();
    }
}
