package com.gemius.sdk.audience;

// Stands in for Gemius' Netpanel settings.
public final class NetpanelConfig {
	private static final NetpanelConfig singleton = new NetpanelConfig();

	public static NetpanelConfig getSingleton() {
		return singleton;
	}

	/** No Netpanel user id is configured, so hits go without the cookie. */
	public String getNetPanelUID() {
		return null;
	}
}
