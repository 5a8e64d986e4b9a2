/*
 * Tests push mail. gcm broadcasts a registration or receive intent as the push service would, then
 * runs by hand the intent service that the broadcast started. Two accounts, A and B, are stored
 * before each test. The tests check the server registrations made on login and removed on logout
 * or account deletion, the notification text, its sound and the widget count, and which touch page
 * the app opens from a notification or when it is already in front. start, page and the
 * one-argument account come from the static imports.
 */
package pl.obsalix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static pl.obsalix.Screens.*;
import static pl.obsalix.StartupTest.*;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.google.android.gcm.GCMRegistrar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(Screens.Runner.class)
@Config(shadows = Screens.Web.class)
public class PushTest {
	static final String A = "a@obsalix.pl", B = "b@obsalix.pl", TOUCH = "http://poczta.obsalix.pl/touch/";
	Application app = RuntimeEnvironment.getApplication();
	NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

	@Before
	public void reset() throws Exception {
		Screens.reset();
		account(A);
		account(B);
	}

	/** Broadcasts as GCM would, REGISTRATION or RECEIVE with extras as name, value pairs, and runs the service it starts. */
	void gcm(String action, String... extras) {
		Intent intent = new Intent("com.google.android.c2dm.intent." + action).addCategory(app.getPackageName());
		// Extras come as name, value pairs; an odd count would index past the end.
		for (int i = 0; i < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
		// Cleared so that getNextStartedService below returns the service this broadcast started,
		// not one left from earlier.
		shadowOf(app).clearStartedServices();
		app.sendBroadcast(intent);
		// Broadcasts are delivered on the main looper, so idle runs the receiver.
		idle();
		run(shadowOf(app).getNextStartedService());
	}

	static void run(Intent intent) {
		// Runs the intent through the service's onHandleIntent on this thread, then destroys the
		// service.
		Robolectric.buildIntentService(GCMIntentService.class, intent).create().handleIntent().destroy();
	}

	void push(String email, String mid, String fid) {
		gcm("RECEIVE", "email", email, "mid", mid, "fid", fid);
	}

	/** Opens the app from the notification, plays its first touch page and returns the address it goes on to. */
	String open() throws Exception {
		// The notification's content intent holds the intent that starts the main screen; playing
		// the first touch page with uid u1 logs in and lets the app load the page for the pending
		// mails.
		Notification n = shadowOf(nm).getNotification(0);
		PocztaObsalix a = start(shadowOf(n.contentIntent).getSavedIntent()).get();
		page(a, TOUCH + "?uid=u1");
		return shadowOf(a.webView).getLastLoadedUrl();
	}

	@Test
	public void logInRegistersLogOutAndDeletionUnregister() throws Exception {
		PocztaObsalix a = start(null).get();
		run(shadowOf(app).getNextStartedService()); // GCMRegistrar.register's answer
		String id = GCMRegistrar.getRegistrationId(app);
		// The registration reaches the server from a background thread, so the test waits for it
		// with await.
		await(() -> Screens.server().registrations.contains(A + "|pw|" + id));

		// Logging out unregisters A and stops remembering it.
		shadowOf(a).clickMenuItem(R.id.mnuLogOut);
		await(() -> Screens.server().unregistrations.contains(A + "|" + id));
		assertFalse(AccountDatabase.getInstance(app).getAccount(A).remember);

		AccountSettings s = Robolectric.buildActivity(AccountSettings.class, new Intent().putExtra("showSettings", B)).setup().get();
		// Dialog 1 of the settings screen, confirmed, deletes account B and unregisters it.
		s.showDialog(1);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		await(() -> Screens.server().unregistrations.contains(B + "|" + id));
		assertNull(AccountDatabase.getInstance(app).getAccount(B));
	}

	@Test
	public void pushesWithTheAppClosedNotifyCountOnTheWidgetAndOpenTheFolderList() throws Exception {
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
		int widget = widgets.createWidget(NotificationWidget.class, R.layout.wdg_notification);
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("notificationSound", "content://sound/1").commit();
		// Two pushes for different accounts: the text counts 2 and names the account of the last
		// one, B.
		push(A, "5", "1");
		push(B, "6", "2");
		Notification n = shadowOf(nm).getNotification(0);
		assertEquals(app.getString(R.string.strNotifyNewMail, 2, B), n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals("content://sound/1", n.sound.toString());
		TextView count = widgets.getViewFor(widget).findViewById(R.id.lblCount);
		assertEquals("2", count.getText().toString());
		// Clicking the widget opens the app for the last pushed account.
		widgets.getViewFor(widget).performClick();
		assertEquals(B, shadowOf(app).getNextStartedActivity().getStringExtra("toLogin"));

		// Mails in different folders lead to the folder list, and the login is for B.
		assertEquals(TOUCH + "getfolders,uid,u1", open());
		assertTrue(Web.post, Web.post.contains("&email=b%40obsalix.pl&"));
		// Opening the app resets the widget count and clears the notifications.
		assertEquals("0", ((TextView) widgets.getViewFor(widget).findViewById(R.id.lblCount)).getText().toString());
		assertEquals(0, shadowOf(nm).size());
	}

	@Test
	public void aNotificationOfADeletedAccountLogsInToTheDefault() throws Exception {
		push(A, "5", "1");
		// After A is removed, its notification logs in with B, the remaining account.
		AccountDatabase.getInstance(app).removeAccount(AccountDatabase.getInstance(app).getAccount(A));
		PocztaObsalix a = start(shadowOf(shadowOf(nm).getNotification(0).contentIntent).getSavedIntent()).get();
		assertTrue(Web.post, Web.post.contains("&email=b%40obsalix.pl&"));
		page(a, TOUCH + "?uid=u1");
		assertTrue(a.loggedIn);
	}

	@Test
	public void oneNewMailOpensThatMail() throws Exception {
		push(A, "5", "1");
		assertEquals(TOUCH + "showmail,mid,5,fid,0,uid,u1", open());
	}

	@Test
	public void severalMailsInOneFolderOpenThatFolder() throws Exception {
		push(A, "5", "3");
		push(A, "6", "3");
		assertEquals(TOUCH + "getmails,fid,3,uid,u1", open());
	}

	@Test
	public void pushForAnUnknownAccountIsIgnored() {
		// An address with no stored account neither notifies nor counts.
		push("x@obsalix.pl", "5", "1");
		assertEquals(0, shadowOf(nm).size());
		assertEquals(0, GCMIntentService.notifiedCount);
	}

	@Test
	public void pushWithTheAppInFrontOnItsAccountGoesToTheApp() throws Exception {
		ActivityController<PocztaObsalix> c = start(null);
		PocztaObsalix a = c.get();
		// Once logged in with A, a push for A is handed to the running screen with msgCount 1
		// instead of notifying.
		page(a, TOUCH + "?uid=u1");
		push(A, "5", "1");
		Intent handed = shadowOf(app).getNextStartedActivity();
		assertEquals(1, handed.getIntExtra("msgCount", 0));
		c.newIntent(handed); // on the list: refreshed
		assertEquals(TOUCH + "getmails,fid,1,uid,u1", shadowOf(a.webView).getLastLoadedUrl());
		assertEquals(0, shadowOf(nm).size());

		a.webView.loadUrl(TOUCH + "showmail,mid,3,fid,1,uid,u1");
		push(A, "6", "1");
		c.newIntent(shadowOf(app).getNextStartedActivity()); // reading a mail: left alone, notified
		assertEquals(TOUCH + "showmail,mid,3,fid,1,uid,u1", shadowOf(a.webView).getLastLoadedUrl());
		// The notification counts only this second mail.
		assertEquals(app.getString(R.string.strNotifyNewMail, 1, A),
				shadowOf(nm).getNotification(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}

	@Test
	public void accountMissingShowsTheBadGoogleAccountAlert() {
		// A registration error of ACCOUNT_MISSING starts AlertPrompt with the bad Google account
		// title.
		gcm("REGISTRATION", "error", "ACCOUNT_MISSING");
		Intent alert = shadowOf(app).getNextStartedActivity();
		assertEquals(AlertPrompt.class.getName(), alert.getComponent().getClassName());
		assertEquals(R.string.strBadGoogleAccountTitle, alert.getIntExtra("ALERT_TITLE", 0));
	}
}
