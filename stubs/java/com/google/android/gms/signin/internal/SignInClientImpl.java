package com.google.android.gms.signin.internal;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.internal.ClientSettings;

// Stands in for Play services' sign-in client (plain: connects to nothing).
public class SignInClientImpl implements com.google.android.gms.b.af {
	public SignInClientImpl(Context context, Looper looper, ClientSettings settings,
			GoogleApiClient.ConnectionCallbacks callbacks, GoogleApiClient.OnConnectionFailedListener listener) {
	}

	public SignInClientImpl(Context context, Looper looper, boolean flag, ClientSettings settings, Bundle options,
			GoogleApiClient.ConnectionCallbacks callbacks, GoogleApiClient.OnConnectionFailedListener listener) {
	}
}
