package com.gemius.sdk.adocean.internal.billboard;

// Runnable that starts the ad and reports any failure back to it
final class BillboardStartRunnable implements Runnable {
	final BillboardAd ad;

	BillboardStartRunnable(BillboardAd ad) {
		this.ad = ad;
	}

	@Override
	public final void run() {
		try {
			// Any Exception thrown while starting is handed back to the ad, so it never escapes
			// the runnable.
			ad.startAd();
		} catch (Exception e) {
			ad.reportFailure(e);
		}
	}
}
