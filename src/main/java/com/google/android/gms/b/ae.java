package com.google.android.gms.b;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.api.Scope;

public final class ae {
	public static final com.google.android.gms.common.api.a_2.g<com.google.android.gms.signin.internal.f> a = new com.google.android.gms.common.api.a_2.g<com.google.android.gms.signin.internal.f>();
	public static final com.google.android.gms.common.api.a_2.g<com.google.android.gms.signin.internal.f> b = new com.google.android.gms.common.api.a_2.g<com.google.android.gms.signin.internal.f>();
	public static final com.google.android.gms.common.api.a_2.b<com.google.android.gms.signin.internal.f, ag> c = new com.google.android.gms.common.api.a_2.b() {
		@Override
		public final com.google.android.gms.common.api.a_2.f a(Context context, Looper looper,
				com.google.android.gms.common.internal.l clientSettings, Object apiOptions,
				com.google.android.gms.common.api.b.b_2 connectionCallbacks,
				com.google.android.gms.common.api.b.c connectionFailedListener) {
			ag signInOptions = (ag) apiOptions;
			// Null options fall back to the default, though the value is not passed to the client.
			if (signInOptions == null) {
				signInOptions = ag.a;
			}
			return new com.google.android.gms.signin.internal.f(context, looper, clientSettings, connectionCallbacks,
					connectionFailedListener);
		}
	};

	static final com.google.android.gms.common.api.a_2.b<com.google.android.gms.signin.internal.f, Object> d = new com.google.android.gms.common.api.a_2.b() {
		@Override
		public final com.google.android.gms.common.api.a_2.f a(Context context, Looper looper,
				com.google.android.gms.common.internal.l clientSettings, Object apiOptions,
				com.google.android.gms.common.api.b.b_2 connectionCallbacks,
				com.google.android.gms.common.api.b.c connectionFailedListener) {
			return new com.google.android.gms.signin.internal.f(context, looper, false, clientSettings, null,
					connectionCallbacks, connectionFailedListener);
		}
	};
	public static final Scope e = new Scope("profile");
	public static final Scope f = new Scope("email");
	/**
	 * Each API pairs one builder with its own client key.
	 */
	public static final com.google.android.gms.common.api.a_2<ag> g = new com.google.android.gms.common.api.a_2<ag>(
			"SignIn.API", c, a);
	public static final com.google.android.gms.common.api.a_2<Object> h = new com.google.android.gms.common.api.a_2<Object>(
			"SignIn.INTERNAL_API", d, b);
}
