package com.gemius.sdk.audience.internal;

final class AudienceSendRunnable implements Runnable {
	private final boolean buffered;
	final AudienceEventManager manager;

	AudienceSendRunnable(AudienceEventManager manager, boolean buffered) {
		this.manager = manager;
		this.buffered = buffered;
	}

	@Override
	public final void run() {
		// Order matters: the send step first, then the two follow-up steps, matching the order
		// used on failure.
		AudienceEventManager.access$100(manager, buffered);
		AudienceEventManager.access$300(manager);
		AudienceEventManager.access$500(manager);
	}
}
