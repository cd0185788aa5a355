/*
 * Handles Firebase Cloud Messaging callbacks: a refreshed token is saved to RentalPreference, and
 * each data message is turned into a notification that opens MainActivity. The title, msg and link
 * data fields are each passed through Utils.decodeFromUTF8 before use. A message whose decoded
 * title is null or empty is dropped. Chat links are also dropped while checkPushEnable finds that
 * the same page was opened recently, using the last URL and time kept in the same preferences.
 */
package com.quariria.rental.driver.controller.service.fcm;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.quariria.rental.driver.RentalPreference;
import com.quariria.rental.driver.controller.activity.MainActivity;
import com.quariria.rental.driver.controller.activity.WebViewActivity;
import com.quariria.rental.driver.module.Utils;
import com.quariria.rental.driver.view.MyNotification;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFCMService extends FirebaseMessagingService {

	@Override
	public void onNewToken(@NonNull String token) {
		RentalPreference.getInstance(this).setFcmToken(token);
		super.onNewToken(token);
	}

	@Override
	public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
		super.onMessageReceived(remoteMessage);
		String title = Utils.decodeFromUTF8(remoteMessage.getData().get("title"));
		String msg = Utils.decodeFromUTF8(remoteMessage.getData().get("msg"));
		String link = Utils.decodeFromUTF8(remoteMessage.getData().get("link"));

		if (title != null && !title.equals("")) {
			if (checkPushEnable(link)) {
				pushNotification(getApplicationContext(), title, msg, link);
			}
		}
	}

	private void pushNotification(Context context, String title, String msg, String link) {
		Intent intent = new Intent(context, MainActivity.class);
		// NEW_TASK is needed because the intent is launched from a service context, and NO_HISTORY
		// keeps MainActivity off the back stack once the user leaves it.
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK);

		// Without a link, MainActivity opens with no extras; with one, the extras from
		// WebViewActivity.createLinkBundle go along with the intent.
		if (link != null) {
			Bundle b = WebViewActivity.createLinkBundle(link);
			intent.putExtras(b);
		}

		MyNotification.send(context, title, msg, intent);
	}

	// Suppresses chat pushes while the same chat page was opened within the last 15 minutes
	private boolean checkPushEnable(String link) {
		if (link != null && link.contains("chat")) {
			final RentalPreference pref = RentalPreference.getInstance(getApplicationContext());
			String pastURL = pref.getLastConnectedURL();
			// The stored URL must contain the whole link text, so a different chat link does not
			// suppress this push.
			if (pastURL.contains(link)) {
				long pastMillis = pref.getLastConnectedMillis();
				long allowMillis = pastMillis + Utils.getMillis(0, 15, 0);

				long currentTimeMillis = System.currentTimeMillis();
				// A push is suppressed only while now is still before the last connection time
				// plus the 15-minute span; at or after that moment it is shown.
				if (allowMillis > currentTimeMillis) {
					return false;
				}
			}
		}

		return true;
	}
}
