/*
 * Serializable wrappers for buffered audience events: a clone of the event stamped with the time
 * it was buffered, and a holder for a queue of them.
 */
package com.gemius.sdk.audience.internal;

import com.gemius.sdk.audience.BaseEvent;

import java.io.Serializable;
import java.util.Queue;

abstract class EventBuffer {
	static final class BufferedEvent implements Serializable {
		BufferedEvent(BaseEvent event) {
			try {
				this.event = (BaseEvent)event.clone();
				timestamp = System.currentTimeMillis();
			} catch (CloneNotSupportedException e) {
				e.printStackTrace();
				// If cloning fails, the original event is kept and timestamp stays 0.
				this.event = event;
			}
		}
		
		private static final long serialVersionUID = 1L;

		BaseEvent event;
		long timestamp;
	}
	
	static final class EventQueueHolder implements Serializable {
		private static final long serialVersionUID = 1L;
		public Queue queue;
		
		public EventQueueHolder(Queue queue) {
			this.queue = queue;
		}
	}
}
