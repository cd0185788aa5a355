package com.quariria.rental.driver.module;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class Utils {

	/**
	 * URL-decodes a UTF-8 value, for example "%EC%95%88+%EB%85%95" gives "안 녕". null stays null.
	 */
	public static String decodeFromUTF8(String value) {
		if (value == null) {
			return null;
		}

		try {
			return URLDecoder.decode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			FirebaseCrashlytics.getInstance().recordException(e);
			return value;
		}
	}

	/**
	 * The given time span in milliseconds. For example getMillis(0, 15, 0) gives 900000.
	 */
	public static long getMillis(int hours, int minutes, int seconds) {
		return ((hours * 60L + minutes) * 60L + seconds) * 1000L;
	}
}
