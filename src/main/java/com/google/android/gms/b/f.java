/*
 * Holds string values keyed by integer index and copies them into another f, replacing entries
 * that have equal keys.
 */
package com.google.android.gms.b;

import java.util.HashMap;
import java.util.Map;

public final class f extends com.google.android.gms.analytics.l {
	public Map<Integer, String> a;

	public f() {
		this.a = new HashMap<Integer, String>(4);
	}

	@Override
	public final void a(com.google.android.gms.analytics.l obj) {
		((f) obj).a.putAll(this.a);
	}

	@Override
	public final String toString() {
		final Map map = new HashMap();
		for (final Map.Entry<Integer, String> entry : this.a.entrySet()) {
			final String value = String.valueOf(entry.getKey());
			// Key 3 becomes the name dimension3; the extra capacity 9 is the length of
			// "dimension".
			map.put(new StringBuilder(value.length() + 9).append("dimension").append(value).toString(),
					entry.getValue());
		}
		return a(map);
	}
}
