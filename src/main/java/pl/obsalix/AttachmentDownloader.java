/*
 * Runs attachment downloads as a started service and lists them, with the stored download history,
 * to a bound client through raw binder codes. Each start request carrying a "DATA" SessionInfo
 * becomes a DownloadThread with its own notification id. The thread stays in downloads until
 * refreshAttachment removes it on the handler's thread. History from the "atta" table is cached in
 * attachments, and removeDownload and onUnbind drop that cache. Code 1 returns live downloads
 * before history, code 2 cancels one download by notification id, and code 3 clears the table and
 * the downloads not running.
 */
package pl.obsalix;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcel;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

public class AttachmentDownloader extends Service
{
	/**
	 * Replaced by each start request that carries "DATA"; until one arrives it is an empty
	 * SessionInfo.
	 */
	public SessionInfo data = new SessionInfo();
	/**
	 * Created in onCreate; refreshAttachment posts to it so list changes from download threads run
	 * on the service's thread.
	 */
	Handler handler;
	private NotificationManager notificationManager;
    private final IBinder binder = new DownloadBinder();
    private ArrayList<DownloadThread> downloads = new ArrayList<DownloadThread>();
    private ArrayList<AttachmentInfo> attachments=null;
    /**
     * Static, so ids keep rising across service instances within the same process.
     */
    private static int lastId=0;
	
	@Override
	public IBinder onBind(Intent intent)
	{
		return binder;
	}
	
