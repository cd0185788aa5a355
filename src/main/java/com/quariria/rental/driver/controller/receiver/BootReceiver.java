/*
 * Starts the foreground location service on any broadcast delivered here, but only when stored
 * preferences report a partner account.
 */
package com.quariria.rental.driver.controller.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.quariria.rental.driver.RentalPreference;
import com.quariria.rental.driver.controller.service.location.RentalForegroundService;

public class BootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		final RentalPreference prefs = RentalPreference.getInstance(context);

		// The intent's action is never checked, so every delivered broadcast reaches this test.
		if (prefs.hasPartnerAccount()) {
			RentalForegroundService.start(context);
		}
	}

}
