package com.google.android.gms.common.a;

import android.os.Build;

// Stands in for Play services' platform version check.
public final class h {
	public static boolean a(int sdkLevel) {
		return Build.VERSION.SDK_INT >= sdkLevel;
	}
}
