package com.google.android.gms.common.api;

// Stands in for Play services' GoogleApiClient: only its callback interfaces.
public abstract class GoogleApiClient {
	public interface ConnectionCallbacks {
	}

	public interface OnConnectionFailedListener {
	}
}
