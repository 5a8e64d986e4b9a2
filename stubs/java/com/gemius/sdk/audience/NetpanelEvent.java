package com.gemius.sdk.audience;

// Stands in for Gemius' Netpanel page-view event: where the hit goes and what it names.
public class NetpanelEvent extends BaseEvent {
	private static final long serialVersionUID = 1L;
	private String hitCollectorHost;
	private String scriptIdentifier;

	public String getHitCollectorHost() {
		return hitCollectorHost;
	}

	public void setHitCollectorHost(String hitCollectorHost) {
		this.hitCollectorHost = hitCollectorHost;
	}

	public String getScriptIdentifier() {
		return scriptIdentifier;
	}

	public void setScriptIdentifier(String scriptIdentifier) {
		this.scriptIdentifier = scriptIdentifier;
	}

	/** No event here carries its own user agent: the built one is used. */
	public String getCustomUserAgent() {
		return null;
	}
}
