/*
 * Tests attachment upload started through the page's mapp bridge. add asks for
 * READ_EXTERNAL_STORAGE with request code 31, and once it is granted a picker around
 * ACTION_GET_CONTENT opens. The picked uri is sent to the stub server with the session cookie, the
 * page then gets a finishUpload call and the progress dialog is hidden. Docs serves
 * external-storage files under PICKED, so both documents and plain files can be picked, and
 * failures are checked through toasts.
 */
package pl.obsalix;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.webkit.CookieManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.Supplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import pl.obsalix.stub.StubServer;

@RunWith(Screens.Runner.class)
public class UploadTest {
	/**
	 * This is the authority Docs is registered under in reset, so uris under it reach Docs.
	 */
	static final String PICKED = "content://pl.obsalix.test/";

	/** A document provider serving files of external storage, named by its ?name= (none without it). */
	public static class Docs extends ContentProvider {
		public boolean onCreate() { return true; }
		/**
		 * Gives one row: the ?name= value when the first requested column is DISPLAY_NAME,
		 * otherwise null, so a uri without ?name= has no name.
		 */
		public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
			MatrixCursor c = new MatrixCursor(p);
			c.addRow(new Object[] {p[0].equals(MediaStore.MediaColumns.DISPLAY_NAME) ? u.getQueryParameter("name") : null});
			return c;
		}
		public ParcelFileDescriptor openFile(Uri u, String mode) throws FileNotFoundException {
			// Uses the last path segment, which leaves out the query, so PICKED +
			// b.bin?name=b%20b.bin reads b.bin; for a missing file, ParcelFileDescriptor.open
			// throws FileNotFoundException.
			return ParcelFileDescriptor.open(new File(Environment.getExternalStorageDirectory(), u.getLastPathSegment()), ParcelFileDescriptor.MODE_READ_ONLY);
		}
		public String getType(Uri u) { return null; }
		public Uri insert(Uri u, ContentValues v) { return null; }
		public int delete(Uri u, String s, String[] a) { return 0; }
		public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	StubServer server;

	@Before
	public void reset() throws Exception {
		Screens.reset();
		server = Screens.server();
		// The lists are emptied here because the tests compare them whole.
		server.uploads.clear();
		server.uploadCookies.clear();
		Robolectric.setupContentProvider(Docs.class, "pl.obsalix.test");
	}

	/** The app logged in: the page of the session has finished loading with its SID cookie. */
	static PocztaObsalix loggedIn() {
		PocztaObsalix a = Robolectric.buildActivity(PocztaObsalix.class).setup().get();
		// Drops the activities started during setup, so pick() takes the picker and not one of
		// those.
		shadowOf(a).clearNextStartedActivities();
		CookieManager.getInstance().setCookie("obsalix.pl", "SID=5eed");
		Screens.page(a.webView, "http://poczta.obsalix.pl/touch/root,uid,u7");
		return a;
	}

	/** Waits up to 10 s for what background threads bring to the main thread. */
	static void until(Object expected, Supplier<?> actual) throws InterruptedException {
		// 500 rounds of 20 ms make up the 10 s; each round runs the main looper, and on timeout
		// the final assert reports the last value.
		for (int i = 0; i < 500 && !expected.equals(actual.get()); i++, Thread.sleep(20))
			Screens.idle();
		assertEquals(expected, actual.get());
	}

	static File file(File dir, String name, int size) throws Exception {
		return Files.write(new File(dir, name).toPath(), new byte[size]).toFile();
	}

	/** The page of message m42 asks to add an attachment. */
	static void add(PocztaObsalix a) {
		((WebHandler.JsBridge) shadowOf(a.webView).getJavascriptInterface("mapp")).add("m42");
	}

