package a.a.a.a;

import android.content.Context;

// Stands in for the crash reporter's kit registry: keeps the kits, reports nothing.
public final class c {
	static i[] kits;

	public static void a(Context context, i... kits) {
		for (i kit : kits) {
			kit.context = context;
		}
		c.kits = kits;
	}
}
