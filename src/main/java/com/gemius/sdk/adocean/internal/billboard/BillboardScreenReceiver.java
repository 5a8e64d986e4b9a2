/*
 * Ties the billboard's refresh to the screen: screen-off disables refresh only while the ad is in
 * the foreground, and unlocking resets it only then.
 */
package com.gemius.sdk.adocean.internal.billboard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.gemius.sdk.internal.utils.SDKLog;

// Receiver for screen sleep / wake events
final class BillboardScreenReceiver extends BroadcastReceiver {
	final BillboardAd ad;

	BillboardScreenReceiver(BillboardAd ad) {
		this.ad = ad;
	}

	@Override
	public final void onReceive(Context ctx, Intent intent) {
		if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
			if (ad.isInForeground) {
				SDKLog.d("BillboardAd Screen sleep with ad in foreground, disable refresh");
				ad.disableRefresh();
			} else {
				SDKLog.d("BillboardAd Screen sleep but ad in background; refresh should already be disabled");
			}
		} else if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
			if (ad.isInForeground) {
				ad.resetRefresh();
				SDKLog.d("BillboardAd Screen wake / ad in foreground, reset refresh");
			} else {
				SDKLog.d("BillboardAd Screen wake but ad in background; don't enable refresh");
			}
		}
	}
}
