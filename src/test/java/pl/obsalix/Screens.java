package pl.obsalix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.robolectric.Robolectric;

import pl.obsalix.stub.StubServer;

/** Test helper: the stub server, and following the screens the app opens as Android would. */
final class Screens {
	static StubServer server;

	/** Starts the stub server once per JVM, serving files from target/served. */
	static synchronized StubServer server() throws IOException {
		if (server == null) {
			File dir = new File("target/served");
			dir.mkdirs();
			server = new StubServer(dir).start();
		}
		return server;
	}

	/** Forgets the app's static state of an earlier test (Robolectric gives each test a new app). */
	static void reset() throws Exception {
		setStatic(AccountDatabase.class, "instance", null);
		setStatic(PocztaObsalix.class, "servicesInitialized", false);
		setStatic(WebHandler.class, "lastUrl", null);
		setStatic(pl.obsalix.analytics.PageviewTracker.class, "instance", null);
		setStatic(GCMIntentService.class, "password", null);
		GCMIntentService.folderIds.clear();
		GCMIntentService.lastMailId = -1;
		GCMIntentService.notifiedCount = 0;
		GCMIntentService.skippedCount = 0;
		AlertPrompt.showing = false;
		DownloadManager.visible = null;
	}

	private static void setStatic(Class<?> type, String name, Object value) throws Exception {
		java.lang.reflect.Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	/** Runs what the main thread has queued. */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Starts the activity that the given one asked for, if any, and returns it (or null). */
	static Activity next(Activity from) {
		idle();
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null || intent.getComponent() == null) return null;
		try {
			Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			return Robolectric.buildActivity(type, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Follows the chain of screens the activity opens and returns the last one. */
	static Activity follow(Activity activity) {
		for (Activity next = next(activity); next != null; next = next(next)) activity = next;
		return activity;
	}

	/** Draws the activity's window into a PNG file. */
	static void savePicture(Activity activity, File file) throws IOException {
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
