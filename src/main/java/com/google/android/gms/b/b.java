/*
 * Lazy singleton: a() installs an instance only if none is set yet, so concurrent callers all
 * receive the same one.
 */
package com.google.android.gms.b;

import java.util.concurrent.atomic.AtomicReference;

public final class b {
	private static final AtomicReference<b> a = new AtomicReference<b>();

	b() {
	}

	public static b a() {
		a.compareAndSet(null, new b());
		return a.get();
	}

	public static void b() {
	}
}
