package pl.obsalix;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * New mail pushes: registers the device with the push server and turns each push into a notification
 * and the widget's count, or hands it to the app when the app is in front on that account.
 */
public class GCMIntentService extends GCMBaseIntentService {
	/** Sender id of the push project (placeholder). */
	static final String SENDER_ID = "000000000000";

	/** Distinct folder ids, last mail id and counts of the pushes since the counters were reset. */
	public static List<String> folderIds = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * -1 when the last push carried no mail id.
	 */
	public static int lastMailId = -1;
	public static int notifiedCount = 0;
	/** Pushes handed to the app because it was in front on their account. */
	public static int skippedCount = 0;
	/** Password of the logged-in account (the saved copy is encrypted). */
	private static String password;

	public GCMIntentService() {
		super(SENDER_ID);
	}

	/**
	 * Closing the app also resets the counters, so the first push afterwards counts as 1.
	 */
	public static void setApplicationClosed(Context context, boolean closed) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("applicationClosed", closed).commit();
		if (closed) resetCounters();
	}

	/**
	 * Locks the class, the same lock as onMessage's counting block, so a reset cannot interleave
	 * with a count.
	 */
	private static synchronized void resetCounters() {
		folderIds.clear();
		lastMailId = -1;
		notifiedCount = 0;
		skippedCount = 0;
	}

	public static void saveCredentials(Context context, String email, String password) {
		// The plain password stays in memory for this process only; just the encrypted copy is
		// saved.
		GCMIntentService.password = password;
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("accountEmail", email)
			.putString("accountPassword", AccountDatabase.encrypt(password)).commit();
	}

	/** With null takes the device's id, or asks for one (onRegistered calls back with it). */
	public static void registerDevice(Context context, String regId) {
		if (regId == null) {
			regId = GCMRegistrar.getRegistrationId(context);
			// An empty id means the device is not registered yet. register answers later through
			// onRegistered, which comes back here with the id.
			if (regId.length() == 0) {
				GCMRegistrar.register(context, SENDER_ID);
				return;
			}
		}
		String email = PreferenceManager.getDefaultSharedPreferences(context).getString("accountEmail", "");
		// Nobody is logged in (logged out before the id came back).
		if (email.length() == 0 || password == null) return;
		post(context.getString(R.string.strPushRegisterUrl), "email=" + URLEncoder.encode(email)
			+ "&pass=" + URLEncoder.encode(password) + "&regid=" + URLEncoder.encode(regId));
	}

	public static void unregisterDevice(Context context, String email) {
		post(context.getString(R.string.strPushUnregisterUrl), "email=" + URLEncoder.encode(email)
			+ "&regid=" + URLEncoder.encode(GCMRegistrar.getRegistrationId(context)));
	}

	/** Log out: stop the pushes, forget the saved credentials and the account's password. */
	public static void removeAccount(Context context, String email) {
		unregisterDevice(context, email);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// The saved credentials are forgotten only when the logged-out account is the one they
		// belong to.
		if (prefs.getString("accountEmail", "").equals(email)) {
			password = null;
			prefs.edit().remove("accountEmail").remove("accountPassword").commit();
		}
		AccountDatabase database = AccountDatabase.getInstance(context.getApplicationContext());
		AccountDatabase.Account account = database.getAccount(email);
		if (account != null) {
			// A fresh Account keeps the address and the default flag. remember is false and no
			// password is set.
			AccountDatabase.Account loggedOut = new AccountDatabase.Account();
			loggedOut.address = account.address;
			loggedOut.isDefault = account.isDefault;
			loggedOut.remember = false;
			database.updateAccount(account, loggedOut);
		}
	}

	/** Sends a form POST off the calling thread. */
	private static void post(final String url, final String form) {
		// Network work runs off the calling thread. Failures are only logged and nobody is told.
		new Thread() {
			@Override
			public void run() {
				try {
					HttpURLConnection conn = (HttpURLConnection)new URL(url).openConnection();
					conn.setRequestMethod("POST");
					conn.setDoOutput(true);
					conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
					OutputStream out = conn.getOutputStream();
					out.write(form.getBytes("UTF-8"));
					out.close();
					// Reading the response code waits for the request to complete; the code itself
					// is not checked.
					conn.getResponseCode();
					conn.disconnect();
				} catch (IOException e) {
					Log.e("PocztaObsalix/GCMIntentService/post", url + ": " + e.getMessage());
				}
			}
		}.start();
	}

	public static void showNotification(Context context, String email, int count) {
		Intent intent = new Intent(context, PocztaObsalix.class);
		intent.putExtra("toLogin", email);
		String text = context.getString(R.string.strNotifyNewMail, count, email);
		// Every push uses notification id 0, so each new one replaces the last and shows the
		// running count.
		Notification notification = new Notification.Builder(context)
			.setSmallIcon(android.R.drawable.sym_action_email)
			.setTicker(text)
			.setContentTitle(context.getString(R.string.strAppName))
			.setContentText(text)
			.setWhen(System.currentTimeMillis())
			.setSound(getSoundUri(context))
			.setAutoCancel(true)
			// Update: the extras of an earlier notification's intent would stay otherwise.
			.setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT))
			.build();
		((NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(0, notification);
	}

	/** The sound chosen in the settings ("" is silence), else the system's default. */
	public static Uri getSoundUri(Context context) {
		String sound = PreferenceManager.getDefaultSharedPreferences(context).getString("notificationSound", null);
		// A saved "" gives an empty Uri, which plays nothing. Only a missing setting falls back to
		// the default sound.
		return sound != null ? Uri.parse(sound) : Settings.System.DEFAULT_NOTIFICATION_URI;
	}

	@Override
	protected void onRegistered(Context context, String regId) {
		registerDevice(context, regId);
	}

	@Override
	protected void onUnregistered(Context context, String regId) {
		// The push server is told by unregisterDevice.
	}

	@Override
	protected void onError(Context context, String errorId) {
		// All other registration errors are ignored.
		if ("ACCOUNT_MISSING".equals(errorId)) AlertPrompt.showBadGoogleAccountAlert(context);
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		String email = intent.getStringExtra("email");
		// Pushes with no address or for an account not on this device are dropped.
		if (email == null || AccountDatabase.getInstance(context.getApplicationContext()).getAccount(email) == null) return;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// The push goes to the app only if the app is locked, not marked closed, and logged in to
		// this address.
		boolean inFront = PocztaApplication.getInstance().isLocked() && !prefs.getBoolean("applicationClosed", true)
			&& email.equals(prefs.getString("accountEmail", ""));
		int count;
		synchronized (GCMIntentService.class) {
			// The app sets the widget's count to 0 once the user has opened the new mails: count anew.
			if (!NotificationWidget.hasNewMessages(context)) resetCounters();
			String mid = intent.getStringExtra("mid");
			lastMailId = mid == null ? -1 : Integer.parseInt(mid);
			String fid = intent.getStringExtra("fid");
			// Each folder id is kept once, in order of first arrival.
			if (fid != null && !folderIds.contains(fid)) folderIds.add(fid);
			notifiedCount++;
			if (inFront) skippedCount++;
			// The count is copied inside the lock, so pushes that arrive later do not change what
			// this one shows.
			count = notifiedCount;
		}
		if (inFront) {
			Intent app = new Intent(context, PocztaObsalix.class);
			// Needed to start an activity from a service context.
			app.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			app.putExtra("toLogin", email);
			app.putExtra("msgCount", count);
			context.startActivity(app);
		} else {
			showNotification(context, email, count);
			NotificationWidget.broadcastMessageCount(context, email, count);
		}
	}
}
