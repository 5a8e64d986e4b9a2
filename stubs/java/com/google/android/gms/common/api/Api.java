package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.internal.ClientSettings;

// Stands in for Play services' Api: a named API with its client builder and client key.
public final class Api<O> {
	private final String name;
	private final AbstractClientBuilder<?, O> clientBuilder;
	private final ClientKey<?> clientKey;

	public <C extends Client> Api(String name, AbstractClientBuilder<C, O> clientBuilder, ClientKey<C> clientKey) {
		this.name = name;
		this.clientBuilder = clientBuilder;
		this.clientKey = clientKey;
	}

	public interface ApiOptions {
		interface Optional {
		}
	}

	public interface Client {
	}

	public abstract static class AbstractClientBuilder<T extends Client, O> {
		public abstract T buildClient(Context context, Looper looper, ClientSettings settings, O options,
				GoogleApiClient.ConnectionCallbacks callbacks, GoogleApiClient.OnConnectionFailedListener listener);
	}

	public static class AnyClientKey<C extends Client> {
	}

	public static final class ClientKey<C extends Client> extends AnyClientKey<C> {
	}
}
