/*
 * Routes registration replies to the id callbacks, storing the id, and pushed messages to
 * onMessage.
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

// Stands in for the GCM client's base service: hands GCM's intents to the app's callbacks.
public abstract class GCMBaseIntentService extends IntentService {
	static final String REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";

	/**
	 * The sender ids are ignored here; the GCM client keeps them.
	 */
	protected GCMBaseIntentService(String... senderIds) {
		super("GCMIntentService");
	}

	protected abstract void onRegistered(Context context, String regId);

	protected abstract void onUnregistered(Context context, String regId);

	protected abstract void onError(Context context, String errorId);

	protected abstract void onMessage(Context context, Intent intent);

	@Override
	protected void onHandleIntent(Intent intent) {
		if (REGISTRATION.equals(intent.getAction())) {
			if (intent.hasExtra("error")) {
				onError(this, intent.getStringExtra("error"));
			} else if (intent.hasExtra("unregistered")) {
				String oldId = GCMRegistrar.getRegistrationId(this);
				GCMRegistrar.setRegistrationId(this, "");
				onUnregistered(this, oldId);
			} else if (intent.hasExtra("registration_id")) {
				String regId = intent.getStringExtra("registration_id");
				GCMRegistrar.setRegistrationId(this, regId);
				onRegistered(this, regId);
			}
		} else if ("com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction())) {
			onMessage(this, intent);
		}
	}
}
