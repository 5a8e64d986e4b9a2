package com.google.android.gms.signin.internal;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.b;
import com.google.android.gms.common.internal.l;

// Stands in for Play services' sign-in client (plain: connects to nothing).
public class f implements com.google.android.gms.b.af {
	public f(Context context, Looper looper, l settings, b.b_2 callbacks, b.c listener) {
	}

	public f(Context context, Looper looper, boolean flag, l settings, Bundle options, b.b_2 callbacks,
			b.c listener) {
	}
}
