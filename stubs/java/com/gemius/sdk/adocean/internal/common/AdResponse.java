package com.gemius.sdk.adocean.internal.common;

// Stands in for Gemius' AdOcean ad response (plain).
public class AdResponse {
	private String hitUrlOnLoaded;

	public String getHitUrlOnLoaded() {
		return hitUrlOnLoaded;
	}
}
