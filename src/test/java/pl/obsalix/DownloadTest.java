/*
 * Drives attachment downloads end to end under Robolectric. A link tapped in the main screen's
 * WebView leads, once storage permission is granted, to a started AttachmentDownloader service
 * whose intent is fed in by hand. The service fetches from the stub server into the external
 * Download folder and records each file in the atta table. Tests wait with until for that table
 * and the notifications to read as expected, then open DownloadManager bound to the same service
 * instance to check its list, item clicks and history clearing. serve writes seeded random bytes
 * to target/served, so each download can be compared byte for byte.
 */
package pl.obsalix;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.obsalix.UploadTest.until;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import pl.obsalix.stub.StubServer;

@RunWith(Screens.Runner.class)
public class DownloadTest {
	/**
	 * JUnit makes a new instance of the class for each test, so this is read again for every
	 * test's new application.
	 */
	Application app = RuntimeEnvironment.getApplication();
	StubServer server;
	AttachmentDownloader service;

	@Before
	public void reset() throws Exception {
		Screens.reset();
		server = Screens.server();
		// Holds what the server saw on each download request; cleared so the session assertion
		// counts only this test's requests.
		server.downloadHeaders.clear();
		// Each test starts with storage mounted; the unmounted case sets its own state afterwards.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	static byte[] serve(String name, int size) throws Exception {
		byte[] data = new byte[size];
		// Seeding Random with the size makes the content repeatable for a given size; the bytes
		// are returned so the test can compare them with the downloaded file.
		new Random(size).nextBytes(data);
		// The stub server serves from target/served, which Screens.server creates.
		Files.write(new File("target/served", name).toPath(), data);
		return data;
	}

	/** The user taps a download link in the page. */
	static void tap(PocztaObsalix a, String url) {
		// The shadow hands back the listener the activity set on its WebView; calling it does what
		// the WebView would do on a download, with no content disposition, no MIME type and a
		// length of 0.
		shadowOf(a.webView).getDownloadListener().onDownloadStart(url, "Mozilla/5.0", null, null, 0);
	}

	/** The service gets the intent the app started it with, through a parcel as between processes. */
	void serviceStarts() {
		// Writing the intent out and reading it back puts its extras through a real parcel round
		// trip, so anything that doesn't survive marshalling fails here.
		Parcel p = Parcel.obtain();
		shadowOf(app).getNextStartedService().writeToParcel(p, 0);
		// Rewinds to the start, else createFromParcel would read from the end of what was written.
		p.setDataPosition(0);
		Intent intent = Intent.CREATOR.createFromParcel(p);
		// Set so extras holding the app's own classes can be unparcelled.
		intent.setExtrasClassLoader(getClass().getClassLoader());
		// The service is built once per test, so later intents reach the same instance, as a
		// running service would get them. Each call takes the next started-service intent, so it
		// must follow the action that started it.
		if (service == null)
			service = Robolectric.buildService(AttachmentDownloader.class, intent).create().get();
		service.onStartCommand(intent, 0, 1);
	}

	/** The atta table: name and status of each row, by id. */
	String atta() {
		StringBuilder s = new StringBuilder();
		// Reads the app's database directly through its helper, bypassing the service and the
		// manager screen.
		try (Cursor c = AccountDatabase.getInstance(app).dbHelper.getReadableDatabase().rawQuery("SELECT name, status FROM atta ORDER BY id", null)) {
			while (c.moveToNext())
				s.append(c.getString(0)).append(':').append(c.getInt(1)).append(' ');
		}
		// trim drops the space after the last row, so an empty table gives the empty string.
		return s.toString().trim();
	}

	DownloadManager manager() {
		// bindService then answers with this binder, so the manager activity binds to the very
		// service instance the test drove; service must already exist, so serviceStarts must have
		// run first.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AttachmentDownloader.class), service.onBind(null));
		DownloadManager dm = Robolectric.buildActivity(DownloadManager.class).setup().get();
		// Lets the bind callback and the list loading queued on the main looper run before the
		// list is read.
		Screens.idle();
		return dm;
	}

	/** The rows the download manager shows: name and state. */
	static List<String> shown(DownloadManager dm) {
		ListView list = dm.findViewById(R.id.lstDownloads);
		// Each list item is a map with name and state keys; rows come out as name: state, in list
		// order.
		return IntStream.range(0, list.getCount()).mapToObj(i -> (Map<?, ?>) list.getItemAtPosition(i))
				.map(row -> row.get("name") + ": " + row.get("state")).collect(Collectors.toList());
	}

