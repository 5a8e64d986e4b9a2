/*
 * Stops the audience event manager's sending when a connectivity broadcast arrives and no network
 * is available; regaining a network does nothing here.
 */
package com.gemius.sdk.audience.internal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class AudienceConnectivityReceiver extends BroadcastReceiver {
	final AudienceEventManager manager;

	AudienceConnectivityReceiver(AudienceEventManager manager) {
		this.manager = manager;
	}

	@Override
	public final void onReceive(Context ctx, Intent intent) {
		if (!AudienceEventManager.isNetworkAvailable()) {
			/* Lost connection, stop sending */
			manager.stopSending();
		}
	}
}
