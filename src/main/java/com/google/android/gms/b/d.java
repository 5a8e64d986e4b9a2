/*
 * Holds the app name, version, id and installer id as analytics fields.
 */
package com.google.android.gms.b;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public final class d extends com.google.android.gms.analytics.l {
	public String a;
	public String b;
	public String c;
	public String d;

	/**
	 * Copies only non-empty fields into target, so null or empty strings never overwrite values
	 * already there.
	 */
	public final void a(d target) {
		if (!TextUtils.isEmpty(this.a)) {
			target.a = this.a;
		}
		if (!TextUtils.isEmpty(this.b)) {
			target.b = this.b;
		}
		if (!TextUtils.isEmpty(this.c)) {
			target.c = this.c;
		}
		if (!TextUtils.isEmpty(this.d)) {
			target.d = this.d;
		}
	}

	@Override
	public final void a(com.google.android.gms.analytics.l obj) {
		// Throws ClassCastException if obj is not a d.
		this.a((d) obj);
	}

	@Override
	public final String toString() {
		final Map map = new HashMap();
		map.put("appName", this.a);
		map.put("appVersion", this.b);
		map.put("appId", this.c);
		map.put("appInstallerId", this.d);
		return a(map);
	}
}
