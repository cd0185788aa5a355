// Stand-in for Google Play services' LocationServices: the location API, its settings check and
// its fused location updates.
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public final class LocationServices {
    public static final Api API = new Api("LocationServices.API");
    public static final SettingsApi SettingsApi = new SettingsApi();
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    private LocationServices() {
    }
}
