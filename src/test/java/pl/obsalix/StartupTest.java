/*
 * Drives the main screen under Robolectric and checks startup: log-in to the first account, the
 * update dialog when the stub server's minimum version is raised, the UpdateChecker's listener
 * callbacks, Netpanel page views reaching the stub server, and the lock and log-in state through
 * the lifecycle. Server fields a test changes are put back in finally blocks, so later tests see
 * the defaults again.
 */
package pl.obsalix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static pl.obsalix.Screens.*;

import android.app.AlertDialog;
import android.content.Intent;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import pl.obsalix.update.UpdateChecker;
import pl.obsalix.update.UpdateListener;

@RunWith(Screens.Runner.class)
@Config(shadows = Screens.Web.class)
public class StartupTest {

	@Before
	public void reset() throws Exception {
		Screens.reset();
	}

	static void account(String email) {
		// All accounts get the password pw, which the log-in test looks for in the POST.
		Screens.account(email, "pw", true);
	}

	/** Starts the main screen and waits for its log-in POST. */
	static ActivityController<PocztaObsalix> start(Intent intent) throws Exception {
		ActivityController<PocztaObsalix> c = Robolectric.buildActivity(PocztaObsalix.class, intent).setup();
		// setup can return before the log-in request goes out, so this waits until the Web shadow
		// has recorded its URL.
		await(() -> Web.post != null);
		return c;
	}

	static void page(PocztaObsalix a, String url) {
		Screens.page(a.webView, url);
	}

	/** Page-view hits the stub server got, once the Netpanel queue is sent. */
	static int hits() throws Exception {
		// hasPendingEvents is static and package-private in the Netpanel tracker, so it is reached
		// by reflection and invoked with a null receiver; the wait ends once its queue is empty.
		Method pending = Class.forName("com.gemius.sdk.audience.internal.NetpanelTrackerService").getDeclaredMethod("hasPendingEvents");
		pending.setAccessible(true);
		await(() -> !(Boolean) pending.invoke(null));
		return Screens.server().pageviews.size();
	}

	@Test
	public void supportedVersionLogsInToTheDefaultAccount() throws Exception {
		account("a@obsalix.pl");
		account("b@obsalix.pl"); // more than one: the analytics event is sent too
		start(null);
		assertTrue(Web.post, Web.post.startsWith("https://logowanie.obsalix.pl/poczta/zaloguj?"));
		// The account added first is the one logged in, and its @ is URL-encoded as %40.
		assertTrue(Web.post, Web.post.contains("&email=a%40obsalix.pl&pass=pw&"));
		assertSame(RuntimeEnvironment.getApplication(), PocztaApplication.getInstance());
	}

	@Test
	public void unsupportedVersionShowsTheUpdateDialogInsteadOfLogIn() throws Exception {
		account("a@obsalix.pl");
		// Raising the minimum to 2 brings up the update dialog; the finally puts 1 back even if
		// the wait times out.
		Screens.server().minVersionCode = 2;
		try {
			Robolectric.buildActivity(PocztaObsalix.class).setup();
			await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		} finally {
			Screens.server().minVersionCode = 1;
		}
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(dialog.getContext().getString(R.string.strUpdateTitle), shadowOf(dialog).getTitle().toString());
		assertNull(Web.post);
	}

	@Test
	public void updateCheckerTellsTheDismissalAndAnUnreachableServer() throws Exception {
		final String[] told = {null};
		UpdateChecker checker = new UpdateChecker(RuntimeEnvironment.getApplication(), new UpdateListener() {
			public void onNoUpdate() { told[0] = "no update"; }
			public void onDialogDismissed() { told[0] = "dismissed"; }
		});
		Screens.server().minVersionCode = 2;
		try {
			checker.checkForUpdate();
			await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		} finally {
			Screens.server().minVersionCode = 1;
		}
		assertNull(told[0]);
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		Screens.idle();
		assertEquals("dismissed", told[0]);

		hits(); // nothing in flight to the server while it is down
		// With the server stopped, the checker cannot reach it and reports onNoUpdate; the start
		// in finally brings the server back for later tests.
		Screens.server().stop();
		told[0] = null;
		try {
			checker.checkForUpdate();
			await(() -> told[0] != null);
		} finally {
			Screens.server().start();
		}
		assertEquals("no update", told[0]);
	}

	@Test
	public void firstStartAndEachNewMailPageSendOnePageView() throws Exception {
		account("a@obsalix.pl");
		// Counts are taken relative to before, because nothing here clears the server's page
		// views.
		int before = hits();
		PocztaObsalix a = start(null).get();
		assertEquals(before + 1, hits());
		// Mail 1 and mail 2 add one hit each and the repeat of mail 2 adds none, so with the
		// startup hit the total is before + 3.
		page(a, "http://poczta.obsalix.pl/touch/showmail,mid,1,fid,1,uid,u1");
		page(a, "http://poczta.obsalix.pl/touch/showmail,mid,2,fid,1,uid,u1");
		page(a, "http://poczta.obsalix.pl/touch/showmail,mid,2,fid,1,uid,u1");
		assertEquals(before + 3, hits());
		// Index before holds this test's first hit, the startup page view, in the
		// /_<millis>/redot.gif?id=…&et=view form.
		assertTrue(Screens.server().pageviews.get(before).matches("/_\\d+/redot\\.gif\\?id=\\w+&et=view"));
	}

	@Test
	public void resumeLocksStopUnlocksDestroyLogsOut() throws Exception {
		account("a@obsalix.pl");
		ActivityController<PocztaObsalix> c = start(null);
		PocztaApplication app = PocztaApplication.getInstance();
		Field loggedIn = PocztaApplication.class.getDeclaredField("loggedIn");
		loggedIn.setAccessible(true);
		// After setup the activity is resumed and the app is locked; pause and stop unlock it but
		// keep the session; only destroy clears loggedIn.
		assertTrue(app.isLocked());
		c.pause().stop();
		assertFalse(app.isLocked());
		assertTrue(loggedIn.getBoolean(app));
		c.destroy();
		assertFalse(loggedIn.getBoolean(app));
	}
}