	/** Title and text of the notifications shown, sorted. */
	List<String> notifications() {
		// Sorted so the order in which notifications were posted does not matter.
		return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().stream().map(n -> n.extras.getCharSequence(Notification.EXTRA_TITLE)
				+ ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT)).sorted().collect(Collectors.toList());
	}

	@Test
	public void downloadsTwoFilesWithTheSessionAndTheManagerListsOpensAndClearsThem() throws Exception {
		PocztaObsalix a = UploadTest.loggedIn();
		byte[] one = serve("one.txt", 3000), two = serve("two 2.txt", 5000);
		tap(a, "http://poczta.obsalix.pl/att/one.txt");
		// Without the storage permission, tapping only asks for it; no service starts yet.
		assertNull(shadowOf(app).getNextStartedService());
		shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
		// Answers the request made with code 32 with grant result 0 (PERMISSION_GRANTED), after
		// which the held download starts the service.
		a.onRequestPermissionsResult(32, new String[] {WRITE_EXTERNAL_STORAGE}, new int[] {0});
		serviceStarts();
		// Here the file name comes from the f query parameter, with %20 decoded to a space.
		tap(a, "http://ud.obsalix.pl/get,nd,1,?f=two%202.txt");
		serviceStarts();
		until("one.txt:3 two 2.txt:3", this::atta);
		File dir = new File(Environment.getExternalStorageDirectory(), "Download");
		assertArrayEquals(one, Files.readAllBytes(new File(dir, "one.txt").toPath()));
		assertArrayEquals(two, Files.readAllBytes(new File(dir, "two 2.txt").toPath()));
		// Each download request carried the page's session cookie and the WebView's user agent,
		// which the stub server records joined by |.
		String session = "SID=5eed|" + a.webView.getSettings().getUserAgentString();
		assertEquals(Arrays.asList(session, session), server.downloadHeaders);
		until(Arrays.asList("one.txt: Pobieranie zakończone", "two 2.txt: Pobieranie zakończone"), this::notifications);

		DownloadManager dm = manager();
		// The newer download, with the higher id, comes first.
		assertEquals(Arrays.asList("two 2.txt: Pobrano", "one.txt: Pobrano"), shown(dm));
		((ListView) dm.findViewById(R.id.lstDownloads)).performItemClick(null, 1, 0);
		// Position 1 is one.txt; clicking it opens the file with a view intent whose type follows
		// from the .txt name.
		Intent open = shadowOf(dm).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals(Uri.fromFile(new File(dir, "one.txt")), open.getData());
		assertEquals("text/plain", open.getType());
		// Clearing the history empties both the list and the atta table.
		shadowOf(dm).clickMenuItem(R.id.mnuClearHistory);
		assertEquals(Arrays.asList(), shown(dm));
		assertEquals("", atta());
	}

	@Test
	public void aNameWithParentSegmentsStaysInTheDownloadFolderAndAFileSentWithoutLengthComesWhole() throws Exception {
		PocztaObsalix a = UploadTest.loggedIn();
		shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
		byte[] up = serve("up.txt", 700), whole = serve("whole.bin", 9000);
		// %2F decodes to a slash, so the name is ../up.txt; the file must still land in Download
		// as up.txt and not in its parent folder.
		tap(a, "http://ud.obsalix.pl/get?f=..%2Fup.txt");
		serviceStarts();
		// The test expects this path to be served without a content length and the file to arrive
		// whole all the same.
		tap(a, "http://ud.obsalix.pl/stream/whole.bin");
		serviceStarts();
		until("up.txt:3 whole.bin:3", this::atta);
		File dir = new File(Environment.getExternalStorageDirectory(), "Download");
		assertArrayEquals(up, Files.readAllBytes(new File(dir, "up.txt").toPath()));
		assertFalse(new File(dir.getParentFile(), "up.txt").exists());
		assertArrayEquals(whole, Files.readAllBytes(new File(dir, "whole.bin").toPath()));
	}

	@Test
	public void aRunningDownloadListsFirstThenTheHistoryByDescendingIdWithCancelledAndFailedOnes() throws Exception {
		PocztaObsalix a = UploadTest.loggedIn();
		shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
		// Two million bytes keep this download running while the rest of the test happens; the
		// manager is expected to find it still in progress.
		serve("big.bin", 2000000);
		tap(a, "http://ud.obsalix.pl/att/big.bin");
		serviceStarts();
		// none.txt is never written to target/served, so this download fails.
		tap(a, "http://ud.obsalix.pl/att/none.txt");
		serviceStarts();
		until("none.txt:5", this::atta);
		until(true, () -> notifications().contains("none.txt: Błąd pobierania pliku!"));
		DownloadManager dm = manager();
		// The running download is listed first, its state text starting with the progress label.
		assertTrue(shown(dm).toString(), shown(dm).get(0).startsWith("big.bin: Pobieranie: "));
		assertEquals("none.txt: Błąd pobierania", shown(dm).get(1));
		((ListView) dm.findViewById(R.id.lstDownloads)).performItemClick(null, 0, 0);
		until("big.bin:4 none.txt:5", this::atta);
		until(Arrays.asList("none.txt: Błąd pobierania", "big.bin: Przerwano"), () -> shown(dm));
	}

	@Test
	public void withoutMountedStorageTheDownloadOnlyShowsItsMessage() throws Exception {
		PocztaObsalix a = UploadTest.loggedIn();
		shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		tap(a, "http://ud.obsalix.pl/att/one.txt");
		serviceStarts();
		// With storage unmounted, the only outcome is the SD card message as a toast; no row is
		// written.
		until(app.getString(R.string.strErrorSDCard), ShadowToast::getTextOfLatestToast);
		assertEquals("", atta());
	}
}
