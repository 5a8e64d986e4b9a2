/*
 * Holds double values keyed by integer index; a() merges them into another g, replacing values
 * that have equal keys.
 */
package com.google.android.gms.b;

import java.util.HashMap;
import java.util.Map;

public final class g extends com.google.android.gms.analytics.l {
	public Map<Integer, Double> a;

	public g() {
		this.a = new HashMap<Integer, Double>(4);
	}

	@Override
	public final void a(com.google.android.gms.analytics.l obj) {
		((g) obj).a.putAll(this.a);
	}

	@Override
	public final String toString() {
		final Map map = new HashMap();
		for (final Map.Entry<Integer, Double> entry : this.a.entrySet()) {
			final String value = String.valueOf(entry.getKey());
			// Key 5 becomes metric5; the extra capacity 6 is the length of "metric".
			map.put(new StringBuilder(value.length() + 6).append("metric").append(value).toString(), entry.getValue());
		}
		return a(map);
	}
}
