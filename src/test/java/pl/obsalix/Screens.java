package pl.obsalix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Assert;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import pl.obsalix.stub.StubServer;

/** Test helper: the stub server, and following the screens the app opens as Android would. */
public final class Screens {
	static StubServer server;

	/** Keeps the last post and every load of the WebView (ShadowWebView keeps neither). */
	@Implements(WebView.class)
	public static class Web extends ShadowWebView {
		static String post;
		static List<String> loads = new ArrayList<>();

		@Implementation
		protected void postUrl(String url, byte[] data) {
			post = url + "?" + new String(data);
		}

		@Implementation
		protected void loadUrl(String url) {
			loads.add(url);
			super.loadUrl(url);
		}
	}

	/** Starts the stub server once per JVM, serving files from target/served. */
	static synchronized StubServer server() throws IOException {
		if (server == null) {
			File dir = new File("target/served");
			dir.mkdirs();
			server = new StubServer(dir).start();
		}
		return server;
	}

	/** Starts the stub server if needed and forgets the app's static state of an earlier test (Robolectric gives each test a new app). */
	static void reset() throws Exception {
		server();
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
		Web.post = null;
		Web.loads.clear();
	}

	/** Stores an account as the editor would. */
	static void account(String address, String password, boolean remember) {
		AccountDatabase.Account account = new AccountDatabase.Account();
		account.address = address;
		account.password = password;
		account.remember = remember;
		AccountDatabase.getInstance(RuntimeEnvironment.getApplication()).addAccount(account);
	}

	/** Waits (up to 20 s) for what a background thread does, running the main looper meanwhile. */
	static void await(Callable<Boolean> done) throws Exception {
		for (long end = System.currentTimeMillis() + 20000; !done.call(); Thread.sleep(10)) {
			Assert.assertTrue("timed out", System.currentTimeMillis() < end);
			idle();
		}
	}

	/** Plays a page the WebView would load. */
	static void page(WebView web, String url) {
		shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
		shadowOf(web).getWebViewClient().onPageFinished(web, url);
		idle();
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
