package com.quariria.rental.driver.controller.service.location;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import androidx.core.content.ContextCompat;

import com.quariria.rental.driver.view.MyNotification;

/**
 * Keeps reporting the driver's location while it runs. It shows the foreground notification on
 * the silent channel and runs a LocationListenProcess from creation until it is destroyed.
 */
public class RentalForegroundService extends Service {

	private LocationListenProcess locationListenProcess;

	/**
	 * Starts the service as a foreground service. Starting it again while it runs does not open a
	 * second location subscription.
	 */
	public static void start(Context context) {
		Intent intent = new Intent(context, RentalForegroundService.class);
		ContextCompat.startForegroundService(context, intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		startForeground(MyNotification.NOTI_REQUEST_FOREGROUND_SERVICE, MyNotification.createForegroundNotification(this));

		locationListenProcess = new LocationListenProcess(this);
		locationListenProcess.start();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Restarted by the system after being killed, so reporting goes on.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		locationListenProcess.finish();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
