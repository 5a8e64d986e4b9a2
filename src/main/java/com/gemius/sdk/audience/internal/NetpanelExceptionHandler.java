/*
 * Logs a throwable that kills the Netpanel send thread, then marks the sender finished, calls
 * sendRemaining and restarts sending.
 */
package com.gemius.sdk.audience.internal;

import com.gemius.sdk.internal.utils.SDKLog;

final class NetpanelExceptionHandler implements Thread.UncaughtExceptionHandler {
	@Override
	public final void uncaughtException(Thread thread, Throwable e) {
		SDKLog.w("Exception " + e.toString());
		NetpanelTrackerService.senderFinished();
		NetpanelTrackerService.sendRemaining();
		NetpanelTrackerService.restartSending();
	}
}
