/*
 * Static helpers for device and platform queries: the network type, Play services availability,
 * Play Store and Chrome intents, installed-package checks, and the device name. It also reads and
 * writes WebView cookies for the rental site, vibrates the device and reports a fixed app version
 * number. The methods are independent and keep no state of their own, apart from the process-wide
 * CookieManager and the system services they read.
 */
package com.quariria.rental.driver.module.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.provider.Browser;
import android.webkit.CookieManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AndroidUtils {
	/**
	 * Request code handed to the Play services error dialog; the dialog's result reaches the
	 * calling activity under this code.
	 */
	private final static int CODE_PLAYSERVICE = 1000;

	public static boolean isInternetConnected(Context c) {
		ConnectivityManager connectivityManager = (ConnectivityManager)c.getSystemService(Activity.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		// No active network means offline. An active network of any type other than mobile or
		// Wi-Fi, such as Ethernet, also counts as not connected.
		if (networkInfo == null) {
			return false;
		} else {
			boolean mobile = networkInfo.getType() == ConnectivityManager.TYPE_MOBILE;
			boolean wifi = networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
			return mobile || wifi;
		}
	}

	public static void showInstallPlayServiceDialog(Activity c) {
		GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
		int status = googleApiAvailability.isGooglePlayServicesAvailable(c);
		// A dialog is shown only for errors the user can resolve, such as an outdated Play
		// services install. SUCCESS and unresolvable statuses show nothing.
		if (googleApiAvailability.isUserResolvableError(status)) {
			Dialog dialog = googleApiAvailability.getErrorDialog(c, status, AndroidUtils.CODE_PLAYSERVICE);
			dialog.show();
		}
	}

	public static boolean hasPlayService(Context context) {
		return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
	}

	public static Intent getPlayStoreIntent(Context context) {
		final String appPackageName = context.getPackageName();
		final String androidMarketScheme = "market://details?id=%s";
		String link = String.format(androidMarketScheme, appPackageName);
		Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));

		// NEW_DOCUMENT together with MULTIPLE_TASK opens the store in its own task, and NO_HISTORY
		// drops that task's activity once the user leaves it.
		int intentFlags = Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK;

		marketIntent.addFlags(intentFlags);
		return marketIntent;
	}

	public static String getDeviceName() {
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		// Avoids repeating the maker. For example, manufacturer "acme" with model "acme X1" gives
		// "Acme X1", and with model "X1" it gives "Acme X1" as well.
		String result = (model.startsWith(manufacturer)) ? capitalize(model) : (capitalize(manufacturer) + " " + model);
		try {
			// The name is URL-encoded, so "Acme X1" becomes "Acme+X1". On an encoding failure the
			// error is reported and an empty string is returned.
			return URLEncoder.encode(result, "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			FirebaseCrashlytics.getInstance().recordException(e);
			return "";
		}
	}

	/**
	 * Only the first character is uppercased and the rest is kept as is. Null or empty input gives
	 * "".
	 */
	private static String capitalize(String s) {
		if (s == null || s.length() == 0) {
			return "";
		}
		char first = s.charAt(0);
		if (Character.isUpperCase(first)) {
			return s;
		} else {
			return Character.toUpperCase(first) + s.substring(1);
		}
	}

	public static boolean isAllBusInstalled(Context context) {
		List<ApplicationInfo> packages = context.getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);
		for (ApplicationInfo packageInfo : packages) {
			String packageName = packageInfo.packageName;
			// This is a substring match, so any installed package whose name contains this text
			// counts.
			if (packageName.contains("com.allbus")) {
				return true;
			}
		}

		return false;
	}

	// 크롬 실행
	public static void callChrome(Activity activity, String link) throws RuntimeException {
		// Targeting Chrome's package means no other browser is chosen. EXTRA_APPLICATION_ID lets
		// Chrome reuse the window tied to this app. startActivity throws if Chrome is absent, so
		// callers can check isChromeInstalled first.
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setPackage("com.android.chrome");
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		intent.putExtra(Browser.EXTRA_APPLICATION_ID, activity.getPackageName());
		intent.setData(Uri.parse(link));
		activity.startActivity(intent);
	}

	// 크롬이 설치되어 있는가?
	public static boolean isChromeInstalled(Context context) {
		final String CHROME_PACKAGE_NAME = "com.android.chrome";
		try {
			// getPackageInfo throws NameNotFoundException when the package is not installed, and
			// that exception is the only signal used.
			context.getPackageManager().getPackageInfo(CHROME_PACKAGE_NAME, 0);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
		return true;
	}

	public static Map<String, String> getRentalCookies() {
		return getCookies("https://rental.example/");
	}

	/**
	 * Splits the cookie string on "; " and keeps an item only when splitting it on "=" gives
	 * exactly two parts. For example, "a=1; b=x=y; c; d=" yields just {a=1}. A later duplicate
	 * name overwrites an earlier one, and no cookies gives an empty map.
	 */
	static Map<String, String> getCookies(String domain) {
		String cookie = "";
		Map<String, String> tokenMap = new HashMap<>();
		CookieManager manager = CookieManager.getInstance();
		cookie = manager.getCookie(domain);
		if (cookie != null) {
			List<String> items = Arrays.asList(cookie.split("; ", -1));
			for (String item : items) {
				if (item.split("=").length == 2) {
					tokenMap.put(item.split("=")[0], item.split("=")[1]);
				}
			}
		}

		return tokenMap;
	}

	public static void setRentalCookie(String key, String value) {
		// String.valueOf turns a null value into the text "null". No attributes are added, so the
		// cookie has no expiry set here.
		String splitCookie = key + "=" + String.valueOf(value);
		String url = "https://rental.example/";

		CookieManager manager = CookieManager.getInstance();
		manager.setCookie(url, splitCookie);
	}

	public static int getAndroidOSVersion() {
		return Build.VERSION.SDK_INT;
	}

	public static void vibrateOnce(Context context, long milliseconds) {
		Vibrator vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);

		try {
			// Any failure, for example a missing VIBRATE permission, is printed and reported to
			// Crashlytics instead of propagating to the caller.
			vibrator.vibrate(milliseconds);
		} catch (Exception e) {
			e.printStackTrace();
			FirebaseCrashlytics.getInstance().recordException(e);
		}
	}

	public static int getAppVersion() {
		// The version is a literal and is not read from PackageManager.
		return 135;
	}
}
