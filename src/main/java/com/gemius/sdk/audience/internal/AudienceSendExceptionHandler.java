/*
 * Recovers when the audience send thread dies: logs the throwable, marks the sender finished,
 * calls sendRemaining, and sends the buffer again with the same buffered flag.
 */
package com.gemius.sdk.audience.internal;

import com.gemius.sdk.internal.utils.SDKLog;

final class AudienceSendExceptionHandler implements Thread.UncaughtExceptionHandler {
	private final boolean buffered;
	final AudienceEventManager manager;

	AudienceSendExceptionHandler(AudienceEventManager manager, boolean buffered) {
		this.manager = manager;
		this.buffered = buffered;
	}

	@Override
	public final void uncaughtException(Thread thread, Throwable e) {
		SDKLog.w("Exception " + e.toString());
		manager.senderFinished();
		manager.sendRemaining();
		manager.sendBuffer(buffered);
	}
}
