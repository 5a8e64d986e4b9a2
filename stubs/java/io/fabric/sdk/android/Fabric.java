package io.fabric.sdk.android;

import android.content.Context;

// Stands in for the crash reporter's kit registry: keeps the kits, reports nothing.
public final class Fabric {
	static Kit[] kits;

	public static void with(Context context, Kit... kits) {
		for (Kit kit : kits) {
			kit.context = context;
		}
		Fabric.kits = kits;
	}
}
