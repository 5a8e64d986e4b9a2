/*
 * Exercises the main mail screen, PocztaObsalix, whose WebView shows the touch mail pages. start
 * stores two accounts and launches it; tests then play page loads through the WebView client,
 * raise load and certificate errors, click menu items and call the page's mapp JavaScript bridge,
 * checking what the screen posts, loads, shows or starts. Screens.Web records the login post and
 * every loadUrl, so assertions read Web.post and Web.loads. The error dialog is read from the
 * activity's errorDialog field, and the screens it starts are taken one at a time from the
 * shadow's started-activity queue.
 */
package pl.obsalix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static pl.obsalix.Screens.Web;

import android.app.*;
import android.content.Intent;
import android.net.Uri;
import android.net.http.*;
import android.preference.PreferenceManager;
import android.view.*;
import android.webkit.*;
import android.widget.TextView;

import java.util.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.*;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;

@RunWith(Screens.Runner.class)
@Config(shadows = Screens.Web.class)
public class MainScreenTest {
	/**
	 * Tests append a value to LOGIN's b parameter to play the page the login ends on, as with -1,
	 * 99 or 5.
	 */
	static final String JAN = "jan@obsalix.pl", LOGIN = "https://logowanie.obsalix.pl/poczta/zaloguj?b=",
			TOUCH = "http://poczta.obsalix.pl/touch/", COMPOSE = TOUCH + "composemail,uid,u42";

	PocztaObsalix a;
	WebViewClient web;
	WebHandler.JsBridge mapp;

	@Before
	public void reset() throws Exception {
		// Set before reset so the update check during start finds this value on the server.
		Screens.server().minVersionCode = 1;
		Screens.reset();
	}

