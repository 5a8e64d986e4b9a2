package com.gemius.sdk.adocean.internal.communication;

// Stands in for Gemius' AdOcean hit tracker (plain: sends nothing).
public final class TrackerService {
	public static void sendHit(String url) {
	}
}
