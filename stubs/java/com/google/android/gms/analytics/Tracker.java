package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

// Stands in for Google Analytics' Tracker (plain: keeps the last hit instead of sending it).
public class Tracker {
	final String trackingId;
	boolean advertisingIdCollection;
	Map<String, String> lastHit;

	Tracker(String trackingId) {
		this.trackingId = trackingId;
	}

	public void enableAdvertisingIdCollection(boolean enabled) {
		advertisingIdCollection = enabled;
	}

	public void send(Map<String, String> hit) {
		lastHit = new HashMap<String, String>(hit);
	}
}
