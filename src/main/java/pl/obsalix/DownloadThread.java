package pl.obsalix;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;

/**
 * Downloading is performed in a separate thread to avoid load on the
 * main UI thread.
 */
public final class DownloadThread extends Thread {

    /** Pointer to a downloader class - needed to communicate for example raising
     * Toast information from UI thread */
    private AttachmentDownloader downloader = null;
    /** The session and URL of this download, as the service had them when it started it */
    private final SessionInfo data;
    /**
     * State of the file downloading. All possible states are in AttachmentInfo class
     */
    int state = AttachmentInfo.WAITING;
    /**
     * Last percentage shown in the notification, from 0 to 100.
     */
    private int lastPercent = 0;
    /** name of the file being downloaded */
    private String fileName = "";
    /** mime type of the content */
    private String contentType = "";
    /** Has the downloading been cancelled? */
    private volatile boolean cancelled = false;
    /** total size of the attachment to download */
    private int totalSize = 0;
    /** Current number of bytes already downloaded */
    private int downloadedBytes = 0;
    /** Downloaded file path in the filesystem */
    private String localUri;
    /** Reference to the notification manager used to display the progress */
    private NotificationManager notificationManager;
    /** current status notification. Can be null if downloading wasn't started yet */
    Notification notification = null;
    /** Current status notification view used for displaying the progress */
    RemoteViews notificationView;
    /** id of this notification, same as the attachmentId */
    int notificationId;

    /**
     * Constructor requires a context to create notification manager
     *
     * @param downloader The pointer to attachment downloader object
     * @param notificationId Id of the status bar notification
     */
    public DownloadThread(AttachmentDownloader downloader, int notificationId) {
        // data is read once here, so assigning a new downloader.data later does not reach this
        // thread.
        super();
        this.downloader = downloader; // Assign downloader pointer
        this.data = downloader.data;
        this.notificationId = notificationId; // Get id from the param
        notificationManager = (NotificationManager)downloader.getSystemService
                (downloader.NOTIFICATION_SERVICE);
    }

