package com.google.android.gms.common.api;

// Stands in for Play services' GoogleApiClient: only its callback interfaces.
public abstract class b {
	public interface b_2 {
	}

	public interface c {
	}
}
