/*
 * Bridges a repeating fused location subscription to the server upload. start() builds a
 * high-accuracy request with a 15-minute interval and hands it to a
 * LocationFinderV2.RepeatListener, which calls back into this object. Each fix that arrives is
 * passed straight to RentalLocationProcess.uploadLocation. finish() stops the subscription and
 * only has an effect after start().
 */
package com.quariria.rental.driver.controller.service.location;

import android.content.Context;
import android.location.Location;

import com.quariria.rental.driver.module.Utils;
import com.quariria.rental.driver.module.android.LocationFinderV2;
import com.quariria.rental.driver.module.network.wrapper.RentalLocationProcess;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;

public class LocationListenProcess implements LocationListener {

	private final LocationFinderV2.RepeatListener locationRepeatListener;
	private final Context context;

	public LocationListenProcess(Context context) {
		this.context = context;
		this.locationRepeatListener = new LocationFinderV2.RepeatListener(context, this);
	}

	public void start() {
		locationRepeatListener.startLocationListen(createLocationRequest());
	}

	public void finish() {
		locationRepeatListener.stopLocationListen();
	}

	@Override
	public void onLocationChanged(Location location) {
		RentalLocationProcess.uploadLocation(context, location);
	}

	private static LocationRequest createLocationRequest() {
		LocationRequest locationRequest = new LocationRequest();
		locationRequest.setInterval(Utils.getMillis(0, 15, 0));
		// Setting the fastest interval equal to the interval stops updates from arriving more
		// often than every 15 minutes, even when other apps request location sooner.
		locationRequest.setFastestInterval(Utils.getMillis(0, 15, 0));
		locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
		return locationRequest;
	}
}