    /**
     * Order: check storage, pick the local file, connect, post the progress notification, copy,
     * then mark COMPLETED or INTERRUPTED. Any exception marks FAILED and posts an error
     * notification instead.
     */
    @Override
    public final void run() {
        try {
            // Check the state of sdcard - it may be mounted read only or not at all
            if (!android.os.Environment.MEDIA_MOUNTED.equals(android.os.Environment.getExternalStorageState())) {
                // The Toast is posted to the handler so that it is shown from the UI thread. This
                // branch stores no state, so the download stays WAITING.
                downloader.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Toast.makeText(downloader, downloader.getString(R.string.strErrorSDCard), Toast.LENGTH_LONG ).show();
                    }
                } );
            } else {

                // Build.VERSION.SDK is a string, hence the parse.
                if (Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.GINGERBREAD) {
                    // Disable keepAlive below API level 9
                    System.setProperty("http.keepAlive", "false");
                }

                File localFile = new File(android.os.Environment.getExternalStorageDirectory(), "Download");
                // Try to create the directory specified here
                localFile.mkdirs();
                String clearUrl;
                // The URL is encoded, decode it first
                if (data.url.lastIndexOf("?f=") != -1) {
                    // With "?f=" the file name is the query value; +3 skips those three
                    // characters. Example: ".../get?f=a%20b.txt" gives "a b.txt". Otherwise the
                    // last path segment is used.
                    clearUrl = URLDecoder.decode(data.url.substring(data.url.lastIndexOf("?f=") + 3));
                } else {
                    clearUrl = URLDecoder.decode(data.url.substring(data.url.lastIndexOf("/") + 1));
                }
                // Only the file name: parent-directory segments stay out of the download folder
                localFile = new File(localFile, new File(clearUrl).getName());

                // Set before connecting, so a later failure still reports the path and name.
                localUri = Uri.fromFile(localFile).toString();
                fileName = localFile.getName();
                // Create file stream for writing
                FileOutputStream localStream = new FileOutputStream(localFile);

                HttpURLConnection conn = (HttpURLConnection)new URL(data.url).openConnection();
                conn.setRequestMethod("GET");
                conn.setRequestProperty("Cookie", data.cookie);
                conn.setRequestProperty("User-Agent", data.userAgent);

                conn.connect();

                totalSize = conn.getContentLength();
                // Attach content type
                contentType = conn.getContentType();
                // DOWNLOADING is only kept in memory; setState writes no row for it.
                setState(AttachmentInfo.DOWNLOADING);

                // Create a pending intent - when clicked the tray will open
                Intent notificationIntent = new Intent(downloader, DownloadManager.class);
                notificationIntent.setAction(Intent.ACTION_VIEW);
                notification = new Notification(android.R.drawable.stat_sys_download, downloader.getResources().getString(R.string.strNotifyDownloadStarted), System.currentTimeMillis());
                notification.flags = Notification.FLAG_NO_CLEAR;
                notificationView = new RemoteViews(downloader.getPackageName(), R.layout.ntf_download_bar);
                notification.contentView = notificationView;
                notification.contentView.setTextViewText(R.id.lblFile, localFile.getName());
                notification.contentView.setTextViewText(R.id.lblPercent, "Uko\u0144czono: 0%");
                notification.contentIntent = PendingIntent.getActivity(downloader, 0, notificationIntent, 0);
                notificationManager.notify(notificationId, notification);
                // -1: the server gave no length (chunked), read to the end all the same
                if (totalSize != 0) {
                    InputStream streamInput = conn.getInputStream();
                    byte buffer[] = new byte[1024];
                    // The first progress update comes no earlier than 200 ms after the start.
                    long lastEventTimeStamp = System.currentTimeMillis() + 200;
                    while (!cancelled) {
                        // read returns -1 at the end of the stream; 0 is also treated as the end.
                        int bytesread = streamInput.read(buffer);
                        if (bytesread <= 0) break;
                        downloadedBytes += bytesread;
                        localStream.write(buffer, 0, bytesread);
                        if (System.currentTimeMillis() > lastEventTimeStamp) {
                            lastEventTimeStamp = System.currentTimeMillis() + 200;
                            // At most every 200 ms: big files update only when the percent grows,
                            // small files update every time.
                            if (totalSize > 1048576) {
                                // The 100L keeps the product in long: 30,000,000 bytes * 100 would
                                // overflow an int. Example: 524,288 of 2,097,152 bytes gives 25.
                                if (lastPercent < (int) (downloadedBytes * 100L / totalSize)) {
                                    lastPercent = (int) (downloadedBytes * 100L / totalSize);
                                    notification.contentView.setTextViewText(R.id.lblPercent, "Uko\u0144czono: " + lastPercent + "%");
                                    notificationManager.notify(notificationId, notification);
                                }
                            } else if (totalSize > 0) {
                                // Small file, update instantly
                                lastPercent = (int) (downloadedBytes * 100L / totalSize);
                                notification.contentView.setTextViewText(R.id.lblPercent, "Uko\u0144czono: " + lastPercent + "%");
                                notificationManager.notify(notificationId, notification);
                            }

                        }
                        // One read of up to 1024 bytes per 10 ms caps the speed near 100 KiB/s. An
                        // interrupt here throws and ends as FAILED.
                        sleep(10);
                    }
                    streamInput.close();


                } else {
                    // Attachment size is zero
                    Log.w("PocztaObsalix/DownloaderThread/run", "Attempt to download 0B size attachment");
                }
                // Close local output stream and remote connection
                conn.disconnect();
                localStream.close();

                // A cancelled download keeps the partial file on the card.
                if (cancelled) {
                    // Download was cancelled through cancel()
                    setState(AttachmentInfo.INTERRUPTED);
                    // cancel() may have come before the notification was posted
                    notificationManager.cancel(notificationId);
                } else {
                    // The thread has succesfully downloaded the file
                    setState(AttachmentInfo.COMPLETED);
                    // Prepare an intent which is triggered if the
                    // notification is selected

                    Intent intent = new Intent();
                    intent.setAction(android.content.Intent.ACTION_VIEW);

                    // Check if downloaded file is an APK
                    if (localFile.getName().matches("^.+\\.[aA][pP][kK]$")) {
                        // Set APK mime type
                        intent.setDataAndType(Uri.fromFile(localFile), "application/vnd.android.package-archive");
                    } else {
                        // contentType comes straight from the response header.
                        intent.setDataAndType(Uri.fromFile(localFile), contentType);
                        // Add the file to the Android media database
                        downloader.sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE",
                                                         Uri.fromFile(localFile)));
                    }

                    // Change the notification
                    notification.flags = Notification.FLAG_AUTO_CANCEL;
                    notification.icon = android.R.drawable.stat_sys_download_done;
                    // Reuses the progress Notification; setLatestEventInfo replaces its custom
                    // view with the standard layout.
                    notification.setLatestEventInfo(downloader, localFile.getName(), downloader.getResources().getString(R.string.strNotifyDownloadCompleted),
                                                                                 PendingIntent.getActivity(downloader, 0, intent, 0));
                    notification.tickerText = downloader.getResources().getString(R.string.strNotifyDownloadCompleted);
                    notification.when = System.currentTimeMillis();
                    notificationManager.notify(notificationId, notification);
                }
            }
        } catch (Exception e) {
            // getMessage may be null, and Log.e needs a string.
            String errorMessage = (e.getMessage() == null)? "" : e.getMessage();
            setState(AttachmentInfo.FAILED);
            Log.e("PocztaObsalix/DownloaderThread/run", errorMessage, e.getCause());

            // notification is still null when the failure came before the progress notification
            // was posted.
            if (notification == null) {
                notification = new Notification();
            }
            notification.flags = Notification.FLAG_AUTO_CANCEL;
            notification.icon = android.R.drawable.stat_sys_download_done;
            // Drops the progress view so the standard layout set below is shown.
            notification.contentView = null;
            notification.setLatestEventInfo(downloader, fileName,
                                            "B\u0142\u0105d pobierania pliku!",
                                            PendingIntent.getActivity(downloader, 0, new Intent(), 0));
            notification.tickerText = "B\u0142\u0105d pobierania pliku!";
            notification.when = System.currentTimeMillis();
            notificationManager.notify(notificationId, notification);
        }
    }

    /**
     * Cancel the download.
     */
    public final void cancel() {
        // The copy loop sees the flag at its next pass. run cancels the notification again, since
        // it may be posted after this call. volatile makes the write visible to that thread.
        notificationManager.cancel(notificationId); // Remove the notification
        cancelled = true;
    }

    /**
     * Returns the current information about the attachment that this thread is downloading.
     *
     * @return AttachmentInfo The current attachment info stored in AttachmentInfo class
     */
    public final AttachmentInfo getInfo() {
        // Reads the fields without locking. When called from another thread, the values can be
        // from different moments of the download.
        AttachmentInfo info = new AttachmentInfo();
        info.attachmentId = this.notificationId;
        info.status = this.state;
        info.percent = this.lastPercent;
        info.path = this.localUri;
        info.fileName = this.fileName;
        info.contentType = this.contentType;
        info.size = this.totalSize;
        info.downloadedBytes = this.downloadedBytes;
        return info;
    }

    /**
     * Sets the current status of the attachment download.
     * Persists the state in the database unless it is DOWNLOADING.
     *
     * @param status
     */
    private void setState(int status) {
       // Every state except DOWNLOADING replaces the atta row keyed by id, so each download keeps
       // one row. The refresh runs on the calling thread.
       this.state = status;
       if (status != AttachmentInfo.DOWNLOADING)
       {
           // Store the data of downloaded file in the db
           AccountDatabase db = AccountDatabase.getInstance(downloader.getApplicationContext());
           AttachmentInfo fileInfo = this.getInfo();
           // If the database cannot be opened, no row is written, but the refresh still happens.
           if (db.isOpen()) {
               ContentValues values = new ContentValues();
               values.put("id", fileInfo.attachmentId);
               values.put("status", fileInfo.status);
               values.put("path", fileInfo.path);
               values.put("name", fileInfo.fileName);
               values.put("ct", fileInfo.contentType);
               values.put("size", fileInfo.size);
               values.put("downloaded", fileInfo.downloadedBytes);
               db.dbHelper.getWritableDatabase().replace("atta",
                       null,
                       values);
           }
           // Tell the downloader to refresh displayed info
           downloader.refreshAttachment(notificationId);
       }
    }
}
