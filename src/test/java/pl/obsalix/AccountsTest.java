/*
 * Robolectric tests, run by Screens.Runner, for the account editor, the account manager and the
 * account settings screens. Each test drives real views through small helpers, and most actions
 * are followed by Screens.idle before anything is asserted. Results come from activity shadows,
 * and stored passwords are checked by querying the accounts table directly. Logouts and deletions
 * are checked against the unregistrations recorded by Screens.server(). That list is cleared
 * before each test, so a test sees only its own unregistrations.
 */
package pl.obsalix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.media.RingtoneManager;
import android.net.Uri;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(Screens.Runner.class)
public class AccountsTest {
	/**
	 * The order of adding matters: in these tests the first account added is the default and fills
	 * row 0 of the manager's list.
	 */
	static final String A = "a@x.pl", B = "b@x.pl";
	List<String> unreg;

	@Before
	public void reset() throws Exception {
		Screens.reset();
		// awaitUnregister compares against the whole list, so leftovers from an earlier test would
		// fail it.
		unreg = Screens.server().unregistrations;
		unreg.clear();
	}

	static AccountDatabase db() {
		return AccountDatabase.getInstance(RuntimeEnvironment.getApplication());
	}

	static void add(String address, boolean remember) {
		Screens.account(address, "pw", remember);
	}

	static <T extends Activity> T open(Class<T> type, Intent intent) {
		// setup takes the activity through create, start and resume before the test touches its
		// views.
		T a = Robolectric.buildActivity(type, intent).setup().get();
		Screens.idle();
		return a;
	}

	static Intent edit(String address) {
		return new Intent().putExtra("toEdit", address);
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		Screens.idle();
	}

	/**
	 * The same button adds a new account, saves an edit and, in login mode, logs in.
	 */
	static void save(Activity editor, String address, String password) {
		((TextView) editor.findViewById(R.id.txtEmail)).setText(address);
		((TextView) editor.findViewById(R.id.txtPass)).setText(password);
		click(editor, R.id.btnAdd);
	}

	static void error(Activity editor, int message) {
		assertEquals(editor.getString(message), text(editor, R.id.lblError));
	}

	/** The address an activity returned with RESULT_OK. */
	static String toLogin(Activity a) {
		// Asserted first, so a missing or different result fails here rather than as a null extra.
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		return shadowOf(a).getResultIntent().getStringExtra("toLogin");
	}

	/** Hands the child's result back to the activity that started it. */
	static void result(Activity from, Activity child) {
		shadowOf(from).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		Screens.idle();
	}

	static String next(Activity a) {
		return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
	}

	static String stored(String address) {
		// Reads the raw pass column, so the tests can see the stored form, an encrypted value or
		// "*", rather than what getAccount returns.
		return DatabaseUtils.stringForQuery(db().dbHelper.getReadableDatabase(), "select pass from accounts where address=?", new String[] {address});
	}

	static ListView list(Activity m) {
		return m.findViewById(R.id.lstAccounts);
	}

	static boolean star(Activity m, int row) {
		// Index 2 of getCompoundDrawables is the right-hand drawable; the default account's row
		// has one there.
		return ((TextView) list(m).getAdapter().getView(row, null, list(m))).getCompoundDrawables()[2] != null;
	}

	/** Long-presses a row and picks a context menu item; returns the item's title. */
	static String menu(Activity m, int row, int item) {
		// The long press opens the context menu as an alert dialog, and pick chooses from that
		// latest dialog.
		list(m).getChildAt(row).performLongClick();
		return pick(item);
	}

	static String pick(int item) {
		ListView items = ShadowAlertDialog.getLatestAlertDialog().getListView();
		String title = items.getItemAtPosition(item).toString();
		items.performItemClick(null, item, item);
		Screens.idle();
		return title;
	}

