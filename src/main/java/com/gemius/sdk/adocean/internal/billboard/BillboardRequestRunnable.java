/*
 * Runs the billboard ad request: it sends the ad's request parameters and stores the response on
 * the ad. On success it posts the start runnable to the ad's handler and sends the loaded hit.
 */
package com.gemius.sdk.adocean.internal.billboard;

import com.gemius.sdk.adocean.internal.common.AdResponse;
import com.gemius.sdk.adocean.internal.communication.RequestJsonAd;
import com.gemius.sdk.adocean.internal.communication.TrackerService;
import com.gemius.sdk.internal.utils.SDKLog;

final class BillboardRequestRunnable implements Runnable {
	final BillboardAd ad;

	BillboardRequestRunnable(BillboardAd ad) {
		this.ad = ad;
	}

	@Override
	public final void run() {
		SDKLog.d("BillboardAd starting request thread");
		RequestJsonAd request = new RequestJsonAd();
		try {
			ad.adResponse = (AdResponse) request.sendRequest(ad.requestParams);
			if (ad.adResponse != null) {
				SDKLog.d("BillboardAd response received");
				ad.handler.post(ad.startRunnable);
				TrackerService.sendHit(ad.adResponse.getHitUrlOnLoaded());
			} else {
				// A null response is treated as a failure, the same as any thrown error.
				ad.reportFailure(new RuntimeException("Empty server response. Is placementId correct?"));
			}
		} catch (Throwable e) {
			ad.reportFailure(e);
		}
		ad.finishRequest();
		SDKLog.d("BillboardAd finishing request thread");
	}
}
