package com.gemius.sdk.audience.internal;

import android.net.Uri;

import com.gemius.sdk.audience.NetpanelEvent;

// Stands in for Gemius' audience helpers: the page-view hit address.
public final class UtilsAudience {
	public static String getUri(NetpanelEvent event) {
		return event.getHitCollectorHost() + "/_" + System.currentTimeMillis() + "/redot.gif?id="
				+ Uri.encode(event.getScriptIdentifier()) + "&et=view";
	}

	/** The stand-in adds no SDK tag to the user agent. */
	public static String getUserAgentSuffix() {
		return "";
	}
}
