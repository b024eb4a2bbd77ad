/*
 * Stand-in for BugSense crash reporting, which no registry serves: the calls the app makes, written
 * to the log instead of being reported.
 */
package com.bugsense.trace;

import android.content.Context;
import android.util.Log;

public class BugSenseHandler {
	private static final String TAG = "BugSense";

	public static void initAndStartSession(Context context, String apiKey) {
		Log.d(TAG, "session started");
	}

	public static void setUserIdentifier(String user) {
		Log.d(TAG, "user: " + user);
	}

	public static void sendException(Exception ex) {
		Log.w(TAG, "exception", ex);
	}

	public static void sendExceptionMessage(String key, String value, Exception ex) {
		Log.w(TAG, key + ": " + value, ex);
	}
}
