package com.google.android.gms.b;

// Stands in for Play services' pending-result holder (plain).
public final class t {
	public abstract static class a_2<R, A> {
	}
}
