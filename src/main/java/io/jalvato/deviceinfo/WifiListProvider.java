/*
 * Keeps one process-wide reader, built on the application context, that checks whether Wi-Fi scan
 * results can be read and copies the system's cached scan results into Tracker.wifiFuture.
 * isWifiScannable is the gate for callers; fetchWifiList checks no permissions itself and relies
 * on its catch to turn a refused or failing read into an empty list. Each fetch builds a fresh
 * list before passing it on.
 */
package io.jalvato.deviceinfo;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import io.jalvato.internal.Param;
import io.jalvato.internal.log.Logger;
import io.jalvato.statistics.Tracker;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the Wi-Fi networks the last scan saw.
 */
public class WifiListProvider {
    private static WifiListProvider instance;

    private final Context context;
    private final WifiManager wifiManager;

    public static synchronized WifiListProvider getInstance(Context context) {
        if (instance == null) {
            // Storing the application context rather than the caller's keeps a passed-in activity
            // from being held by the static instance.
            instance = new WifiListProvider(context.getApplicationContext());
        }
        return instance;
    }

    private WifiListProvider(Context context) {
        this.context = context;
        // Null when the device offers no Wi-Fi service, and isWifiScannable then reports false.
        this.wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * Scan results are readable with the Wi-Fi state permission and a location permission.
     */
    public boolean isWifiScannable() {
        return wifiManager != null
                && isGranted(Manifest.permission.ACCESS_WIFI_STATE)
                && (isGranted(Manifest.permission.ACCESS_FINE_LOCATION) || isGranted(Manifest.permission.ACCESS_COARSE_LOCATION));
    }

    /**
     * Fills Tracker.wifiFuture with one entry per network: ssid, bssid, rssi and frequency. On
     * failure the list is empty.
     */
    public void fetchWifiList() {
        List<Param> wifiList = new ArrayList<>();
        try {
            // A null wifiManager throws here and is caught below, leaving the list empty.
            List<ScanResult> results = wifiManager.getScanResults();
            if (results != null) {
                for (ScanResult result : results) {
                    wifiList.add(new Param()
                            .put("ssid", result.SSID)
                            .put("bssid", result.BSSID)
                            .put("rssi", result.level)
                            .put("frequency", result.frequency));
                }
            }
        } catch (Exception e) {
            Logger.w("Failed to read the Wi-Fi list.", e);
        }
        // Runs after the try so Tracker receives a list even when reading failed; entries added
        // before a mid-loop failure are kept.
        Tracker.wifiFuture.set(wifiList);
    }

    private boolean isGranted(String permission) {
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }
}
