/*
 * Runs one version check per checkForUpdate call. A background thread reads the first line of the
 * update address and compares it with the installed versionCode. The result is posted back to the
 * main thread, which shows the dialog or reports onNoUpdate. Any network, read or parse error
 * counts as no update, so the listener is told once per call either way. onDialogDismissed follows
 * later, only when the dialog closes.
 */
package pl.obsalix.update;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import pl.obsalix.R;

/**
 * Reads the lowest supported versionCode (plain decimal text) from the update address. An older
 * installed version gets a dialog asking for an update.
 */
public final class UpdateChecker {
	private final Context context;
	private final UpdateListener listener;
	/**
	 * Bound to the main looper, so the dialog and the listener calls run on the UI thread
	 * whichever thread started the check.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	public UpdateChecker(Context context, UpdateListener listener) {
		this.context = context;
		this.listener = listener;
	}

	public final void checkForUpdate() {
		new Thread() {
			@Override
			public void run() {
				boolean needed = false;
				try {
					HttpURLConnection conn = (HttpURLConnection)new URL(context.getString(R.string.strUpdateUrl)).openConnection();
					// Both timeouts at 15 s keep a stalled server from holding up the check.
					conn.setConnectTimeout(15000);
					conn.setReadTimeout(15000);
					try {
						BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
						// Only the first line counts; an empty body makes readLine return null,
						// and the resulting exception is handled like a failed read. A body of "
						// 42 " trims to 42, so an installed versionCode of 41 needs an update.
						int lowest = Integer.parseInt(reader.readLine().trim());
						needed = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode < lowest;
					} finally {
						// Disconnects even when reading or parsing throws.
						conn.disconnect();
					}
				} catch (Exception e) {
					// Unreadable or unparsable: the app goes on as if there were no update.
					Log.w("PocztaObsalix/UpdateChecker/checkForUpdate", String.valueOf(e));
				}
				// Copied into a final local so the posted Runnable can read it.
				final boolean updateNeeded = needed;
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (updateNeeded) {
							showDialog();
						} else {
							listener.onNoUpdate();
						}
					}
				});
			}
		}.start();
	}

	private void showDialog() {
		AlertDialog dialog = new AlertDialog.Builder(context)
				.setTitle(R.string.strUpdateTitle)
				.setMessage(R.string.strUpdateMessage)
				.setPositiveButton(R.string.strButtonOK, null)
				.create();
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface d) {
				// Fires whether the dialog closes through OK, which has no click handler of its
				// own, or by being cancelled.
				listener.onDialogDismissed();
			}
		});
		dialog.show();
	}
}
