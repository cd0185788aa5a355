// Stand-in for Google Play services' FusedLocationProviderApi: fused updates are the platform
// LocationManager's GPS updates at the request's interval, stopped after the request's number
// of updates.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public final class FusedLocationProviderApi {
    private final Map<LocationListener, Registration> registrations = new HashMap<>();

    FusedLocationProviderApi() {
    }

    /**
     * Fixes reach the listener on the main looper. Asking again with the same listener replaces
     * its request.
     */
    public synchronized void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
        removeLocationUpdates(client, listener);
        // The client only supplies the context and need not be connected here, while Play services
        // refuses location calls on a client that is not connected.
        LocationManager locationManager = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        Registration registration = new Registration(locationManager, request.getNumUpdates(), listener);
        registrations.put(listener, registration);
        // Only the request's interval and number of updates reach this stub; its priority and
        // fastest interval are ignored, unlike Play services, which shapes the fused updates by
        // them.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.getInterval(), 0f, registration, Looper.getMainLooper());
    }

    /**
     * A listener that is not registered is ignored.
     */
    public synchronized void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        Registration registration = registrations.remove(listener);
        if (registration != null) {
            registration.locationManager.removeUpdates(registration);
        }
    }

    private synchronized boolean countUpdate(Registration registration) {
        if (registrations.get(registration.listener) != registration) {
            return false;
        }
        registration.remainingUpdates--;
        if (registration.remainingUpdates <= 0) {
            registrations.remove(registration.listener);
            registration.locationManager.removeUpdates(registration);
        }
        return true;
    }

    private final class Registration implements android.location.LocationListener {
        private final LocationManager locationManager;
        private final LocationListener listener;
        private int remainingUpdates;

        Registration(LocationManager locationManager, int numUpdates, LocationListener listener) {
            this.locationManager = locationManager;
            this.remainingUpdates = numUpdates;
            this.listener = listener;
        }

        @Override
        public void onLocationChanged(Location location) {
            if (countUpdate(this)) {
                listener.onLocationChanged(location);
            }
        }
    }
}
