/*
 * Sign-in options in which every field is fixed at false or null; the constructor is private and
 * only the static block calls it, creating DEFAULT.
 */
package com.google.android.gms.b;

import com.google.android.gms.common.api.Api;

public final class ag implements Api.ApiOptions.Optional {
	public static final ag DEFAULT;

	static {
		new Builder();
		DEFAULT = new ag();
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

	public static final class Builder {
	}
}
