package com.gemius.sdk.internal.communication;

import android.os.Build;

// Stands in for Gemius' user agent builder: the system's HTTP agent, else one made from the device.
public final class UserAgentBuilder {
	public static String getUserAgent() {
		String agent = System.getProperty("http.agent");
		return agent != null ? agent : "Android " + Build.VERSION.RELEASE + "; " + Build.MODEL;
	}
}