	static void back(Activity a) {
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	void awaitUnregister(String address) throws Exception {
		// unregisterDevice posts from a background thread, so the entry appears some time after
		// the menu action returns.
		Screens.await(() -> !unreg.isEmpty());
		// Exactly one recorded unregistration, for that address, is expected.
		assertEquals("[" + address + "|]", unreg.toString());
	}

	@Test
	public void addFirstAccountIsDefaultWithPasswordEncrypted() {
		Activity e = open(AccountEditor.class, new Intent());
		CheckBox dflt = e.findViewById(R.id.chkDefault);
		// With no accounts, the first one must be the default, so the box is checked and cannot be
		// cleared.
		assertTrue(dflt.isChecked() && !dflt.isEnabled());
		save(e, " Jan@X.pl ", "pw");
		assertEquals("jan@x.pl", toLogin(e));
		assertTrue(db().getAccount("jan@x.pl").isDefault);
		assertEquals(AccountDatabase.encrypt("pw"), stored("jan@x.pl"));
		// The stored value is the encrypted form, while getAccount hands back the plain password.
		assertEquals("pw", db().getAccount("jan@x.pl").password);
	}

	@Test
	public void addRefusesEmptyInvalidExistingAndCompletesTheDomain() {
		add(A, true);
		Activity e = open(AccountEditor.class, new Intent());
		assertTrue(((CheckBox) e.findViewById(R.id.chkDefault)).isEnabled());
		save(e, B, "");
		error(e, R.string.strErrorEmptyField);
		save(e, "b@@x", "pw");
		error(e, R.string.strErrorInvalidEmail);
		save(e, "A@x.pl", "pw");
		error(e, R.string.strErrorExistingAccount);
		assertFalse(e.isFinishing());
		assertEquals(1, db().getAccountCount());
		EditText mail = e.findViewById(R.id.txtEmail);
		// Both "jan" and "jan@" are completed to the same full address when focus leaves the email
		// field.
		for (String typed : new String[] {"jan", "jan@"}) {
			mail.setText(typed);
			mail.requestFocus();
			e.findViewById(R.id.txtPass).requestFocus();
			assertEquals("jan@mail.example", mail.getText().toString());
		}
	}

	@Test
	public void notRememberedPasswordIsKeptForThisRunOnly() {
		Activity e = open(AccountEditor.class, new Intent());
		((CheckBox) e.findViewById(R.id.chkRemember)).setChecked(false);
		save(e, A, "pw");
		// Not remembered: "*" is stored, yet the password is still filled in when the editor is
		// opened again in the same run.
		assertEquals("*", stored(A));
		assertEquals("pw", text(open(AccountEditor.class, edit(A)), R.id.txtPass));
	}

	@Test
	public void editMovesTheDefaultFlag() {
		add(A, true);
		add(B, true);
		Activity e = open(AccountEditor.class, edit(B));
		assertEquals(B, text(e, R.id.txtEmail));
		assertEquals("pw", text(e, R.id.txtPass));
		((CheckBox) e.findViewById(R.id.chkDefault)).setChecked(true);
		click(e, R.id.btnAdd);
		assertEquals(B, toLogin(e));
		assertTrue(db().getAccount(B).isDefault);
		assertFalse(db().getAccount(A).isDefault);
	}

	@Test
	public void editRefusesAnotherAccountsAddress() {
		add(A, true);
		add(B, true);
		Activity e = open(AccountEditor.class, edit(B));
		save(e, A, "pw");
		error(e, R.string.strErrorExistingAccount);
		assertFalse(e.isFinishing());
		assertNotNull(db().getAccount(B));
	}

	@Test
	public void editWithNoChangeClosesWithNoResult() {
		add(A, true);
		Activity e = open(AccountEditor.class, edit(A));
		click(e, R.id.btnAdd);
		assertTrue(e.isFinishing());
		assertNull(shadowOf(e).getResultIntent());
	}

	@Test
	public void logInAsksForThePasswordAndCancelReturns100() throws Exception {
		add(A, false);
		// Resetting stands for a new run, so the not-remembered password must be asked for again.
		Screens.reset(); // a new run: the password is gone
		Intent login = edit(A).putExtra("loginRequired", true);
		Activity e = open(AccountEditor.class, login);
		assertEquals(e.getString(R.string.strButtonLogIn), text(e, R.id.btnAdd));
		assertEquals("", text(e, R.id.txtPass));
		click(e, R.id.btnCancel);
		// Cancel in login mode ends with result code 100 instead of a plain cancel.
		assertEquals(100, shadowOf(e).getResultCode());
		e = open(AccountEditor.class, login);
		save(e, A, "new");
		assertEquals(A, toLogin(e));
		assertEquals("new", db().getPassword(A));
	}

	@Test
	public void managerStarsTheDefaultAndTapReturnsTheAccount() {
		add(A, true);
		add(B, true);
		Activity m = open(AccountMgr.class, new Intent());
		assertTrue(star(m, 0));
		assertFalse(star(m, 1));
		list(m).performItemClick(list(m).getChildAt(1), 1, 1);
		assertEquals(B, toLogin(m));
	}

	@Test
	public void managerEditsAndDeletesFromTheContextMenuAndTheStarMoves() {
		add(A, true);
		add(B, true);
		Activity m = open(AccountMgr.class, new Intent());
		menu(m, 1, 0);
		Activity e = Screens.next(m);
		save(e, "c@x.pl", "pw");
		result(m, e);
		assertEquals("c@x.pl", list(m).getItemAtPosition(1));
		delete(m);
		// Deleting row 0 removes A, the default, and the default flag moves to the remaining
		// account.
		assertNull(db().getAccount(A));
		assertTrue(db().getAccount("c@x.pl").isDefault);
		assertEquals(1, list(m).getCount());
		assertTrue(star(m, 0));
		delete(m);
		assertEquals(0, db().getAccountCount());
		// Deleting the last account opens the editor for a new one.
		assertEquals(AccountEditor.class.getName(), next(m));
	}

	static void delete(Activity m) {
		menu(m, 0, 1);
		// Deletion asks for confirmation in a custom dialog, whose yes button is clicked here.
		ShadowDialog.getLatestDialog().findViewById(R.id.btnYes).performClick();
		Screens.idle();
	}

	@Test
	public void managerLogsOutThenLogsInLikeATap() throws Exception {
		add(A, true);
		Activity m = open(AccountMgr.class, new Intent());
		// Item 2 toggles: it reads logout while the account is remembered and login after logging
		// out, and the login action returns the account like a tap.
		assertEquals(m.getString(R.string.strMenuLogoutAccount), menu(m, 0, 2));
		awaitUnregister(A);
		assertFalse(db().getAccount(A).remember);
		assertEquals(m.getString(R.string.strMenuLoginAccount), menu(m, 0, 2));
		assertEquals(A, toLogin(m));
	}

	@Test
	public void managerMenuAndBack() {
		Activity m = open(AccountMgr.class, new Intent());
		assertEquals(AccountEditor.class.getName(), next(m));
		back(m);
		// With no accounts, the manager opens the editor at once, and back gives -2.
		assertEquals(-2, shadowOf(m).getResultCode());
		add(A, true);
		add(B, true);
		AccountDatabase.Account a = db().getAccount(A), notDefault = db().getAccount(A);
		notDefault.isDefault = false;
		// Clearing A's flag leaves neither account marked default, and then back after the
		// new-account item gives -3.
		db().updateAccount(a, notDefault);
		m = open(AccountMgr.class, new Intent());
		shadowOf(m).clickMenuItem(R.id.mnuNewAccount);
		assertEquals(AccountEditor.class.getName(), next(m));
		back(m);
		assertEquals(-3, shadowOf(m).getResultCode());
		m = open(AccountMgr.class, new Intent());
		shadowOf(m).clickMenuItem(R.id.mnuBack);
		assertTrue(m.isFinishing());
	}

	@Test
	public void managerExtrasOpenTheirActionAtOnce() {
		add(A, true);
		add(B, true);
		Activity m = open(AccountMgr.class, new Intent().putExtra("addNew", true));
		Activity e = Screens.next(m);
		save(e, "c@x.pl", "pw");
		result(m, e);
		assertEquals("c@x.pl", toLogin(m));
		m = open(AccountMgr.class, edit(B));
		assertEquals(B, Screens.next(m).getIntent().getStringExtra("toEdit"));
		// The window gets focus before pick chooses from the dialog that the showSettings extra
		// opens.
		m = Robolectric.buildActivity(AccountMgr.class, new Intent().putExtra("showSettings", B)).setup().windowFocusChanged(true).get();
		pick(0);
		e = Screens.next(m);
		assertEquals(B, text(e, R.id.txtEmail));
		save(e, B, "new");
		result(m, e);
		assertEquals(B, toLogin(m));
	}

	@Test
	public void settingsShowTheAccountAndCloseAfterEditing() {
		add(A, true);
		AccountSettings s = open(AccountSettings.class, new Intent().putExtra("showSettings", A));
		// The settings screen takes the account address as its title.
		assertEquals(A, s.getTitle().toString());
		s.getListView().performItemClick(null, 0, 0);
		Activity e = Screens.next(s);
		save(e, A, "new");
		result(s, e);
		assertEquals(A, toLogin(s));
	}

	@Test
	public void settingsDeleteAsksRemovesUnregistersAndOpensTheManager() throws Exception {
		add(A, true);
		add(B, true);
		AccountSettings s = open(AccountSettings.class, new Intent().putExtra("showSettings", A));
		s.getListView().performItemClick(null, 1, 1);
		Screens.idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Screens.idle();
		assertNull(db().getAccount(A));
		awaitUnregister(A);
		assertEquals(AccountMgr.class.getName(), next(s));
	}

	@Test
	public void settingsTestSoundPlaysThePickedSoundOnce() {
		// A is never added here; the sound items are tested without a stored account.
		AccountSettings s = open(AccountSettings.class, new Intent().putExtra("showSettings", A));
		s.getListView().performItemClick(null, 2, 2);
		Intent picker = shadowOf(s).getNextStartedActivity();
		assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
		Uri picked = Uri.parse("content://media/internal/audio/media/42");
		shadowOf(s).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, picked));
		List<ShadowMediaPlayer> players = new ArrayList<>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		// Registers the picked Uri with a 100 ms duration and no preparation delay, so the shadow
		// player can prepare it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(s, picked), new ShadowMediaPlayer.MediaInfo(100, 0));
		for (int i = 0; i < 2; i++) {
			s.getListView().performItemClick(null, 3, 3);
			Screens.idle();
		}
		// Two taps on the test item must create a single player, which is playing the picked
		// sound.
		assertEquals(1, players.size());
		assertEquals(DataSource.toDataSource(s, picked), players.get(0).getDataSource());
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
	}
}
