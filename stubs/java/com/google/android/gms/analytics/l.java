package com.google.android.gms.analytics;

import java.util.Map;
import java.util.TreeMap;

// Stands in for Google Analytics' base of mergeable hit data.
public abstract class l {
	public abstract void a(l target);

	/** Renders a map as text, keys in order. */
	public static String a(Object map) {
		return new TreeMap<Object, Object>((Map<?, ?>) map).toString();
	}
}
