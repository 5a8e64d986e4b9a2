/*
 * Drains the NetpanelTrackerService event buffer one event at a time, sending each as an HTTP
 * request with a user agent and an optional UID cookie. A sent event is removed and resets the
 * retry delay. A failed event stays queued, and the thread sleeps for a growing delay. The loop
 * ends when the buffer is empty, a stop is requested, or the service reports no connection.
 */
package com.gemius.sdk.audience.internal;

import android.util.Log;

import com.gemius.sdk.audience.NetpanelConfig;
import com.gemius.sdk.audience.NetpanelEvent;
import com.gemius.sdk.internal.communication.HTTPUtils;
import com.gemius.sdk.internal.communication.UserAgentBuilder;

import java.net.URL;

final class NetpanelSendRunnable implements Runnable {
	@Override
	public final void run() {
		// Cleared at the start so that a stop flagged during an earlier run does not end this one
		// at once.
		NetpanelTrackerService.stopRequested = false;
		while (NetpanelTrackerService.hasPendingEvents() && !NetpanelTrackerService.stopRequested) {
			if (NetpanelTrackerService.isConnected) {
				// Send top event from buffer
				EventBuffer.BufferedEvent bufEvent = NetpanelTrackerService.nextEvent();
				if (bufEvent != null && bufEvent.event != null && bufEvent.event instanceof NetpanelEvent) {
					NetpanelEvent event = (NetpanelEvent)bufEvent.event;
					String uri = UtilsAudience.getUri(event);
					
					if (NetpanelTrackerService.devMode) {
						Log.d("DEV_TEST", "Netpanel final uri : " + uri);
					}
					
					boolean sent = false;
					try {
						URL url = new URL(uri);
						String ua;
						ua = event.getCustomUserAgent();
						if (ua == null) {
							ua = UserAgentBuilder.getUserAgent();
						}
						
						ua += UtilsAudience.getUserAgentSuffix();
						
						String cookie = null;
						if (NetpanelConfig.getSingleton().getNetPanelUID() != null ) {
							cookie = NetpanelConfig.getSingleton().getNetPanelUID();
						}
						
						HTTPUtils.doRequest(HTTPUtils.makeRequest(url,	ua, cookie, null), ua, cookie, null, null);
						sent = true;
					} catch (Throwable e) {}
					if (sent) {
						// The delay is in seconds, since the sleep below multiplies it by 1000.
						NetpanelTrackerService.retryDelay = 5;
						NetpanelTrackerService.removeSentEvent();
						NetpanelTrackerService.onEventSent();
					}
					if (!NetpanelTrackerService.stopRequested && !sent) {
						try {
							NetpanelTrackerService.increaseRetryDelay();
							Thread.sleep(NetpanelTrackerService.retryDelay * 1000);
						} catch (Exception e) {}
					}
				}
			} else {
				if (NetpanelTrackerService.devMode) {
					Log.d("DEV_TEST", "no connection");
				}
				// Without a connection the loop exits rather than waiting.
				NetpanelTrackerService.stopRequested = true;
			}
		}
		NetpanelTrackerService.senderFinished();
		NetpanelTrackerService.sendRemaining();
	}
}
