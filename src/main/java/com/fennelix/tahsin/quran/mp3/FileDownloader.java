/*
 * Downloads one file per queued request on the IntentService worker thread and reports each stage
 * through local broadcasts. onHandleIntent unpacks the request extras and hands them to
 * downloadFile. downloadFile resolves the target file, holds a Wi-Fi lock, announces DOWNLOADING
 * and streams the data through Downloader with a ProgressTracker that sends PROGRESS broadcasts.
 * Afterwards onHandleIntent sends CANCELLED or DOWNLOADED, while downloadFile sends ERROR itself.
 * Cancel requests are handled on the main thread in onStartCommand, which shares the cancel flag,
 * current source URI, timestamp and tracker with the running download, and every broadcast repeats
 * the request's own extras so receivers can match it.
 */
package com.fennelix.tahsin.quran.mp3;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    /**
     * These action and extra keys are the service's whole interface: requests and broadcasts use
     * the same EXTRA_ keys.
     */
    private static final String ACTION_CANCEL = "com.fennelix.tahsin.quran.mp3.FileDownloader.action.CANCEL";
    private static final String BROADCAST_DOWNLOADING_ACTION = "com.fennelix.tahsin.quran.mp3.FileDownloader.broadcast.DOWNLOADING";
    private static final String BROADCAST_DOWNLOADED_ACTION = "com.fennelix.tahsin.quran.mp3.FileDownloader.broadcast.DOWNLOADED";
    private static final String BROADCAST_CANCELLED_ACTION = "com.fennelix.tahsin.quran.mp3.FileDownloader.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR_ACTION = "com.fennelix.tahsin.quran.mp3.FileDownloader.broadcast.ERROR";
    private static final String BROADCAST_PROGRESS_ACTION = "com.fennelix.tahsin.quran.mp3.FileDownloader.broadcast.PROGRESS";
    private static final String EXTRA_FROM_URI = "com.fennelix.tahsin.quran.mp3.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.fennelix.tahsin.quran.mp3.extra.TO_PATH";
    private static final String EXTRA_TIMESTAMP = "com.fennelix.tahsin.quran.mp3.extra.TIMESTAMP";
    private static final String EXTRA_ACCEPT_HEADER = "com.fennelix.tahsin.quran.mp3.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.fennelix.tahsin.quran.mp3.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_OVERWRITE = "com.fennelix.tahsin.quran.mp3.extra.OVERWRITE";
    private static final String EXTRA_ERROR_MESSAGE = "com.fennelix.tahsin.quran.mp3.extra.ERROR_MESSAGE";
    private static final String EXTRA_PROGRESS_BYTES = "com.fennelix.tahsin.quran.mp3.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.fennelix.tahsin.quran.mp3.extra.TOTAL_BYTES";

    /**
     * The read buffer is 5% of the file size but never below MIN_BUFFER_SIZE, which is 2097152
     * bytes (2 MiB).
     */
    private static final double BUFFER_SIZE_AS_PERCENT_OF_FILE_SIZE = 0.05;
    private static final int MIN_BUFFER_SIZE = 2097152;

    /**
     * Written on the main thread by onStartCommand and onDestroy and read by the worker thread,
     * hence volatile; nothing here sets it back to false.
     */
    private volatile boolean cancelled;
    /**
     * These identify the download in progress so an incoming cancel can be matched against it:
     * they are set by onHandleIntent on the worker thread and read by onStartCommand.
     */
    private volatile long timestamp;
    private volatile String fromUri;
    /**
     * Assigned in onCreate, which runs before any intent is delivered, so every broadcast helper
     * can use it.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * This holds the tracker of the latest download, so a cancel can reach it; it is null until
     * the first download starts.
     */
    ProgressTracker progressTracker;

    public FileDownloader() {
        super("FileDownloader");
    }



    /**
     * Returns the downloaded or already present file. Returns null when the source or target is
     * null, or when an IOException ended the download after an ERROR broadcast. An
     * IllegalArgumentException for a directory target with no guessable name is thrown to the
     * caller, not broadcast.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent) {
        if (fromUri != null && toPath != null) {
            File file = new File(toPath);
            if (file.isDirectory()) {
                // When the target is a directory, the filename is guessed from the source URI.
                String suggestedFilename = URLUtil.guessFileName(fromUri, null, null);
                if (suggestedFilename != null) {
                    file = new File(file, suggestedFilename);

                } else {
                    throw new IllegalArgumentException(this.getString(R.string.unable_to_determine_filename));
                }
            }

            // With overwrite off and the file already present, nothing is downloaded and no
            // DOWNLOADING is sent; the existing file is returned and still reported as DOWNLOADED.
            if (overwrite || !file.exists()) {
                // The lock keeps Wi-Fi active during the transfer; if it is null the download runs
                // without it.
                WifiManager.WifiLock wifiLock = ((WifiManager) this.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Example-FileDownloader");

                try {
                    if (wifiLock != null) {
                        // Not reference counted, so the single release in finally frees it.
                        wifiLock.setReferenceCounted(false);

                        try {
                            // A failed acquire is only logged; the download still goes ahead.
                            wifiLock.acquire();

                        } catch (UnsupportedOperationException e) {
                            e.printStackTrace();
                        }
                    }

                    String toUri = file.getAbsolutePath();

                    // DOWNLOADING carries the resolved absolute path, which differs from the
                    // requested path when the request named a directory.
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction(BROADCAST_DOWNLOADING_ACTION);
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    if (originalIntent != null) {
                        downloadingIntent.putExtras(originalIntent.getExtras());
                    }
                    downloadingIntent.putExtra(EXTRA_FROM_URI, fromUri);
                    downloadingIntent.putExtra(EXTRA_TO_PATH, toUri);
                    broadcastManager.sendBroadcast(downloadingIntent);

                    // A fresh tracker per download replaces the field, so onStartCommand and
                    // onDestroy flag the one currently in use.
                    progressTracker = new ProgressTracker(fromUri, new Intent(originalIntent));
                    Downloader.download(fromUri, file, acceptHeader, unacceptableMimeTypes, progressTracker);



                    return file;

                } catch (IOException e) {
                    // Only IOException becomes an ERROR broadcast; any other exception propagates
                    // out of onHandleIntent.
                    e.printStackTrace();
                    broadcastError(fromUri, e.getMessage(), originalIntent);

                } finally {
                    // isHeld skips the release when acquiring failed.
                    if (wifiLock != null && wifiLock.isHeld()) {
                        wifiLock.release();
                    }
                }

            } else {
                return file;
            }
        }

        return null;
    }

    /**
     * Each broadcast helper copies the request's extras first and then writes its own keys, so the
     * values set here replace any request extra with the same key.
     */
    private void broadcastCancelled(String fromUri, Intent originalIntent) {
        Intent cancelledIntent = new Intent();
        cancelledIntent.setAction(BROADCAST_CANCELLED_ACTION);
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            cancelledIntent.putExtras(originalIntent.getExtras());
        }
        cancelledIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(cancelledIntent);
    }

    /**
     * The message comes from the IOException or from a string resource and may be null.
     */
    private void broadcastError(String fromUri, String errorMessage, Intent originalIntent) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR_ACTION);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            errorIntent.putExtras(originalIntent.getExtras());
        }
        errorIntent.putExtra(EXTRA_FROM_URI, fromUri);
        errorIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Bridges Downloader callbacks to PROGRESS broadcasts and hands the cancel flag back to
     * Downloader; one instance serves one download.
     */
    private final class ProgressTracker implements Downloader.ProgressListener {
        private String fromUri;

        boolean cancelled;
        private long totalBytes;
        private Intent originalIntent;

        ProgressTracker(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final int getBufferSize() {
            // Example: totalBytes 104857600 gives 5242880, above the minimum; 10485760 gives
            // 524288, so 2097152 is used. Before setTotalBytes is called, or with a size of 0, the
            // minimum applies.
            return Math.max((int) (totalBytes * BUFFER_SIZE_AS_PERCENT_OF_FILE_SIZE), MIN_BUFFER_SIZE);
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // While cancelled, no PROGRESS is sent; every call returns the current cancel flag to
            // Downloader.
            if (!cancelled) {
                FileDownloader.this.broadcastProgress(fromUri, progressBytes, totalBytes, originalIntent);
            }

            return cancelled;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags both the service and the current tracker, so a download still running on the
        // worker thread sees the cancel when the service is destroyed.
        this.cancelled = true;

        if (progressTracker != null) {
            progressTracker.cancelled = true;
        }

        super.onDestroy();
    }

    private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent originalIntent) {
        Intent progressIntent = new Intent();
        progressIntent.setAction(BROADCAST_PROGRESS_ACTION);
        progressIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            progressIntent.putExtras(originalIntent.getExtras());
        }
        progressIntent.putExtra(EXTRA_FROM_URI, fromUri);
        progressIntent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        progressIntent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        broadcastManager.sendBroadcast(progressIntent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        this.fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        this.timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwrite defaults to true when the request omits it, and a missing timestamp reads as
        // 0, which lets any cancel match.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        if (fromUri != null && toPath !=null && !ACTION_CANCEL.equals(intent.getAction())) {
            File file = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
            // cancelled is checked first, so a cancelled download reports CANCELLED even when
            // downloadFile returned a file; a null file without a cancel sends nothing more here.
            if (cancelled) {
                broadcastCancelled(fromUri, intent);

            } else if (file != null) {
                broadcastDownloaded(fromUri, file.getAbsolutePath(), intent);
            }

        } else if (!ACTION_CANCEL.equals(intent.getAction())) {
            // A missing source or target sends ERROR with no download tried; a queued cancel
            // request has already been handled in onStartCommand.
            broadcastError(fromUri, this.getString(R.string.error_invalid_parameters), intent);
        }
    }

    private void broadcastDownloaded(String fromUri, String toUri, Intent originalIntent) {
        Intent downloadedIntent = new Intent();
        downloadedIntent.setAction(BROADCAST_DOWNLOADED_ACTION);
        downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            downloadedIntent.putExtras(originalIntent.getExtras());
        }
        downloadedIntent.putExtra(EXTRA_FROM_URI, fromUri);
        downloadedIntent.putExtra(EXTRA_TO_PATH, toUri);
        broadcastManager.sendBroadcast(downloadedIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();
            // Only cancel requests get special handling here, on the main thread, while a download
            // may be running on the worker thread.
            if (action != null && action.equals(ACTION_CANCEL)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                long timestamp = intent.getLongExtra(FileDownloader.EXTRA_TIMESTAMP, 0);
                // a cancel request older than the current download is ignored
                boolean shouldCancel = timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp;

                // && binds tighter than ||: a cancel without a source URI stops whatever is
                // running; otherwise the URI must be non-empty, equal the current one and pass the
                // timestamp check. Example: a cancel stamped 100 against a current 200 is ignored,
                // while 300 or 0 cancels.
                if (fromUri == null || fromUri.length() > 0 && fromUri.equals(this.fromUri) && shouldCancel) {
                    cancelled = true;
                    if (progressTracker != null) {
                        progressTracker.cancelled = true;
                    }
                    // CANCELLED is sent at once with the running download's URI, before the worker
                    // has stopped; stopSelf then stops the service, which leads to onDestroy.
                    broadcastCancelled(this.fromUri, intent);
                    stopSelf();
                }
            }
        }

        // The cancel path still passes through to IntentService, so the cancel intent is queued;
        // onHandleIntent then skips it.
        return super.onStartCommand(intent, flags, startId);

    }

}