	/** Stores JAN (default) and a second account, starts the main screen and lets the update check end. */
	static PocztaObsalix start(boolean remember, Intent intent) throws Exception {
		// JAN is remembered only when remember is true, while the second account always is. The !=
		// compares references, which holds because the loop iterates over the JAN constant itself.
		for (String address : new String[] {JAN, "ola@obsalix.pl"})
			Screens.account(address, "p@ss w&rd=1", remember || address != JAN);
		AccountDatabase.getInstance(RuntimeEnvironment.getApplication()).passwordCache.clear();
		PocztaObsalix a = Robolectric.buildActivity(PocztaObsalix.class, intent).setup().get();
		// Waits up to 10 s for each thread whose class is in the update package, so the update
		// check's result is posted before idle runs it.
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getClass().getName().startsWith("pl.obsalix.update.")) t.join(10000);
		Screens.idle();
		return a;
	}

	void start(Intent intent) throws Exception {
		a = start(true, intent);
		web = shadowOf(a.webView).getWebViewClient();
		// The interface the activity registered as mapp, called directly as the page's script
		// would.
		mapp = (WebHandler.JsBridge) shadowOf(a.webView).getJavascriptInterface("mapp");
	}

	void page(String url) {
		Screens.page(a.webView, url);
	}

	void error(int code) {
		// Reports the error for the TOUCH address with an empty description; idle lets the dialog
		// it leads to show.
		web.onReceivedError(a.webView, code, "", TOUCH);
		Screens.idle();
	}

	/** Checks the error dialog's title and the code in its text. */
	void shows(String title, String code) {
		// The title reads null when the dialog is hidden, so a hidden dialog fails against any
		// expected title.
		assertEquals(title, a.errorDialog.isShowing() ? shadowOf(a.errorDialog).getTitle() : null);
		// Passing an empty code checks only the title, since every text contains the empty string.
		assertTrue(((TextView) a.errorDialog.findViewById(R.id.lblError)).getText().toString().contains(code));
	}

	void click(int button) {
		a.errorDialog.findViewById(button).performClick();
		Screens.idle();
	}

	String started() {
		Intent intent = shadowOf(a).getNextStartedActivity();
		// For one of the app's screens this gives its short class name plus its toEdit extra if
		// present, else its showSettings extra, printing null when neither is set; for anything
		// else, such as a browser link, it gives the data URI.
		return intent.getComponent() != null ? intent.getComponent().getShortClassName() + " " + intent.getStringExtra(intent.hasExtra("toEdit") ? "toEdit" : "showSettings") : intent.getData().toString();
	}

	@Test
	public void startPostsTheCredentialsToTheLoginAddressAndSavesThemForPush() throws Exception {
		start(null);
		// The credentials go form-encoded: @ as %40, space as +, & as %26 and = as %3D.
		assertTrue(Web.post, Web.post.startsWith("https://logowanie.obsalix.pl/poczta/zaloguj?referer="));
		assertTrue(Web.post, Web.post.contains("&email=jan%40obsalix.pl&pass=p%40ss+w%26rd%3D1&"));
		assertEquals(JAN, PreferenceManager.getDefaultSharedPreferences(a).getString("accountEmail", null));
		// After login, the push service is started.
		assertEquals(".GCMIntentService", shadowOf(a).getNextStartedService().getComponent().getShortClassName());
	}

	@Test
	public void aNotRememberedAccountWithoutPasswordOpensTheLogInEditor() throws Exception {
		a = start(false, null);
		// The editor is asked to require login, with JAN as the account to edit, and nothing is
		// posted.
		assertTrue(shadowOf(a).peekNextStartedActivity().getBooleanExtra("loginRequired", false));
		assertEquals(".AccountEditor " + JAN, started());
		assertNull(Web.post);
	}

	@Test
	public void invalidAccountPageOffersTheAccountEditor() throws Exception {
		start(null);
		page(LOGIN + "-1");
		shows("Nieprawidłowe konto", "");
		// Yes on the invalid-account dialog opens the editor for the current account.
		click(R.id.btnYes);
		assertEquals(".AccountEditor " + JAN, started());
	}

	@Test
	public void badSessionLogsInAgainOnceThenShowsTheLoginProblem() throws Exception {
		start(null);
		// Cleared so the assertion below sees only a post caused by the bad-session page.
		Web.post = null;
		page(LOGIN + "99");
		assertNotNull(Web.post);
		assertFalse(a.errorDialog.isShowing());
		Web.post = null;
		// The second bad-session page in a row gives up with code 100 and posts nothing.
		page(LOGIN + "99");
		shows("Problem z logowaniem", "(kod 100)");
		assertNull(Web.post);
	}

	@Test
	public void otherResultsAndForeignPagesOfferToLogInAgain() throws Exception {
		start(null);
		// Any other result, even with extra parameters, gives code 101, and Yes posts the login
		// again.
		page(LOGIN + "5&x=1");
		shows("Problem z logowaniem", "(kod 101)");
		Web.post = null;
		click(R.id.btnYes);
		assertNotNull(Web.post);
		// A page outside the app's hosts gives code 102, and No finishes the activity.
		page("http://example.com/");
		shows("Nieznany błąd", "(kod 102)");
		click(R.id.btnNo);
		assertTrue(a.isFinishing());
	}

	@Test
	public void connectionErrorsOfferToRetryOtherErrorsTheLoginProblem() throws Exception {
		start(null);
		// -2, -6, -7 and -8 are WebViewClient's host lookup, connect, I/O and timeout errors,
		// which get the no-connection title; -12 (bad URL) gets the login problem with its code in
		// the text.
		for (int code : new int[] {-2, -6, -7, -8, -12}) {
			error(code);
			shows(code == -12 ? "Problem z logowaniem" : "Brak połączenia", code == -12 ? "(kod -12)" : "");
			a.errorDialog.dismiss();
		}
		// Once logged in, Yes reloads the page and No finishes the activity.
		a.loggedIn = true;
		error(-2);
		click(R.id.btnYes);
		assertEquals(1, shadowOf(a.webView).getReloadInvocations());
		error(-2);
		click(R.id.btnNo);
		assertTrue(a.isFinishing());
	}

	@Test
	public void firstTouchPageLogsInKeepsTheSessionAndOpensThePendingMail() throws Exception {
		// Pending push state left by an earlier notification; with these values, the first touch
		// page goes on to mail 7.
		GCMIntentService.folderIds.add("3");
		GCMIntentService.lastMailId = 7;
		GCMIntentService.notifiedCount = 1;
		start(new Intent().putExtra("toLogin", JAN));
		// This cookie becomes the account's saved session, together with the WebView's user agent.
		CookieManager.getInstance().setCookie("obsalix.pl", "SID=ab12");
		page(TOUCH + "?uid=u42");
		assertTrue(a.loggedIn);
		assertEquals(JAN, a.getTitle());
		assertEquals("u42", a.uid);
		assertEquals("SID=ab12", a.accountData.cookie);
		assertEquals(a.webView.getSettings().getUserAgentString(), a.accountData.userAgent);
		assertEquals(TOUCH + "showmail,mid,7,fid,0,uid,u42", shadowOf(a.webView).getLastLoadedUrl());
		// The update check against the stub server ends in the new-version dialog once logged in.
		assertEquals("Nowa wersja", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		// A second first page after logging in again must not show that dialog again.
		a.loggedIn = false;
		page(TOUCH + "?uid=u42");
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	static String js(String field, String value) {
		// Builds the javascript: URL that fills one compose field; the value goes inside single
		// quotes, so a quote in it must arrive escaped as \'.
		return "javascript:document.getElementById('compose-" + field + "').value='" + value + "'";
	}

	@Test
	public void linksOpenComposeTheBrowserOrTheTerms() throws Exception {
		start(null);
		a.uid = "u42";
		// The app handles the mailto link itself (true). Its parameters are decoded and, once the
		// compose page loads, fill to, cc, subject and content in that order; %27 becomes an
		// escaped quote.
		assertTrue(web.shouldOverrideUrlLoading(a.webView, "mailto:ala+x@obsalix.pl?cc=ola@obsalix.pl&subject=Hej%20ty&body=a%27b"));
		page(COMPOSE);
		assertEquals(Arrays.asList(COMPOSE, js("to", "ala+x@obsalix.pl"), js("cc", "ola@obsalix.pl"), js("subject", "Hej ty"), js("content", "a\\'b")), Web.loads);
		// Other http links go to an outside app as a view intent.
		web.shouldOverrideUrlLoading(a.webView, "http://example.com/a");
		assertEquals("http://example.com/a", started());
		// Accepting the terms loads in the WebView (false), while rejecting them finishes the
		// activity.
		assertFalse(web.shouldOverrideUrlLoading(a.webView, "https://konto.obsalix.pl/poczta/akceptacja-mobile?op=accept"));
		web.shouldOverrideUrlLoading(a.webView, "https://konto.obsalix.pl/poczta/akceptacja-mobile?op=rejectAndLogout");
		Screens.idle();
		assertTrue(a.isFinishing());
	}

	@Test
	public void menuItemsLoadTheirPagesAndOpenTheirScreens() throws Exception {
		start(null);
		a.uid = "u42";
		// Each of these items loads a page built from uid, except search, which runs the page's
		// search bar toggle.
		for (int id : new int[] {R.id.mnuNewMail, R.id.mnuRefreshMails, R.id.mnuSearchMails, R.id.mnuFolderList}) shadowOf(a).clickMenuItem(id);
		assertEquals(Arrays.asList(COMPOSE, TOUCH + "getmails,fid,1,uid,u42", "javascript:TouchMail.searchBar.toggle();", TOUCH + "getfolders,uid,u42"), Web.loads);
		a.webView.loadUrl(TOUCH + "showmail,uid,u42,mid,12,mpid,3,fid,1");
		// Send on a shown mail opens compose carrying that mail's mid and mpid as amid and ampid.
		shadowOf(a).clickMenuItem(R.id.mnuSend);
		assertEquals(COMPOSE + ",amid,12,ampid,3", shadowOf(a.webView).getLastLoadedUrl());
		String screens = "";
		// Account settings gets the current address as showSettings; the other two get neither
		// extra, so started prints null for them.
		for (int id : new int[] {R.id.mnuAccountMgr, R.id.mnuAccountSettings, R.id.mnuDownloadManager}) {
			shadowOf(a).clickMenuItem(id);
			screens += started();
		}
		assertEquals(".AccountMgr null.AccountSettings " + JAN + ".DownloadManager null", screens);
		shadowOf(a).clickMenuItem(R.id.mnuHideApp);
		assertTrue(shadowOf(a).isTaskMovedToBack());
	}

	String visible() {
		// Builds the menu as the system would and lets onPrepareOptionsMenu set visibility; the
		// result has + or - for each item, in the listed order.
		Menu menu = new RoboMenu(a);
		a.onCreateOptionsMenu(menu);
		a.onPrepareOptionsMenu(menu);
		String s = "";
		for (int id : new int[] {R.id.mnuSend, R.id.mnuDownload, R.id.mnuNewMail, R.id.mnuRefreshMails, R.id.mnuSearchMails, R.id.mnuFolderList})
			s += menu.findItem(id).isVisible() ? "+" : "-";
		return s;
	}

	@Test
	public void composeModeShowsSendAndDownloadAndBackGoesBack() throws Exception {
		start(null);
		page("http://ud.obsalix.pl/getattach,nd,1,mid,12");
		// On an attachment page, only send and download show.
		assertEquals("++----", visible());
		// There, back steps back in the WebView history.
		shadowOf(a.webView).setCanGoBack(true);
		a.onBackPressed();
		assertEquals(1, shadowOf(a.webView).getGoBackInvocations());
		page(TOUCH + "getmails,fid,1");
		assertEquals("--++++", visible());
		// On the mail list, back is handed to the page's own handler.
		a.onBackPressed();
		assertEquals("javascript:TouchMail.utils.phoneBackButtonHandler()", shadowOf(a.webView).getLastLoadedUrl());
	}

	@Test
	public void sharedContentOpensComposeWithTheTextAndAsksForTheFiles() throws Exception {
		start(null);
		a.uid = "u42";
		Uri file = Uri.parse("content://files/1");
		// The shared text waits for the compose page to load; the stream is dealt with later.
		a.onNewIntent(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "It's").putExtra(Intent.EXTRA_STREAM, file));
		page(COMPOSE);
		// After compose loads, the app asks the page for its message id; the text is held until
		// the page answers through add.
		assertEquals(Arrays.asList(COMPOSE, "javascript:TouchMail.composition.publishMessageId()"), Web.loads);
		Thread bridge = new Thread(() -> mapp.add("m1"), "JavaBridge"); // the page's calls come on this thread
		bridge.start();
		bridge.join();
		// Web.loadUrl throws off the main thread, so the app must post the load to the main
		// looper; idle runs it.
		Screens.idle();
		assertEquals(js("content", "It\\'s"), shadowOf(a.webView).getLastLoadedUrl());
		// The shared files then lead to a permission request with code 31.
		assertEquals(31, shadowOf(a).getLastRequestedPermission().requestCode);
		// A multiple share is kept as a send intent that holds both streams.
		a.onNewIntent(new Intent(Intent.ACTION_SEND_MULTIPLE).putExtra(Intent.EXTRA_STREAM, new ArrayList<>(Arrays.asList(file, file))));
		assertEquals(Intent.ACTION_SEND, a.getIntent().getAction());
		assertEquals(2, a.getIntent().getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
		// A mailto view intent fills only the fields it has.
		a.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:ala@obsalix.pl?subject=Hej")));
		Web.loads.clear();
		page(COMPOSE);
		assertEquals(Arrays.asList(js("to", "ala@obsalix.pl"), js("subject", "Hej")), Web.loads);
	}

	int windows() {
		// Counts the views the window manager holds, so a newly shown window counts as one more.
		return ((ShadowWindowManagerImpl) Shadow.extract(a.getWindowManager())).getViews().size();
	}

	@Test
	public void bridgeHidesLogsOutAndShowsTheMenu() throws Exception {
		start(null);
		// hide moves the task back; logout opens the account manager and stops remembering JAN.
		mapp.hide();
		assertTrue(shadowOf(a).isTaskMovedToBack());
		mapp.logout();
		Screens.idle();
		assertEquals(".AccountMgr null", started());
		assertFalse(AccountDatabase.getInstance(a).getAccount(JAN).remember);
		mapp.add("m1");
		assertEquals(31, shadowOf(a).getLastRequestedPermission().requestCode);
		int windows = windows();
		// showSettings adds one window to the activity's window manager.
		mapp.showSettings();
		Screens.idle();
		assertEquals(windows + 1, windows());
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void aboutShowsTheVersionAndYearAndOpensTheLinks() throws Exception {
		start(null);
		shadowOf(a).clickMenuItem(R.id.mnuAbout);
		Activity about = Screens.next(a);
		assertEquals("Wersja 1.0", text(about, R.id.lblVersion));
		assertTrue(text(about, R.id.lblCopyright).startsWith("© " + Calendar.getInstance().get(Calendar.YEAR) + " "));
		about.findViewById(R.id.lblLicense).performClick();
		assertEquals("http://poczta.obsalix.pl/licencja", shadowOf(about).getNextStartedActivity().getDataString());
		about.findViewById(R.id.lblPrivacyPolicy).performClick();
		assertEquals("http://poczta.obsalix.pl/prywatnosc", shadowOf(about).getNextStartedActivity().getDataString());
	}

	/** Opens the alert the app asked for, checks its text; OK when asked. */
	static void alert(String text, boolean ok) {
		// AlertPrompt is built from the intent the app started it with, which makes it show its
		// dialog.
		Activity prompt = Robolectric.buildActivity(AlertPrompt.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		View view = shadowOf(dialog).getView();
		// The text is in either a custom TextView or the dialog's message.
		assertTrue((view != null ? ((TextView) view).getText() : shadowOf(dialog).getMessage()).toString().contains(text));
		if (ok) {
			// OK finishes the prompt activity and clears its showing flag.
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			Screens.idle();
			assertTrue(prompt.isFinishing());
			assertFalse(AlertPrompt.isShowing());
		}
	}

	@Test
	public void plainAlertShowsItsMessageAndOkClosesIt() {
		Application app = RuntimeEnvironment.getApplication();
		AlertPrompt.showBadGoogleAccountAlert(app);
		alert(app.getString(R.string.strBadGoogleAccountMessage), true);
	}

	SslErrorHandler ssl(String page, String url) {
		// Robolectric creates the handler without calling its constructor; the shadow records
		// whether cancel was called.
		SslErrorHandler handler = Shadow.newInstanceOf(SslErrorHandler.class);
		web.onPageStarted(a.webView, page, null);
		// The error is reported while the given page is the one started.
		web.onReceivedSslError(a.webView, handler, new SslError(SslError.SSL_UNTRUSTED, (SslCertificate) null, url));
		return handler;
	}

	@Test
	public void certificateErrorsShowAnHtmlAlertAndOutsideAMailCloseTheApp() throws Exception {
		start(null);
		shadowOf(a.webView).setCanGoBack(true);
		// Two errors from the same mail page: the handler is cancelled, the WebView goes back only
		// once, and only one alert is asked for, without ALERT_QUIT.
		ssl(TOUCH + "showmail,mid,7", "https://img.example.com/");
		assertTrue(((ShadowSslErrorHandler) Shadow.extract(ssl(TOUCH + "showmail,mid,7", "https://img.example.com/"))).wasCancelCalled());
		assertEquals(1, shadowOf(a.webView).getGoBackInvocations());
		assertFalse(shadowOf(a).peekNextStartedActivity().getBooleanExtra("ALERT_QUIT", true));
		alert("nieprawidłowym certyfikacie", true);
		assertNull(shadowOf(a).getNextStartedActivity());
		assertFalse(a.isFinishing());
		// On the login page, a certificate error finishes the activity and the alert carries
		// ALERT_QUIT; its text names the failing address.
		ssl(LOGIN, "https://logowanie.obsalix.pl/");
		assertTrue(a.isFinishing());
		assertTrue(shadowOf(a).peekNextStartedActivity().getBooleanExtra("ALERT_QUIT", false));
		alert(" https://logowanie.obsalix.pl/ ", false);
	}
}
