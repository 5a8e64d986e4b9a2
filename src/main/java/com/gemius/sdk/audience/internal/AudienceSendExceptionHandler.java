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
		AudienceEventManager.access$300(manager);
		AudienceEventManager.access$500(manager);
		manager.sendBuffer(buffered);
	}
}
