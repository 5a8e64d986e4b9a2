/*
 * Shows the downloads held by the AttachmentDownloader service and lets the user act on them
 * through Binder calls. Binding starts in onCreate and completes asynchronously, so the binder
 * stays null until onServiceConnected. Every reload and transact does nothing until then. Each
 * reload replaces the downloads list and the list adapter together, so a tapped row's position
 * indexes the matching AttachmentInfo. The static visible field is set only between onResume and
 * onPause, so the service refreshes this screen only while it is in front.
 */
package pl.obsalix;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Lists the downloads of AttachmentDownloader (binder code 1) with their state. A tap cancels a
 * running download (code 2) or opens a completed file; the menu clears the history (code 3).
 */
public class DownloadManager extends Activity {
	/** The manager in front, reloaded by AttachmentDownloader.refreshAttachment; null when none. */
	static DownloadManager visible = null;
	/**
	 * Set by the connection and cleared on disconnect; reload and transact test it, so calls made
	 * while unbound are dropped silently.
	 */
	private IBinder binder = null;
	/**
	 * The last list read from the service; if a read fails or is refused, the old list stays and
	 * is shown again.
	 */
	private ArrayList<AttachmentInfo> downloads = new ArrayList<AttachmentInfo>();
	private ListView list;

	private final ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			binder = service;
			// The reload in onResume usually runs before the binding completes and finds no
			// binder, so the first real load happens here.
			reload();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			binder = null;
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_download_manager);
		list = (ListView)findViewById(R.id.lstDownloads);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Rows are built from this list in the same order, so the position maps straight
				// to its entry.
				AttachmentInfo info = downloads.get(position);
				if (info.status == AttachmentInfo.WAITING || info.status == AttachmentInfo.DOWNLOADING) {
					Parcel data = Parcel.obtain();
					// Code 2 reads just the attachment id and gets no reply.
					data.writeInt(info.attachmentId);
					transact(2, data);
				} else if (info.status == AttachmentInfo.COMPLETED) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					// The stored path is parsed as a Uri and the content type is passed as the
					// MIME type, so a viewer for that type is chosen.
					intent.setDataAndType(Uri.parse(info.path), info.contentType);
					try {
						startActivity(intent);
					} catch (ActivityNotFoundException e) {
						Toast.makeText(DownloadManager.this, R.string.strErrorNoViewer, Toast.LENGTH_LONG).show();
					}
				}
			}
		});
		// BIND_AUTO_CREATE starts the service if it is not running; onDestroy makes the matching
		// unbind.
		bindService(new Intent(this, AttachmentDownloader.class), connection, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		visible = this;
		reload();
	}

	@Override
	protected void onPause() {
		super.onPause();
		visible = null;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unbindService(connection);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.mnu_download_manager, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.mnuClearHistory) {
			// Code 3 wants a data parcel, though it reads nothing from it.
			transact(3, Parcel.obtain());
			// Flags 0 make transact a blocking call, so the history is already cleared when this
			// reload reads it.
			reload();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/** Asks the service for its downloads and shows them. Does nothing until it is bound. */
	@SuppressWarnings("unchecked")
	final void reload() {
		if (binder == null) return;
		Parcel reply = Parcel.obtain();
		try {
			// Code 1 takes no arguments; a false return means the code was not handled, and the
			// previous list is kept.
			if (binder.transact(1, null, reply, 0)) {
				downloads = (ArrayList<AttachmentInfo>)reply.readSerializable();
			}
		} catch (RemoteException e) {
			Log.e("PocztaObsalix/DownloadManager/reload", "", e);
		} finally {
			// Recycled only after readSerializable has consumed the reply.
			reply.recycle();
		}
		ArrayList<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		for (AttachmentInfo info : downloads) {
			Map<String, String> row = new HashMap<String, String>();
			row.put("name", info.fileName);
			row.put("state", describe(info));
			rows.add(row);
		}
		// A new adapter on every reload; the name and state keys feed text1 and text2 of the
		// two-line row.
		list.setAdapter(new SimpleAdapter(this, rows, android.R.layout.simple_list_item_2,
				new String[] {"name", "state"}, new int[] {android.R.id.text1, android.R.id.text2}));
	}

	private String describe(AttachmentInfo info) {
		switch (info.status) {
		case AttachmentInfo.DOWNLOADING:
			// 100L forces long arithmetic, so large files cannot overflow; for example, 1,500,000
			// of 3,000,000 bytes gives 150,000,000 / 3,000,000 = 50 percent. A size of 0 or less
			// shows 0 instead of dividing by zero.
			return getString(R.string.strDownloadRunning, info.size > 0 ? (int)(info.downloadedBytes * 100L / info.size) : 0);
		case AttachmentInfo.COMPLETED:
			return getString(R.string.strDownloadCompleted);
		case AttachmentInfo.INTERRUPTED:
			return getString(R.string.strDownloadInterrupted);
		case AttachmentInfo.FAILED:
			return getString(R.string.strDownloadFailed);
		default:
			// Covers WAITING and any status not listed above.
			return getString(R.string.strDownloadWaiting);
		}
	}

	/**
	 * One-way use with no reply; after a call is attempted the parcel is recycled, so callers must
	 * not touch it afterwards.
	 */
	private void transact(int code, Parcel data) {
		if (binder == null) return;
		try {
			binder.transact(code, data, null, 0);
		} catch (RemoteException e) {
			Log.e("PocztaObsalix/DownloadManager/transact", "", e);
		} finally {
			data.recycle();
		}
	}
}
