package com.gemius.sdk.adocean.internal.billboard;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.gemius.sdk.adocean.internal.common.AdResponse;
import com.gemius.sdk.internal.utils.SDKLog;

import java.util.Map;

// Stands in for Gemius' AdOcean billboard view (plain: shows no ad).
public class BillboardAd extends FrameLayout {
	View bannerView;
	Listener listener;
	AdResponse adResponse;
	Map<String, String> requestParams;
	final Handler handler = new Handler(Looper.getMainLooper());
	final Runnable startRunnable = new BillboardStartRunnable(this);
	boolean isInForeground;

	public BillboardAd(Context context) {
		super(context);
	}

	interface Listener {
		void onClosed();

		void setIsAdVisible(boolean visible);
	}

	/** Starts the loaded ad. */
	void startAd() {
	}

	/** Reports a failed request or start. */
	void reportFailure(Throwable e) {
		SDKLog.e("BillboardAd failed", e);
	}

	/** Ends a request. */
	void finishRequest() {
	}

	/** Drops the closed banner. */
	void dropBanner() {
		bannerView = null;
	}

	void finishClosing() {
	}

	void disableRefresh() {
	}

	void resetRefresh() {
	}
}
