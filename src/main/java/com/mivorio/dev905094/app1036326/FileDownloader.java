/*
 * Downloads a file from a URI to a local path on the IntentService worker thread and reports each
 * stage through local broadcasts. onHandleIntent reads the request extras. downloadFile then
 * resolves the target file, holds a Wi-Fi lock and hands off to HttpDownloader with a
 * ProgressReporter. The outcome is broadcast as downloaded, cancelled or error. Cancel requests
 * arrive through onStartCommand on the main thread and act on the shared volatile fields fromUri,
 * timestamp and cancelled, plus the current reporter's own flag.
 */
package com.mivorio.dev905094.app1036326;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * An {@link IntentService} subclass that downloads files on a separate
 * handler thread, with cancellation support.
 */
public class FileDownloader extends IntentService {

    /**
     * Set in onCreate; every broadcast helper sends through it, so events stay inside the app's
     * process.
     */
    android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Request time of the download in progress, read from EXTRA_TIMESTAMP; 0 when the request had
     * none, which turns off the age check in onStartCommand.
     */
    private volatile long timestamp;
    /**
     * URI of the download in progress, which onStartCommand compares cancel requests against;
     * volatile because the worker thread writes it and the main thread reads it.
     */
    private volatile String fromUri;
    /**
     * Set by a matching cancel or by onDestroy; onHandleIntent checks it after the download to
     * pick the cancelled broadcast over the downloaded one.
     */
    private volatile boolean cancelled;
    /**
     * Reporter for the current download, replaced by downloadFile for each request; cancellation
     * sets its flag too, so onProgress sees it.
     */
    ProgressReporter progressListener;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(
                this);
    }

    @Override
    public void onDestroy() {
        // Marks both the service and the current reporter as cancelled, so a download still
        // running on the worker thread sees the flag in onProgress.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    /**
     * Returns the file written, or the existing file when overwriting is off. Returns null on a
     * null argument, or after broadcasting the error on an IOException. An
     * IllegalArgumentException, thrown when no name can be guessed, is not caught here and leaves
     * onHandleIntent.
     */
    private File downloadFile(final String fromUri,
                              final String toPath,
                              String acceptHeader,
                              Collection<String> unacceptableMimeTypes,
                              boolean overWrite,
                              final Intent originalIntent) {
        if (fromUri == null || toPath == null) {
            return null;
        }
        File file = new File(toPath);
        if (file.isDirectory()) {
            // When toPath is a directory the name comes from the URI, e.g. a URI ending in
            // /report.pdf into directory dir gives dir/report.pdf.
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            file = new File(file, filename);
        }
        // Skips the download and returns the existing file, which onHandleIntent still reports as
        // downloaded.
        if (!overWrite && file.exists()) {
            return file;
        }
        WifiManager.WifiLock wl = ((WifiManager)getApplicationContext().getSystemService(WIFI_SERVICE))
                .createWifiLock(WifiManager.WIFI_MODE_FULL, "Studio-FileDownloader");
        try {
            if (wl != null) {
                // Not reference counted, so the single release in the finally block frees the lock
                // however often it was acquired.
                wl.setReferenceCounted(false);
                try {
                    wl.acquire();
                } catch (UnsupportedOperationException e) {
                    // A failed acquire is only logged; the download goes ahead without the lock.
                    e.printStackTrace();
                }
            }
            final String destPath = file.getAbsolutePath();
            broadcastDownloading(fromUri, destPath, originalIntent);
            // A fresh reporter per download with its own copy of the request intent, stored in the
            // field so a cancel can reach it.
            progressListener = new ProgressReporter(fromUri, new Intent(originalIntent));
            // Runs on the worker thread; the reporter supplies the chunk size and receives the
            // total bytes and progress.
            HttpDownloader.download(fromUri, file, acceptHeader, unacceptableMimeTypes, progressListener);
        } catch (IOException e) {
            e.printStackTrace();
            broadcastError(fromUri, e.getMessage(), originalIntent);
            // Null tells onHandleIntent that no downloaded broadcast should follow.
            return null;
        } finally {
            // Runs after success, error or any unchecked exception, so the lock is released before
            // the method exits.
            if (wl != null && wl.isHeld()) {
                wl.release();
            }
        }
        return file;
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // Stored in fields so onStartCommand can match cancel requests against the download in
        // progress.
        fromUri = intent.getStringExtra(EXTRA_DOWNLOAD_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_DOWNLOAD_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        boolean overWrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File downloadedFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overWrite, intent);
        // Cancellation wins over a returned file; a null file without cancellation sends nothing
        // more, since the error was already broadcast.
        if (cancelled) {
            broadcastCancelled(fromUri, intent);
        } else if (downloadedFile != null) {
            broadcastDownloaded(fromUri, downloadedFile.getAbsolutePath(), intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL_DOWNLOAD)) {
                final String cancelFromUri = intent.getStringExtra(EXTRA_DOWNLOAD_FROM_URI);
                final long time = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // A cancel with no timestamp, or a download with none, always qualifies. Otherwise
                // the cancel must not be older: with a download at 1000, a cancel at 900 is
                // ignored and a cancel at 1000 or later applies.
                final boolean timestampIsNewer = time == 0 || timestamp == 0 || time >= timestamp;
                // A cancel without a URI cancels whatever is running; an empty URI never matches.
                if (cancelFromUri == null ||
                        (cancelFromUri.length() > 0 && cancelFromUri.equals(fromUri) && timestampIsNewer)) {
                    cancelled = true;
                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }
                    broadcastCancelled(fromUri, intent);
                    stopSelf();
                }
            }
        }
        // Every intent, cancel included, still goes to the superclass, which queues it for
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Bridges HttpDownloader callbacks to progress broadcasts and carries its own cancelled flag,
     * which onStartCommand and onDestroy set from the main thread.
     */
    private final class ProgressReporter implements HttpDownloader.ProgressListener {

        private String fromUri;
        private long totalBytes;
        private Intent originalIntent;
        volatile boolean cancelled;

        ProgressReporter(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final int getChunkSize() {
            // Five percent of the total, but at least 2 MiB. A 100 MiB total gives 5 MiB chunks,
            // 10 MiB gives 2 MiB, and before setTotalBytes (total 0) the size is 2 MiB.
            return Math.max((int) (.05 * totalBytes), 2 * 1024 * 1024);
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // Progress is broadcast only while not cancelled; the return value is the current
            // cancelled flag.
            if (!cancelled) {
                broadcastProgress(fromUri, progressBytes, totalBytes, originalIntent);
            }
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long value) {
            totalBytes = value;
        }
    }

    private void broadcastProgress(final String fromUri,
                                   long progressBytes,
                                   long totalBytes,
                                   final Intent originalIntent) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOAD_PROGRESS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            // The request's extras are copied first, so the keys put below replace any with the
            // same name.
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra(EXTRA_DOWNLOAD_FROM_URI, fromUri);
        intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(final String fromUri,
                                     final String toPath,
                                     final Intent originalIntent) {

        final Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra(EXTRA_DOWNLOAD_FROM_URI, fromUri);
        intent.putExtra(EXTRA_DOWNLOAD_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloaded(final String fromUri,
                                     final String toPath,
                                     final Intent originalIntent) {

        final Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra(EXTRA_DOWNLOAD_FROM_URI, fromUri);
        intent.putExtra(EXTRA_DOWNLOAD_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String fromUri,
                                             final String errorMessage,
                                             final Intent originalIntent) {
        // Sent for missing parameters and for IOExceptions; the message is either the
        // invalid-parameters string or the exception text.
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent);
        }
        intent.putExtra(EXTRA_DOWNLOAD_FROM_URI, fromUri);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Called from onStartCommand on a matching cancel and from onHandleIntent after a cancelled
     * download, so one cancel can produce two broadcasts.
     */
    private void broadcastCancelled(final String fromUri,
                                                 final Intent originalIntent) {

        final Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent);
        }
        intent.putExtra(EXTRA_DOWNLOAD_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent when a download is cancelled.
     */
    private static final String BROADCAST_CANCELLED = "com.mivorio.dev905094.app1036326.FileDownloader.broadcast.CANCELLED";

    /**
     * Sent periodically with download progress.
     */
    private static final String BROADCAST_DOWNLOAD_PROGRESS = "com.mivorio.dev905094.app1036326.FileDownloader.broadcast.PROGRESS";

    /**
     * Sent when a download begins.
     */
    private static final String BROADCAST_DOWNLOADING = "com.mivorio.dev905094.app1036326.FileDownloader.broadcast.DOWNLOADING";

    /**
     * Sent when a download is complete.
     */
    private static final String BROADCAST_DOWNLOADED = "com.mivorio.dev905094.app1036326.FileDownloader.broadcast.DOWNLOADED";

    /**
     * Sent when an error occurs.
     */
    private static final String BROADCAST_ERROR = "com.mivorio.dev905094.app1036326.FileDownloader.broadcast.ERROR";
    /**
     * Action sent to this service to cancel a download.
     */
    private static final String ACTION_CANCEL_DOWNLOAD = "com.mivorio.dev905094.app1036326.FileDownloader.action.CANCEL";

    /**
     * In: the URI to download from.
     */
    private static final String EXTRA_DOWNLOAD_FROM_URI = "com.mivorio.dev905094.app1036326.extra.FROM_URI";

    /**
     * In the local path to download the file.
     */
    private static final String EXTRA_DOWNLOAD_TO_PATH = "com.mivorio.dev905094.app1036326.extra.TO_PATH";

    /**
     * In the set of restricted mime types.
     */
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev905094.app1036326.extra.UNACCEPTABLE_MIME_TYPES";

    /**
     * In: the Accept header to send.
     */
    private static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev905094.app1036326.extra.ACCEPT_HEADER";

    /**
     * In whether to overwrite any existing file.
     */
    private static final String EXTRA_OVERWRITE = "com.mivorio.dev905094.app1036326.extra.OVERWRITE";

    /**
     * Out total bytes to download.
     */
    private static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev905094.app1036326.extra.TOTAL_BYTES";

    /**
     * In: time of the request; cancel requests older than the current download are ignored.
     */
    private static final String EXTRA_TIMESTAMP = "com.mivorio.dev905094.app1036326.extra.TIMESTAMP";

    /**
     * Out progress bytes.
     */
    private static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev905094.app1036326.extra.PROGRESS_BYTES";

    /**
     * Out download error message.
     */
    private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev905094.app1036326.extra.ERROR_MESSAGE";
}