	@Override
	public boolean onUnbind (Intent intent)
	{
		// Dropping the cached history makes the next list request reload it from the table.
		if (null!=attachments)
		{
			attachments.clear();
			attachments=null;
		}
		// Removing during iteration invalidates the iterator, so the scan restarts after each
		// removal. Running downloads stay; all others are dropped.
		Iterator<DownloadThread> i = downloads.iterator();
		while (i.hasNext())
		{
			final DownloadThread dt=i.next();
			if (dt.state!=AttachmentInfo.DOWNLOADING)
			{
				downloads.remove(dt);
				i=downloads.iterator();
			}
		}
		// Returning false means onRebind is not called for later binds.
		return false;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		handler=new Handler();
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		Iterator<DownloadThread> i = downloads.iterator();
		while (i.hasNext())
		{
			final DownloadThread dt=i.next();
			// When the service is destroyed, only running downloads are cancelled.
			if (dt.state==AttachmentInfo.DOWNLOADING)
			{
				dt.cancel();
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (null!=intent && intent.hasExtra("DATA"))
		{
			data = (SessionInfo)intent.getSerializableExtra("DATA");
			// Seconds since the epoch, past the last id given: two downloads started in the same second get their own ids.
			final int notificationId=lastId=Math.max((int)(Calendar.getInstance().getTimeInMillis()/1000), lastId+1);
			// With lastId 1000 and a clock of 1000 s the id becomes 1001; with a clock of 1200 s
			// it becomes 1200.
			final DownloadThread dt = new DownloadThread(this, notificationId);
			downloads.add(dt);
			dt.start();
		}
		// START_STICKY has the system restart a killed service with a null intent, which the check
		// above ignores.
		return START_STICKY;
	}
	
	public final class DownloadBinder extends Binder
	{
		@Override
		protected final boolean onTransact(int code, Parcel data, Parcel reply, int flags)
		{
			boolean result=false;
			switch (code)
			{
				case 1:// get serialized ArrayList<AttachmentInfo>
				{
					if (null!=reply)
					{
						// The table is read once and cached until removeDownload or onUnbind drops
						// the cache.
						if (null==attachments)
						{
							final AccountDatabase database = AccountDatabase.getInstance(getApplicationContext());
							final ArrayList<AttachmentInfo> list = new ArrayList<AttachmentInfo>();
							// With a closed database the cache becomes an empty list and stays
							// empty until it is dropped.
							if (database.isOpen())
							{
								Cursor cursor = database.dbHelper.getReadableDatabase().query("atta",
										new String[]{"id", "status", "path", "name", "ct", "size", "downloaded"}, null,
										null, null, null, "id DESC");
								// Columns are read by position, in the order of the projection
								// above.
								if (cursor.getCount()!=0)
								{
									cursor.moveToFirst();
									while (!cursor.isAfterLast())
									{
										final AttachmentInfo info = new AttachmentInfo();
										info.attachmentId=cursor.getInt(0);
										info.status=cursor.getInt(1);
										info.path=cursor.getString(2);
										info.fileName=cursor.getString(3);
										info.contentType=cursor.getString(4);
										info.size=cursor.getInt(5);
										info.downloadedBytes=cursor.getInt(6);
										list.add(info);
										cursor.moveToNext();
									}
								}
								cursor.close();
							}
							attachments=list;
						}
						final ArrayList<AttachmentInfo> sorted = new ArrayList<AttachmentInfo>();
						// Downloads first, then attachments from db, sorted by descending id
						for (int i=0; i<downloads.size(); i++)
						{
							// Inserting at the front reverses the list, so the download started
							// last comes first.
							sorted.add(0, downloads.get(i).getInfo());
						}
						final Iterator<AttachmentInfo> i=attachments.iterator();
						while (i.hasNext()) sorted.add(i.next());
						reply.writeSerializable(sorted);
						result=true;
					}
					break;
				}
				case 2:// cancel download for attachment with notificationId
				{
					if (null!=data)
					{
						// result stays false when no download has this notification id.
						final int notificationId=data.readInt();
						final Iterator<DownloadThread> i=downloads.iterator();
						while (i.hasNext())
						{
							final DownloadThread dt=i.next();
							if (dt.notificationId==notificationId)
							{
								dt.cancel();
								result=true;
								break;
							}
						}
					}
					break;
				}
				case 3:// clear downloads and download history
				{
					// Code 3 needs a data parcel, though it reads nothing from it.
					if (null!=data)
					{
						final AccountDatabase database = AccountDatabase.getInstance(getApplicationContext());
						if (database.isOpen())
						{
							database.dbHelper.getWritableDatabase().delete("atta", null, null);
						}
						// The cache is emptied but not nulled, so later list requests show no
						// history without rereading the table.
						if (null!=attachments) attachments.clear();
						Iterator<DownloadThread> i=AttachmentDownloader.this.downloads.iterator();
						while (i.hasNext())
						{
							final DownloadThread dt=i.next();
							if (dt.state!=AttachmentInfo.DOWNLOADING)
							{
								// Entries not in DOWNLOADING state are cancelled and dropped;
								// running downloads stay listed.
								dt.cancel();
								AttachmentDownloader.this.downloads.remove(dt);
								i=AttachmentDownloader.this.downloads.iterator();
							}
						}
						result=true;
					}
					break;
				}
			}
			return result;
		}
	}
	
	/**
	 * Called by DownloadThread on its own thread when it stores a state, which it does only when
	 * the download has ended. On the service's handler the thread is dropped and an open
	 * DownloadManager reloads.
	 */
	public final void refreshAttachment(final int id)
	{
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				removeDownload(id);
				// Reloads the download screen when DownloadManager.visible holds one.
				if (null!=DownloadManager.visible) DownloadManager.visible.reload();
			}
		});
	}
	
	public final void removeDownload(int index)
	{
		// Dropping the cache makes the next list request reread the table.
		if (null!=attachments)
		{
			attachments.clear();
			attachments=null;
		}
		Iterator<DownloadThread> i = downloads.iterator();
		while (i.hasNext())
		{
			final DownloadThread dt=i.next();
			// index is a notification id, not a list position; only the first match is removed.
			if (dt.notificationId==index)
			{
				downloads.remove(dt);
				break;
			}
		}
	}
}
