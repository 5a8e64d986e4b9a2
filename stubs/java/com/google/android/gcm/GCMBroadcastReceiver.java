package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// Stands in for the GCM client's broadcast receiver: hands GCM's broadcasts on to the app's GCMIntentService.
public class GCMBroadcastReceiver extends BroadcastReceiver {
	/**
	 * No wake lock is taken here, unlike the GCM client's receiver.
	 */
	@Override
	public final void onReceive(Context context, Intent intent) {
		context.startService(GCMRegistrar.toService(context, new Intent(intent)));
	}
}
