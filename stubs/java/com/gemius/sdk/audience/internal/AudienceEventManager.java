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
	static boolean isNetworkAvailable() {
		NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
				.getActiveNetworkInfo();
		return network != null && network.isConnected();
	}

	void send(boolean buffered) {
	}

	/** Marks the sender finished. */
	void senderFinished() {
	}

	/** Sends what was queued while the sender was finishing. */
	void sendRemaining() {
	}

	void stopSending() {
	}

	void sendBuffer(boolean buffered) {
	}
}
