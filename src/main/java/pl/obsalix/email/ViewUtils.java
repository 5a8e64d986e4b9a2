package pl.obsalix.email;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.Window;

import java.lang.reflect.Field;

public final class ViewUtils {

	/** Opens the address in a browser. */
	public static void openUrl(Context context, String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		if (!(context instanceof Activity)) {
			// From a non-activity context, startActivity needs a new task.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			// With no browser, the URL is only logged.
			Log.w("PocztaObsalix/ViewUtils/openUrl", "No activity for " + url);
		}
	}

	/**
	 * Puts the window's requested features back to the defaults, so that a title feature that
	 * conflicted with them can be requested again. The platform keeps them in private fields.
	 */
	public static void resetWindowFeatures(Window window) throws Exception {
		int features = Window.getDefaultFeatures(window.getContext());
		// Both sets are overwritten, since the window records all requested features and locally
		// requested ones separately. A missing field throws to the caller.
		for (String name : new String[] {"mFeatures", "mLocalFeatures"}) {
			Field field = Window.class.getDeclaredField(name);
			field.setAccessible(true);
			field.setInt(window, features);
		}
	}
}
