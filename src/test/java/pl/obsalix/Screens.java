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
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.shadows.ShadowWebView;

import pl.obsalix.stub.StubServer;

/** Test helper: the stub server, and following the screens the app opens as Android would. */
public final class Screens {
	/**
	 * One server per JVM, kept across tests.
	 */
	static StubServer server;

	/** Runs the tests with org.apache.http whole from httpclient: android-all's few classes of it don't fit httpclient's for https. */
	public static class Runner extends RobolectricTestRunner {
		public Runner(Class<?> testClass) throws InitializationError {
			super(testClass);
		}

		@Override
		protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
			return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method)).doNotAcquirePackage("org.apache.http.").build();
		}
	}

	/** Keeps the last post and every load of the WebView (ShadowWebView keeps neither). */
	@Implements(WebView.class)
	public static class Web extends ShadowWebView {
		static String post;
		static List<String> loads = new ArrayList<>();

		@Implementation
		protected void postUrl(String url, byte[] data) {
			// The body is appended to the URL, so tests can check address and fields in one
			// string.
			post = url + "?" + new String(data);
		}

		@Implementation
		protected void loadUrl(String url) {
			// as a real WebView, it takes calls on the UI thread only
			if (Looper.myLooper() != Looper.getMainLooper()) throw new IllegalStateException("WebView called on thread " + Thread.currentThread().getName());
			loads.add(url);
			// super keeps the last loaded URL for getLastLoadedUrl().
			super.loadUrl(url);
		}
	}

	/** Starts the stub server once per JVM, serving files from target/served. */
	static synchronized StubServer server() throws IOException {
		if (server == null) {
			File dir = new File("target/served");
			// serve() in the tests writes its files here too.
			dir.mkdirs();
			server = new StubServer(dir).start();
		}
		return server;
	}

	/** Starts the stub server if needed and forgets the app's static state of an earlier test (Robolectric gives each test a new app). */
	static void reset() throws Exception {
		server();
		// Reached by reflection, so a renamed field throws NoSuchFieldException here instead of
		// leaving old state behind.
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
		// Polls every 10 ms. The timeout is checked before idle(), so a condition that never holds
		// fails instead of looping.
		for (long end = System.currentTimeMillis() + 20000; !done.call(); Thread.sleep(10)) {
			Assert.assertTrue("timed out", System.currentTimeMillis() < end);
			idle();
		}
	}

	/** Plays a page the WebView would load. */
	static void page(WebView web, String url) {
		// Started before finished, in the order a real WebView reports them.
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
		// An intent without a component, such as opening a URL, ends the chain.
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
		// Stops at the first screen that opens nothing. Screens that keep opening each other would
		// never end.
		for (Activity next = next(activity); next != null; next = next(next)) activity = next;
		return activity;
	}

	/** Draws the activity's window into a PNG file. */
	static void savePicture(Activity activity, File file) throws IOException {
		View root = activity.getWindow().getDecorView();
		// Before layout the size can be 0, which createBitmap rejects, so the bitmap is at least
		// 1×1.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
