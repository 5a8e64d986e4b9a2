package com.google.android.gms.b;

public final class ag implements com.google.android.gms.common.api.a_2.a_3.c {
	public static final ag a;

	static {
		// The builder is created and discarded; only the default instance is kept.
		new a_2();
		a = new ag();
	}

	public final boolean b;
	public final boolean c;
	public final String d;
	public final boolean e;
	public final boolean g;
	public final String f;

	private ag() {
		this.b = false;
		this.c = false;
		this.d = null;
		this.e = false;
		this.g = false;
		this.f = null;
	}

	public static final class a_2 {
	}
}
