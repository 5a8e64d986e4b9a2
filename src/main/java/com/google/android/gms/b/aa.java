/*
 * Keeps one client registered under its key, alongside a synchronized, weakly keyed set of t.a_2
 * objects and a shared empty t.a_2 array.
 */
package com.google.android.gms.b;

import android.util.ArrayMap;

import com.google.android.gms.common.api.Api;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public final class aa {
	static final t.a_2<?, ?>[] a = new t.a_2<?, ?>[0];
	final Set<t.a_2<?, ?>> b = Collections
			.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<t.a_2<?, ?>, Boolean>()));
	final a_2 c = new a_2() {
	};

	private final Map<Api.AnyClientKey<?>, Api.Client> d = new ArrayMap<Api.AnyClientKey<?>, Api.Client>();

	public aa(Api.AnyClientKey<?> clientKey, Api.Client client) {
		this.d.put(clientKey, client);
	}

	interface a_2 {
	}
}
