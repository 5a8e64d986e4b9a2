package com.a.a.c;

// Stands in for the crash reporter's core kit (plain: records nothing).
public class i extends a.a.a.a.i {
	final boolean disabled;

	public i() {
		this(false);
	}

	i(boolean disabled) {
		this.disabled = disabled;
	}

	public static class a_2 {
		public boolean a;

		public i a() {
			return new i(a);
		}
	}
}
