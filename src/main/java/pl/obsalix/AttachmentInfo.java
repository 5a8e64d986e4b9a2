package pl.obsalix;

import java.io.Serializable;

/**
 * Snapshot of one download, as built by DownloadThread.getInfo. status holds one of the constants
 * below and is stored in atta.status; size and downloadedBytes are byte counts.
 */
public final class AttachmentInfo implements Serializable {
    /** The id of the attachment */
    public int attachmentId;

    /**
     * Attachment has not started downloading / has not been processed yet.
     */
    public final static int WAITING = 1;
    /**
     * Attachment is being downloaded.
     */
    public final static int DOWNLOADING = 2;
    /**
     * Attachment has been downloaded.
     */
    public final static int COMPLETED = 3;
    /**
     * Downloading was cancelled.
     */
    public final static int INTERRUPTED = 4;
    /**
     * Downloading failed.
     */
    public final static int FAILED = 5;
    /**
     * Indicates the current status of the attachment
     */
    public int status;

    /**
     * Percent of downloaded file.
     */
    public int percent;

    /**
     * Uri of the local file storage.
     */
    public String path;

    /**
     * Name of the local file
     */
    public String fileName;

    /**
     * Content type that comes from http header content-type
     */
    public String contentType;

    /**
     * Content length reported by the server.
     */
    public int size;

    /**
     * Number of bytes already downloaded.
     */
    public int downloadedBytes;
}
