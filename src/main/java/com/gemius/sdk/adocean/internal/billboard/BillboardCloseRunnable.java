/*
 * Closes a billboard ad: detaches and drops its banner view, hides the ad, tells any listener it
 * closed and is invisible, then calls finishClosing.
 */
package com.gemius.sdk.adocean.internal.billboard;

import android.view.View;

final class BillboardCloseRunnable implements Runnable {
	final BillboardAd ad;

	BillboardCloseRunnable(BillboardAd ad) {
		this.ad = ad;
	}

	@Override
	public final void run() {
		if (ad.bannerView != null) {
			ad.removeView(ad.bannerView);
		}
		ad.dropBanner();
		ad.setVisibility(View.GONE);
		if (ad.listener != null) {
			ad.listener.onClosed();
			ad.listener.setIsAdVisible(false);
		}
		ad.finishClosing();
	}
}
