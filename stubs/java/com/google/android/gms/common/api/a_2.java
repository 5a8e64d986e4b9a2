package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Looper;

// Stands in for Play services' Api: a named API with its client builder and client key.
public final class a_2<O> {
	private final String name;
	private final b<?, O> builder;
	private final g<?> key;

	public <C extends f> a_2(String name, b<C, O> builder, g<C> key) {
		this.name = name;
		this.builder = builder;
		this.key = key;
	}

	public interface a_3 {
		interface c {
		}
	}

	public interface f {
	}

	public interface b<T extends f, O> {
		T a(Context context, Looper looper, com.google.android.gms.common.internal.l settings, O options,
				com.google.android.gms.common.api.b.b_2 callbacks, com.google.android.gms.common.api.b.c listener);
	}

	public static class d<C extends f> {
	}

	public static final class g<C extends f> extends d<C> {
	}
}
