/*
 * Logs a throwable that escapes the billboard request thread, then calls finishRequest, as the
 * request runnable's normal path also does.
 */
package com.gemius.sdk.adocean.internal.billboard;

import com.gemius.sdk.internal.utils.SDKLog;

final class BillboardRequestExceptionHandler implements Thread.UncaughtExceptionHandler {
	final BillboardAd ad;

	BillboardRequestExceptionHandler(BillboardAd ad) {
		this.ad = ad;
	}

	@Override
	public final void uncaughtException(Thread thread, Throwable e) {
		SDKLog.e("BillboardAd Exception in request thread", e);
		ad.finishRequest();
	}
}
