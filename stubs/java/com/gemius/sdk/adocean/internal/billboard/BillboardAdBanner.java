package com.gemius.sdk.adocean.internal.billboard;

// Stands in for Gemius' AdOcean billboard banner (plain).
final class BillboardAdBanner {
	/** Takes a touch on the banner. */
	void handleTouch() {
	}
}
