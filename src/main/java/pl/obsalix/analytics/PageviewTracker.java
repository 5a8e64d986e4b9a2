package pl.obsalix.analytics;

import android.content.Context;

import com.gemius.sdk.audience.NetpanelEvent;
import com.gemius.sdk.audience.internal.NetpanelTrackerService;

import pl.obsalix.R;

/** Sends the app's page views to the Gemius Netpanel hit collector. */
public final class PageviewTracker {
	/** Placeholder script identifier of the app's page views. */
	private static final String SCRIPT_IDENTIFIER = "0000000000000000000000";
	private static PageviewTracker instance = null;
	private final Context context;

	private PageviewTracker(Context context) {
		this.context = context;
	}

	/**
	 * Synchronized, so concurrent first calls still create only one instance.
	 */
	public static synchronized PageviewTracker getInstance(Context context) {
		if (instance == null) {
			// Keeps the application context, so the singleton holds no activity.
			instance = new PageviewTracker(context.getApplicationContext());
		}
		return instance;
	}

	public final void sendPageview() {
		// A new event on every call; the collector host comes from resources.
		NetpanelEvent event = new NetpanelEvent();
		event.setHitCollectorHost(context.getString(R.string.strStatHost));
		event.setScriptIdentifier(SCRIPT_IDENTIFIER);
		NetpanelTrackerService.addEvent(context, event);
	}
}
