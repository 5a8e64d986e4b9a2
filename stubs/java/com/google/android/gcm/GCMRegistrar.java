package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

// Stands in for the GCM client's registrar: makes the id here and hands it back through the app's service.
public final class GCMRegistrar {
	public static void register(Context context, String... senderIds) {
		context.startService(registration(context).putExtra("registration_id", UUID.randomUUID().toString()));
	}

	public static void unregister(Context context) {
		context.startService(registration(context).putExtra("unregistered", context.getPackageName()));
	}

	/** The stored registration id, or "" when none. */
	public static String getRegistrationId(Context context) {
		return prefs(context).getString("regId", "");
	}

	static void setRegistrationId(Context context, String regId) {
		prefs(context).edit().putString("regId", regId).commit();
	}

	private static Intent registration(Context context) {
		return toService(context, new Intent(GCMBaseIntentService.REGISTRATION));
	}

	/** Addresses the intent to the app's GCMIntentService. */
	static Intent toService(Context context, Intent intent) {
		return intent.setClassName(context, context.getPackageName() + ".GCMIntentService");
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences("com.google.android.gcm", Context.MODE_PRIVATE);
	}
}
