/*
 * Sends events for the manager with the given buffered flag, then marks the sender finished and
 * calls sendRemaining, in that order.
 */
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
		manager.send(buffered);
		manager.senderFinished();
		manager.sendRemaining();
	}
}
