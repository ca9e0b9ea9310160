/*
 * Stand-in for Crashlytics, which no registry serves here: reports go to the log.
 */
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
	private static final String TAG = "Crashlytics";

	public static void logException(Throwable throwable) {
		Log.w(TAG, throwable);
	}

	public static void log(String message) {
		Log.w(TAG, message);
	}
}
