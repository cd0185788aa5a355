/*
 * Wraps the Play services GoogleApiClient location APIs in three ways: a settings check that can
 * ask the user to switch location on, a single high-accuracy fix, and RepeatListener for
 * continuous updates. Each entry point builds its own GoogleApiClient. Fixes are requested only
 * from onConnected, after connect() succeeds. RepeatListener keeps its client and current request
 * as shared state. startLocationListen sets them, updateLocationListen swaps the request on a live
 * connection, and stopLocationListen removes the updates and disconnects.
 */
package com.quariria.rental.driver.module.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.location.Location;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.quariria.rental.driver.CompleteListener;
import com.quariria.rental.driver.controller.activity.AbstractActivity;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class LocationFinderV2 {
	/**
	 * Milliseconds used as both the interval and the fastest interval for the settings check and
	 * the one-off fix.
	 */
	private static final long DEFAULT_INTERVAL = 3000;
	/**
	 * Key under which the resolution listener is stored in the activity's result array, and the
	 * request code passed to startResolutionForResult, so the dialog's answer reaches that
	 * listener.
	 */
	private static final int REQUEST_CODE_LOCATION_SWITCH = 1821;

	public static void showLocationCheckDialog(AbstractActivity activity, final CompleteListener<Void> onSuccess, final CompleteListener<Void> onFail) {
		final GoogleApiClient googleApiClient = createGoogleApiClientForLocation(activity);
		googleApiClient.connect();
		LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
		LocationRequest locationRequest = createLocationRequest(DEFAULT_INTERVAL, DEFAULT_INTERVAL);
		builder.addLocationRequest(locationRequest);
		// setAlwaysShow(true) asks Play services to show the enable-location dialog without a
		// "never" choice.
		builder.setAlwaysShow(true);

		final AbstractActivity.OnActivityResultListener onActivityResultListener = new AbstractActivity.OnActivityResultListener() {
			@Override
			public void onActivityResult(int requestCode, int resultCode, Intent data) {
				// requestCode is not checked here. Only OK and CANCELED are handled, and other
				// result codes call neither callback. onFail may be null, but onSuccess must not
				// be.
				switch (resultCode) {
					case Activity.RESULT_OK:
						onSuccess.onComplete(null);
						break;
					case Activity.RESULT_CANCELED:
						if (onFail != null) {
							onFail.onComplete(null);
						}
						break;
				}
			}
		};

		//결과 처리
		ResultCallback<LocationSettingsResult> resultCallback = new ResultCallback<LocationSettingsResult>() {
			@Override
			public void onResult(@NonNull LocationSettingsResult result) {
				// The client is needed only for this check, so it is disconnected as soon as the
				// result arrives.
				googleApiClient.disconnect();
				final Status status = result.getStatus();
				// SUCCESS means location is already usable. RESOLUTION_REQUIRED opens the system
				// dialog. Any other status code, such as SETTINGS_CHANGE_UNAVAILABLE, calls
				// neither callback.
				switch (status.getStatusCode()) {
					case LocationSettingsStatusCodes.SUCCESS:
						onSuccess.onComplete(null);
						break;
					case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
						try {
							// 위치설정 다이얼로그 요청
							activity.getOnActivityResultArray().put(REQUEST_CODE_LOCATION_SWITCH, onActivityResultListener);
							status.startResolutionForResult(activity, REQUEST_CODE_LOCATION_SWITCH);
						} catch (IntentSender.SendIntentException e) {
							// If the dialog cannot be launched, the error is reported and neither
							// callback runs, though the listener stays registered.
							FirebaseCrashlytics.getInstance().recordException(e);
						}
						break;
				}
			}
		};

		// 위치설정 다이얼로그를 요청
		final PendingResult<LocationSettingsResult> pendingResult = LocationServices.SettingsApi.checkLocationSettings(googleApiClient, builder.build());
		pendingResult.setResultCallback(resultCallback);
	}

	public static void getLocationOnce(Context context, @NonNull final LocationListener locationListener) {
		final LocationRequest request = createLocationRequest(DEFAULT_INTERVAL, DEFAULT_INTERVAL);
		// setNumUpdates(1) ends the subscription after one fix, and the callback below also
		// removes it and disconnects.
		request.setNumUpdates(1);
		final GoogleApiClient googleApiClient = createGoogleApiClientForLocation(context);
		googleApiClient.registerConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
			@Override
			public void onConnected(@Nullable Bundle bundle) {
				LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, request, new LocationListener() {
					@Override
					public void onLocationChanged(Location location) {
						// Cleanup happens before forwarding, so the caller's listener receives the
						// fix after the client is already released.
						if (googleApiClient != null && googleApiClient.isConnected()) {
							LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
							googleApiClient.disconnect();
						}

						locationListener.onLocationChanged(location);
					}
				});
			}

			// A suspended connection is ignored, with no retry and no callback to the caller.
			@Override
			public void onConnectionSuspended(int i) {
			}
		});
		googleApiClient.connect();
	}
    
	private static GoogleApiClient createGoogleApiClientForLocation(Context context) {
		return new GoogleApiClient.Builder(context).addApi(LocationServices.API).build();
	}

	private static LocationRequest createLocationRequest(long interval, long fastestInterval) {
		LocationRequest locationRequest = new LocationRequest();
		locationRequest.setFastestInterval(fastestInterval);
		locationRequest.setInterval(interval);
		locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
		return locationRequest;
	}

	/**
	 * Holds one client, listener and request for repeated updates. Client and request stay null
	 * until startLocationListen runs.
	 */
	public static class RepeatListener {
		private Context context;
		private LocationListener locationListener;

		// may be null
		private GoogleApiClient googleApiClient;

		// may be null
		private LocationRequest locationRequest;

		public RepeatListener(Context context, LocationListener locationListener) {
			this.context = context;
			this.locationListener = locationListener;
			this.googleApiClient = null;
			this.locationRequest = null;
		}

		public void startLocationListen(final LocationRequest locationRequest) {
			this.locationRequest = locationRequest;
			this.googleApiClient = createGoogleApiClientForLocation(context);
			this.googleApiClient.registerConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
				@Override
				public void onConnected(Bundle bundle) { LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, locationListener); }

				@Override
				public void onConnectionSuspended(int i) {

				}
			});
			this.googleApiClient.connect();
		}

		/**
		 * If the listener was never started, this does nothing; a connection still being made is
		 * cancelled, so its onConnected never starts updates.
		 */
		public void stopLocationListen() {
			// removeLocationUpdates needs a connected client, so it is skipped otherwise, while
			// disconnect still runs.
			if (this.googleApiClient != null && this.locationListener != null && this.googleApiClient.isConnected()) {
				LocationServices.FusedLocationApi.removeLocationUpdates(this.googleApiClient, locationListener);
			}
			if (this.googleApiClient != null) {
				this.googleApiClient.disconnect();
			}
		}

		public boolean updateLocationListen(final LocationRequest locationRequest) {
			// Returns false when listening never started or the client is not connected yet. In
			// that case the new request is not stored.
			if (this.locationRequest == null || this.googleApiClient == null || !this.googleApiClient.isConnected()) {
				return false;
			}

			// An equal request leaves the current subscription untouched and returns false.
			if (this.locationRequest.equals(locationRequest)) {
				return false;
			}

			// Removing first keeps the listener from being registered twice. The field is replaced
			// only after the new request is issued.
			LocationServices.FusedLocationApi.removeLocationUpdates(this.googleApiClient, locationListener);
			LocationServices.FusedLocationApi.requestLocationUpdates(this.googleApiClient, locationRequest, this.locationListener);
			this.locationRequest = locationRequest;
			return true;
		}

		public boolean isLocationListening() {
			// Reflects connection state and a stored request, not whether any fix has arrived yet.
			return this.googleApiClient != null && this.googleApiClient.isConnected() && this.locationListener != null && this.locationRequest != null;
		}
	}
}
