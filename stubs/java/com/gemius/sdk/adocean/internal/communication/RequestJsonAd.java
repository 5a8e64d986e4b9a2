package com.gemius.sdk.adocean.internal.communication;

import java.util.Map;

// Stands in for Gemius' AdOcean ad request (plain: there is no ad server, so no ad).
public class RequestJsonAd {
	public Object sendRequest(Map<String, String> params) {
		return null;
	}
}
