/*
 * Collects device, app, locale, screen, id and connectivity data into public fields in fetch, then
 * serialize builds a nested Param from those fields plus values read live on each call
 * (orientation, IP, network, location). fetch is the only place that sets the context field, so
 * getOrientation, getNetworkInfo and serialize need fetch to have run first. After fetch finishes
 * its work it posts the change from NONE to FETCHED to the main looper, so observers of the state
 * list are notified on the main thread. getUUID, getGAID and getLimitedAdTracking delegate to the
 * UuidProvider that fetch creates and return null or false before that.
 */
package io.jalvato.deviceinfo;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import io.jalvato.JalvaTo;
import io.jalvato.internal.ObserverListWithState;
import io.jalvato.internal.Param;
import io.jalvato.internal.log.Logger;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class DeviceInfo extends ObserverListWithState<DeviceInfo.State> {
    /**
     * Content URI of another app's attribution-id provider, queried once per fetch for the single
     * column named below.
     */
    private static final Uri ATTRIBUTION_ID_CONTENT_URI = Uri.parse("content://com.facebook.katana.provider.AttributionIdProvider");
    public static final String ATTRIBUTION_ID_COLUMN_NAME = "aid";

    private UuidProvider uuidProvider;

    /**
     * Created lazily by getInstance on first use; the constructor is public, so other instances
     * can also exist.
     */
    private static DeviceInfo instance;
    /**
     * Holds the application context rather than the one passed in, so this long-lived object does
     * not keep an Activity alive.
     */
    private Context context;

    public enum State {
        NONE,
        FETCHED,
    }

    public String locale;
    public String timezone;
    public boolean isWifiTrackable;
    public int screenWidth;
    public int screenHeight;
    public int screenDensity;
    public String appVersion;
    public String appVersionCode;
    public String packageName;
    public String deviceType;
    /**
     * Stays null when no provider row is found, and becomes the empty string when the row exists
     * but its value is null.
     */
    String  facebookAttributionId;
    public boolean systemAutoTime;

    public DeviceInfo(){
        setState(State.NONE);

    }

    public static DeviceInfo getInstance(){
        if(instance != null)
            return instance;
        instance = new DeviceInfo();
        return instance;
    }

    public void fetch(Context context){
        this.context = context.getApplicationContext();
        fetchFacebookAttributionId(context);
        fetchAutoTimeConfig(context);

        fetchScreenSize(context);

        // Each fetch creates a new provider, which loads the saved ids from preferences before
        // update may replace them.
        uuidProvider = new UuidProvider(context);
        uuidProvider.update(context);
        // Language and country joined with a dash, such as "en-US"; an empty country gives "en-".
        locale = Locale.getDefault().getLanguage() + "-" + Locale.getDefault().getCountry();
        timezone = TimeZone.getDefault().getID();
        // True only when a Wi-Fi scan is possible and Wi-Fi info collection is enabled in the SDK
        // configuration.
        isWifiTrackable = WifiListProvider.getInstance(context).isWifiScannable() && JalvaTo.getWifiInfoEnable();

        try {
            PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);

            appVersion =  pinfo.versionName;
            appVersionCode = String.valueOf(pinfo.versionCode);
            packageName = pinfo.packageName;
        } catch (Exception e) {
            appVersion = "(N/A)";
            appVersionCode = "(N/A)";
            packageName = context.getPackageName();
        }

        try {
            // The state change is posted rather than set directly so observers run on the main
            // thread. When fetch itself runs on the main thread, FETCHED arrives only after the
            // current message finishes.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    setState(State.FETCHED);
                }
            });
        } catch (Exception e) {
            Logger.w("exception : " + e);
        }
    }

    void fetchFacebookAttributionId(Context context) {
        String columns[] = {ATTRIBUTION_ID_COLUMN_NAME};
        // try-with-resources closes the cursor. A null cursor or an empty result leaves the field
        // unchanged, and any Throwable is logged instead of stopping fetch.
        try (Cursor cursor = context.getContentResolver().query(ATTRIBUTION_ID_CONTENT_URI, columns, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                facebookAttributionId = cursor.getString(cursor.getColumnIndex(ATTRIBUTION_ID_COLUMN_NAME));
                if (facebookAttributionId == null) {
                    facebookAttributionId = "";
                }
            }
        } catch (Throwable e) {
            Logger.w("Unable to retrieve Facebook Attribution ID.");
        }
    }

    void fetchScreenSize(Context context){
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);

        // Density in dots per inch, reported in the screen section of serialize.
        screenDensity = metrics.densityDpi;

        Point size = new Point();
        // getRealSize gives the full panel size including system bars, so width and height here
        // can exceed the metrics from getMetrics.
        display.getRealSize(size);
        screenWidth = size.x;
        screenHeight = size.y;
        // The physical size comes from the real pixel size divided by the x and y dpi in the
        // metrics; see getDeviceType.
        deviceType = getDeviceType(metrics, screenWidth, screenHeight);
    }

    private void fetchAutoTimeConfig(Context context) {
        try {
            // AUTO_TIME reads 1 when automatic time is on; a missing setting is treated as off.
            systemAutoTime = (Settings.System.getInt(context.getContentResolver(), Settings.System.AUTO_TIME) == 1);
        } catch (Settings.SettingNotFoundException e) {
            systemAutoTime = false;
        }
    }

    /**
     * Network, location, orientation and IP are queried again on every call, while the other
     * values are read from the fields fetch set. The location section appears only when location
     * collection is enabled. deviceType stays null until fetchScreenSize runs, which is why it
     * goes through maybePut.
     */
    public Param serialize(){
        Param ret = new Param()
                .put("deviceModel", Build.MODEL)
                .put("manufacturer", Build.MANUFACTURER)
                .put("osName", "Android")
                .put("osVersion", Build.VERSION.RELEASE)
                .put("locale", locale)
                .put("timezone", timezone)
                .put("orientation", getOrientation())
                .put("deviceIP", getIPAddress())
                .put("deviceUUID", getUUID())
                .put("gaid", getGAID())
                .put("limitAdTracking", getLimitedAdTracking())
                .put("facebookAttributionID", facebookAttributionId)
                .put("systemAutoTime", systemAutoTime);

        Param screenSize = new Param()
                .put("width", screenWidth)
                .put("height", screenHeight)
                .put("density", screenDensity);

        ret.put("screen", screenSize);

        ret.put("network", getNetworkInfo());

        if(JalvaTo.isLocationCollectionEnabled()){
            ret.put("location", getLocationInfo());
        }

        ret.maybePut("deviceType", deviceType);
        return ret;
    }

    /**
     * Holds the GAID when one was found, because UuidProvider copies the advertising id into uuid
     * in that case.
     */
    public String getUUID() {
        if (uuidProvider == null) {
            return null;
        }
        return uuidProvider.uuid;
    }

    /**
     * Null both before fetch and when no advertising id was ever obtained or saved.
     */
    public String getGAID() {
        if (uuidProvider == null) {
            return null;
        }
        if (uuidProvider.adIdInfo != null) {
            return uuidProvider.adIdInfo.id;
        }
        return null;
    }

    public boolean getLimitedAdTracking() {
        if (uuidProvider == null) {
            return false;
        }
        // Defaults to false when there is no advertising id info, so "not limited" is reported
        // when the answer is unknown.
        return uuidProvider.adIdInfo != null && uuidProvider.adIdInfo.isLAT;
    }

    /**
     * Uses the current resource display metrics, so a square screen or equal sides counts as
     * portrait; for example 2340x1080 gives landscape and 1080x2340 gives portrait.
     */
    private String getOrientation() {
        if (context.getResources() != null) {
            DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
            if (displayMetrics.widthPixels > displayMetrics.heightPixels) {
                return "landscape";
            }
        }

        return "portrait";
    }

    public String getIPAddress() {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
                for (InetAddress addr : addrs) {
                    if (!addr.isLoopbackAddress()) {
                        String sAddr = addr.getHostAddress();
                        boolean isIPv4 = sAddr.indexOf(':') < 0;
                        if (isIPv4) {
                            return sAddr;
                        }
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return "";
    }

    /**
     * Returns an empty Param when the connectivity service cannot be obtained. If a later step
     * throws, the flags computed so far are kept and carrier stays null.
     */
    public Param getNetworkInfo() {
        ConnectivityManager cm;
        boolean isDataNetworkConnected = false;
        boolean isWifiConnected = false;
        boolean isBluetoothConnected = false;

        try {
            cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        } catch (Exception e) {
            return new Param();
        }

        String carrier = null;

        try {
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            // The active network sets exactly one flag. Any type other than Wi-Fi or Bluetooth,
            // such as Ethernet, is reported as cellular.
            if (activeNetwork != null) {
                if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                    isWifiConnected = true;
                } else if (activeNetwork.getType() == ConnectivityManager.TYPE_BLUETOOTH) {
                    isBluetoothConnected = true;
                } else {
                    isDataNetworkConnected = true;
                }
            }

            // Without an active Bluetooth network, the flag also becomes true when the default
            // adapter is merely enabled, provided the BLUETOOTH permission is held.
            if (!isBluetoothConnected && hasPermission(Manifest.permission.BLUETOOTH)) {
                BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
                if (bluetooth != null) {
                    isBluetoothConnected = bluetooth.isEnabled();
                }
            }

            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // The operator name comes from the telephony service and may be empty on devices
            // without a SIM.
            carrier = telephonyManager.getNetworkOperatorName();
        } catch (Exception e) {
            Logger.e("Failed to fetch network info", e);
        }

        return new Param()
                .put("wifi", isWifiConnected)
                .put("bluetooth", isBluetoothConnected)
                .put("cellular", isDataNetworkConnected)
                .put("carrier", carrier);
    }

    /**
     * Fine or coarse permission is enough. Each early exit returns an empty Param, so serialize
     * still writes a location key.
     */
    private Param getLocationInfo() {
        if ((context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) &&
                (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
            return new Param();
        }

        LocationManager locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            return new Param();
        }

        // Only cached last-known fixes are read, with no new location request, so both can be null
        // even with permission granted.
        Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        Location network = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

        if (location == null && network == null) {
            return new Param();
        }

        // Choose better one
        if (location == null || (location != null && network != null && !(location.getAccuracy() < network.getAccuracy()))) {
            location = network;
        }

        return new Param()
                .put("latitude", location.getLatitude())
                .put("longitude", location.getLongitude())
                .put("altitude", location.getAltitude())
                .put("speed", location.getSpeed());
    }

    private boolean hasPermission(String permission) {
        // && binds tighter than ||, so this is (API 23 or later and checkSelfPermission granted)
        // or the PackageManager check granted. The second check covers older releases, where
        // checkSelfPermission does not exist.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED || context.getPackageManager().checkPermission(permission, context.getPackageName()) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Diagonal inches are sqrt((w/xdpi)^2 + (h/ydpi)^2). For example, 1080x2340 at 400 dpi gives
     * sqrt(2.7^2 + 5.85^2), about 6.44, which is "mobile". Above 7 is "tablet", and a diagonal of
     * exactly 7 is still "mobile".
     */
    private String getDeviceType(DisplayMetrics metrics, int widthPixels, int heightPixels){
        double x = Math.pow((double) widthPixels/metrics.xdpi,2);
        double y = Math.pow((double) heightPixels/metrics.ydpi,2);
        double screenInches = Math.sqrt(x+y);
        if (screenInches > 7)
            return "tablet";
        if (screenInches > 2)
            return "mobile";
        return "wearable";
    }
}
