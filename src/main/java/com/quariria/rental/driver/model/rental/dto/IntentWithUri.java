/*
 * Immutable pair of a Uri and an Intent, built through of() because the constructor is
 * package-private. Neither value is null-checked.
 */
package com.quariria.rental.driver.model.rental.dto;

import android.content.Intent;
import android.net.Uri;

public class IntentWithUri {
	private final Uri uri;
	private final Intent intent;

	IntentWithUri(Uri uri, Intent intent) {
		this.uri = uri;
		this.intent = intent;
	}

	public static IntentWithUri of(Uri uri, Intent intent) {
		return new IntentWithUri(uri, intent);
	}

	public Uri getUri() {
		return uri;
	}

	public Intent getIntent() {
		return intent;
	}
}
