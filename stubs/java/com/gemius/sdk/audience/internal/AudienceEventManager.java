package com.gemius.sdk.audience.internal;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

// Stands in for Gemius' audience event manager (plain: sends nothing).
public final class AudienceEventManager {
	private static Context context;

	AudienceEventManager(Context context) {
		AudienceEventManager.context = context.getApplicationContext();
	}

	/** True while a network is up. */
	static boolean access$200() {
		NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
				.getActiveNetworkInfo();
		return network != null && network.isConnected();
	}

	static void access$100(AudienceEventManager manager, boolean buffered) {
	}

	static void access$300(AudienceEventManager manager) {
	}

	static void access$500(AudienceEventManager manager) {
	}

	void stopSending() {
	}

	void sendBuffer(boolean buffered) {
	}
}