	/** The picker is open and the user picks the uri. */
	static void pick(PocztaObsalix a, Uri picked) {
		Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;
		// The started intent wraps the GET_CONTENT intent in EXTRA_INTENT.
		assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) picker.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
		// Hands the pick to the activity as an OK result, with the uri as its data.
		shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(picked));
	}

	/** The page is handed the files the server got, and the progress dialog is hidden. */
	static void uploaded(PocztaObsalix a, String files) throws InterruptedException {
		until("javascript:TouchMail.composition.finishUpload([" + files + "])", () -> shadowOf(a.webView).getLastLoadedUrl());
		assertFalse(a.progressDialog.isShowing());
	}

	@Test
	public void uploadsAFileAndADocumentAndHandsThePageWhatTheServerGot() throws Exception {
		PocztaObsalix a = loggedIn();
		add(a);
		// Grant result 0 is PackageManager.PERMISSION_GRANTED; the -1 used in the next test is
		// PERMISSION_DENIED.
		assertEquals(31, shadowOf(a).getLastRequestedPermission().requestCode);
		grant();
		a.onRequestPermissionsResult(31, new String[] {READ_EXTERNAL_STORAGE}, new int[] {0});
		File ext = Environment.getExternalStorageDirectory();
		// a.txt has 5 bytes and comes back as size 5 with id m42_1; the second upload to m42 comes
		// back as m42_2.
		pick(a, Uri.fromFile(file(ext, "a.txt", 5)));
		uploaded(a, "{\"name\":\"a.txt\",\"size\":5,\"id\":\"m42_1\"}");
		file(ext, "b.bin", 70000);
		add(a);
		// The name shown comes from the decoded query, b b.bin, while the bytes are read from
		// b.bin.
		pick(a, Uri.parse(PICKED + "b.bin?name=b%20b.bin"));
		uploaded(a, "{\"name\":\"b b.bin\",\"size\":70000,\"id\":\"m42_2\"}");
		assertEquals(Arrays.asList("a.txt:5", "b b.bin:70000"), server.uploads);
		assertEquals(Arrays.asList("SID=5eed", "SID=5eed"), server.uploadCookies);
	}

	static void grant() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ_EXTERNAL_STORAGE);
	}

	@Test
	public void aRefusedPermissionLeavesThePickerClosedAndAFileOfTheAppsPrivateFolderIsNotSent() throws Exception {
		PocztaObsalix a = loggedIn();
		add(a);
		a.onRequestPermissionsResult(31, new String[] {READ_EXTERNAL_STORAGE}, new int[] {-1});
		// Robolectric records the permission request as a started activity, and nothing follows
		// it, so the denial opened no picker.
		assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(a).getNextStartedActivityForResult().intent.getAction());
		assertNull(shadowOf(a).getNextStartedActivityForResult());
		grant();
		add(a);
		// With the permission granted, the picker opens at once; a file from the app's own files
		// folder then starts no upload task.
		pick(a, Uri.fromFile(file(a.getFilesDir(), "accounts", 5)));
		assertTrue(a.attachmentTasks.isEmpty());
	}

	@Test
	public void aMissingFileOrDocumentAndAServerErrorShowTheirMessageAndHideTheProgress() throws Exception {
		PocztaObsalix a = loggedIn();
		grant();
		File ext = Environment.getExternalStorageDirectory();
		file(ext, "c.bin", 3);
		// A missing document gives the missing-attachment message, while a missing file uri gives
		// the general upload-problem message, as does the unnamed document.
		String[][] cases = {{PICKED + "gone?name=gone", "Podany załącznik nie istnieje"},
				{Uri.fromFile(new File(ext, "gone")).toString(), "Problem z wysyłaniem załącznika!"},
				{PICKED + "c.bin", "Problem z wysyłaniem załącznika!"}}; // a document with no name: the server finds no file
		for (String[] c : cases) {
			// Clears earlier toasts so each case waits for its own message.
			ShadowToast.reset();
			add(a);
			pick(a, Uri.parse(c[0]));
			until(c[1], ShadowToast::getTextOfLatestToast);
			assertFalse(a.progressDialog.isShowing());
		}
		assertTrue(server.uploads.isEmpty());
	}
}
