package com.gemius.sdk.audience.internal;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.gemius.sdk.audience.NetpanelEvent;

import java.util.LinkedList;
import java.util.Queue;

// Stands in for Gemius' Netpanel tracker service: queues events, NetpanelSendRunnable sends them.
public final class NetpanelTrackerService {
	static volatile boolean stopRequested;
	static volatile boolean isConnected;
	static boolean devMode;
	/** Seconds to wait before sending a failed event again. */
	static volatile int retryDelay = 5;
	private static final Queue<EventBuffer.BufferedEvent> queue = new LinkedList<EventBuffer.BufferedEvent>();
	private static Thread sender;

	public static synchronized void addEvent(Context context, NetpanelEvent event) {
		NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
				.getActiveNetworkInfo();
		isConnected = network != null && network.isConnected();
		queue.add(new EventBuffer.BufferedEvent(event));
		restartSending();
	}

	static synchronized boolean hasPendingEvents() {
		return !queue.isEmpty();
	}

	static synchronized EventBuffer.BufferedEvent nextEvent() {
		return queue.peek();
	}

	/** Drops the event just sent. */
	static synchronized void removeSentEvent() {
		queue.poll();
	}

	static void onEventSent() {
		if (devMode) {
			Log.d("DEV_TEST", "Netpanel event sent");
		}
	}

	/** Doubles the retry delay, up to a minute. */
	static synchronized void increaseRetryDelay() {
		retryDelay = Math.min(retryDelay * 2, 60);
	}

	/** Marks the sender finished. */
	static synchronized void senderFinished() {
		sender = null;
	}

	/** Sends what was queued while the sender was finishing, unless it stopped for want of a network. */
	static void sendRemaining() {
		if (!stopRequested) {
			restartSending();
		}
	}

	static synchronized void restartSending() {
		if (sender == null && !queue.isEmpty()) {
			sender = new Thread(new NetpanelSendRunnable(), "NetpanelSender");
			sender.setUncaughtExceptionHandler(new NetpanelExceptionHandler());
			sender.start();
		}
	}
}
