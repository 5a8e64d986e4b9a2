/*
 * WebView for a billboard banner: move events are consumed so the page cannot scroll, and every
 * other touch notifies the banner before normal WebView handling.
 */
package com.gemius.sdk.adocean.internal.billboard;

import android.content.Context;
import android.view.MotionEvent;
import android.webkit.WebView;

final class BillboardBannerWebView extends WebView {
	final BillboardAdBanner banner;

	BillboardBannerWebView(BillboardAdBanner banner, Context ctx) {
		super(ctx);
		this.banner = banner;
	}

	@Override
	public final boolean onTouchEvent(MotionEvent event) {
		boolean handled;
		// Move events are swallowed to block scrolling; other touches go through
		if (event.getAction() == MotionEvent.ACTION_MOVE) {
			handled = true;
		} else {
			// Called before the WebView handles down, up and other non-move actions.
			banner.handleTouch();
			handled = super.onTouchEvent(event);
		}
		return handled;
	}
}
