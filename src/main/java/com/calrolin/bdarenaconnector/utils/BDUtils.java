/*
 * Static helpers that read app and device facts and do the hashing and unit conversion used by
 * requests. It also keeps a process-wide device id, which the core stores with
 * setUniqueDeviceIdentifier and other code reads back.
 */
package com.calrolin.bdarenaconnector.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Patterns;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;

/**
 * Device and app facts the SDK sends with its requests.
 */
public class BDUtils {

	/**
	 * Null until setUniqueDeviceIdentifier is called; every caller in the process shares it.
	 */
	private static String uniqueDeviceIdentifier;

	/** The device's unique id, once the core has obtained it. */
	public static String getUniqueDeviceIdentifier() {
		return uniqueDeviceIdentifier;
	}

	public static void setUniqueDeviceIdentifier(String udid) {
		uniqueDeviceIdentifier = udid;
	}

	public static String getAppVersion(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// Returns null when the package manager cannot find this app's own package.
			return null;
		}
	}

	public static String getAppPackageName(Context context) {
		return context.getPackageName();
	}

	public static int getAndroidVersion() {
		return Build.VERSION.SDK_INT;
	}

	public static String getDeviceModel() {
		return Build.MODEL;
	}

	/** Lower-case hex MD5 of the text's UTF-8 bytes. */
	public static String md5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
			// BigInteger drops leading zero bytes, so %032x pads the result back to 32 hex digits.
			// Without it, a digest starting with 0x0a would lose its first zero.
			return String.format("%032x", new BigInteger(1, digest));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	public static float convertDpToPixel(float dp, Context context) {
		// Multiplies by the display density, so 16dp at density 3 gives 48px; convertPixelsToDp
		// divides back.
		return dp * context.getResources().getDisplayMetrics().density;
	}

	public static float convertPixelsToDp(float px, Context context) {
		return px / context.getResources().getDisplayMetrics().density;
	}

	public static int getYear() {
		return Calendar.getInstance().get(Calendar.YEAR);
	}

	public static boolean isEmailValid(String email) {
		// A null address gives false rather than an exception.
		return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}
}
