package com.gemius.sdk.internal.utils;

import android.util.Log;

// Stands in for Gemius' SDK log: android.util.Log under one tag.
public final class SDKLog {
	private static final String TAG = "GemiusSDK";

	public static void d(String msg) {
		Log.d(TAG, msg);
	}

	public static void w(String msg) {
		Log.w(TAG, msg);
	}

	public static void e(String msg, Throwable e) {
		Log.e(TAG, msg, e);
	}
}
