/*
 * Collects event fields; build returns a copied map.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

// Stands in for Google Analytics' hit builders.
public class HitBuilders {
	public static class EventBuilder {
		private final Map<String, String> params = new HashMap<String, String>();

		public EventBuilder set(String name, String value) {
			params.put(name, value);
			return this;
		}

		public Map<String, String> build() {
			return new HashMap<String, String>(params);
		}
	}
}
