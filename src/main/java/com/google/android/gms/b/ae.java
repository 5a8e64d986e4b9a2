/*
 * Defines the sign-in API constants: two client keys, two builders that create SignInClientImpl
 * instances, the profile and email scopes, and a public and an internal Api. Each Api pairs one of
 * the builders with its key.
 */
package com.google.android.gms.b;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.signin.internal.SignInClientImpl;

public final class ae {
	public static final Api.ClientKey<SignInClientImpl> CLIENT_KEY = new Api.ClientKey<SignInClientImpl>();
	public static final Api.ClientKey<SignInClientImpl> INTERNAL_CLIENT_KEY = new Api.ClientKey<SignInClientImpl>();
	public static final Api.AbstractClientBuilder<SignInClientImpl, ag> CLIENT_BUILDER = new Api.AbstractClientBuilder() {
		@Override
		public final Api.Client buildClient(Context context, Looper looper,
				ClientSettings clientSettings, Object apiOptions,
				GoogleApiClient.ConnectionCallbacks connectionCallbacks,
				GoogleApiClient.OnConnectionFailedListener connectionFailedListener) {
			// A non-null option of any type other than ag throws ClassCastException here.
			ag signInOptions = (ag) apiOptions;
			if (signInOptions == null) {
				signInOptions = ag.DEFAULT;
			}
			return new SignInClientImpl(context, looper, clientSettings, connectionCallbacks,
					connectionFailedListener);
		}
	};

	/**
	 * The internal builder ignores its options and passes false and null to a longer
	 * SignInClientImpl constructor.
	 */
	static final Api.AbstractClientBuilder<SignInClientImpl, Object> INTERNAL_CLIENT_BUILDER = new Api.AbstractClientBuilder() {
		@Override
		public final Api.Client buildClient(Context context, Looper looper,
				ClientSettings clientSettings, Object apiOptions,
				GoogleApiClient.ConnectionCallbacks connectionCallbacks,
				GoogleApiClient.OnConnectionFailedListener connectionFailedListener) {
			return new SignInClientImpl(context, looper, false, clientSettings, null,
					connectionCallbacks, connectionFailedListener);
		}
	};
	public static final Scope SCOPE_PROFILE = new Scope("profile");
	public static final Scope SCOPE_EMAIL = new Scope("email");
	/**
	 * Each Api pairs a name with its own builder and its own client key.
	 */
	public static final Api<ag> API = new Api<ag>(
			"SignIn.API", CLIENT_BUILDER, CLIENT_KEY);
	public static final Api<Object> INTERNAL_API = new Api<Object>(
			"SignIn.INTERNAL_API", INTERNAL_CLIENT_BUILDER, INTERNAL_CLIENT_KEY);
}
