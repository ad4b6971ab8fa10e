/*
 * Downloads one URL to a local file per queued request on the IntentService worker thread and
 * reports each stage through default-category broadcasts: downloading, progress, downloaded,
 * cancelled or error. onStartCommand runs on the main thread, so a cancel request takes effect at
 * once instead of waiting behind the running download in the queue. onHandleIntent reads the
 * extras and calls downloadFile, which holds a Wi-Fi lock while FileHttpClient writes the file. A
 * ProgressTracker passed to FileHttpClient.download turns byte counts into progress broadcasts and
 * returns the cancel flag so the transfer can stop. The cancelled, fromUri and progressTracker
 * fields are volatile because the main thread writes them while the worker reads them.
 */
package com.mivorio.dev245803.app338311;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    public static final String
            ACTION_CANCEL =
                    "com.mivorio.dev245803.app338311.FileDownloader.action.CANCEL",
            BROADCAST_DOWNLOADING =
                    "com.mivorio.dev245803.app338311.FileDownloader.broadcast.DOWNLOADING",
            BROADCAST_DOWNLOADED =
                    "com.mivorio.dev245803.app338311.FileDownloader.broadcast.DOWNLOADED",
            BROADCAST_CANCELLED =
                    "com.mivorio.dev245803.app338311.FileDownloader.broadcast.CANCELLED",
            BROADCAST_ERROR =
                    "com.mivorio.dev245803.app338311.FileDownloader.broadcast.ERROR",
            BROADCAST_PROGRESS =
                    "com.mivorio.dev245803.app338311.FileDownloader.broadcast.PROGRESS",
            EXTRA_FROM_URI =
                    "com.mivorio.dev245803.app338311.extra.FROM_URI",
            EXTRA_TO_PATH =
                    "com.mivorio.dev245803.app338311.extra.TO_PATH",
            EXTRA_ACCEPT_HEADER =
                    "com.mivorio.dev245803.app338311.extra.ACCEPT_HEADER",
            EXTRA_UNACCEPTABLE_MIME_TYPES =
                    "com.mivorio.dev245803.app338311.extra.UNACCEPTABLE_MIME_TYPES",
            EXTRA_OVERWRITE =
                    "com.mivorio.dev245803.app338311.extra.OVERWRITE",
            EXTRA_AUTOPLAY =
                    "com.mivorio.dev245803.app338311.extra.AUTOPLAY",
            EXTRA_PROGRESS_BYTES =
                    "com.mivorio.dev245803.app338311.extra.PROGRESS_BYTES",
            EXTRA_TOTAL_BYTES =
                    "com.mivorio.dev245803.app338311.extra.TOTAL_BYTES",
            EXTRA_ERROR_MESSAGE =
                    "com.mivorio.dev245803.app338311.extra.ERROR_MESSAGE";

    /**
     * Once set, this flag is not cleared anywhere in this class, so it stays true for the rest of
     * this service instance.
     */
    private volatile boolean cancelled;
    private volatile String fromUri;
    volatile ProgressTracker progressTracker;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onDestroy() {
        // Stops a download still running on the worker thread by flagging both this service and
        // the tracker that FileHttpClient polls.
        cancelled = true;
        if (progressTracker != null) {
            progressTracker.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null) {
                // A cancel intent is handled here and also queued by the superclass;
                // onHandleIntent then skips it.
                if (action.equals(ACTION_CANCEL)) {
                    final String requestedUri = intent.getStringExtra(EXTRA_FROM_URI);
                    // A cancel with no URI stops whatever is running, and one with a URI stops
                    // only a matching download. For example, with fromUri "a", a request for "b"
                    // is ignored. An empty string never matches.
                    if (requestedUri == null || (requestedUri.length() > 0 && requestedUri.equals(fromUri))) {
                        cancelled = true;
                        if (progressTracker != null) {
                            progressTracker.cancelled = true;
                        }
                        broadcastCancelled(fromUri);
                        stopSelf();
                    }
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancel intents were already acted on in onStartCommand, so they must not start a
        // download.
        if (ACTION_CANCEL.equals(intent.getAction())) return;
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        final String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        final ArrayList<String> unacceptableMimeTypes =
                intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwrite defaults to true; with false, an existing target file is returned without
        // downloading and still reported as downloaded.
        final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters));
        } else {
            File file =
                    downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite);
            // Cancellation is checked first, so a download stopped midway reports CANCELLED even
            // though downloadFile returned the partly written file.
            if (cancelled) {
                broadcastCancelled(fromUri);
            } else if (file != null) {
                boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                String absolutePath = file.getAbsolutePath();
                Intent downloaded = new Intent();
                downloaded.setAction(BROADCAST_DOWNLOADED);
                downloaded.addCategory(Intent.CATEGORY_DEFAULT);
                downloaded.putExtra(EXTRA_FROM_URI, fromUri);
                downloaded.putExtra(EXTRA_TO_PATH, absolutePath);
                downloaded.putExtra(EXTRA_AUTOPLAY, autoPlay);
                sendBroadcast(downloaded);
            }
        }
    }

    /**
     * This method is called on a worker thread.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader,
                              Collection<String> unacceptableMimeTypes, boolean overwrite) {
        if (fromUri == null || toPath == null) return null;
        File file = new File(toPath);
        // A directory target gets a file name guessed from the URL, with no content disposition or
        // MIME type to help.
        if (file.isDirectory()) {
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            file = new File(file, filename);
        }
        if (!overwrite && file.exists()) return file;
        final WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        // A full Wi-Fi lock keeps the radio awake during the transfer. Without reference counting,
        // one release undoes the acquire. If acquire is unsupported, the download goes on without
        // the lock.
        final WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
        try {
            if (wifiLock != null) {
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }
            String absolutePath = file.getAbsolutePath();
            Intent intent = new Intent();
            intent.setAction(BROADCAST_DOWNLOADING);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FROM_URI, fromUri);
            intent.putExtra(EXTRA_TO_PATH, absolutePath);
            sendBroadcast(intent);
            // Stored in the field so onDestroy and cancel requests can flag it. The local copy
            // keeps the download bound to this instance.
            progressTracker = new ProgressTracker(fromUri);
            ProgressTracker tracker = progressTracker;
            if (fromUri == null) {
                throw new IllegalArgumentException("spec cannot be null");
            }
            HttpURLConnection connection = FileHttpClient.openConnection(fromUri, acceptHeader, null,
                    30000, 60000);
            if (connection != null) {
                if (unacceptableMimeTypes != null
                        && FileHttpClient.hasUnacceptableContentType(connection, unacceptableMimeTypes)) {
                    // Thrown as an IOException so the catch below broadcasts ERROR with this
                    // message and returns null.
                    throw new FileNotFoundException("Unacceptable content-type.");
                }
                FileHttpClient.download(connection, file, tracker);
            }
            return file;
        } catch (IOException e) {
            e.printStackTrace();
            broadcastError(fromUri, e.getMessage());
        } finally {
            // Released only if still held, because acquire may have failed above.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
        return null;
    }

    /**
     * Package-private so ProgressTracker can call it from each progress callback.
     */
    final void broadcastProgress(String uri, long downloaded, long total) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PROGRESS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, uri);
        intent.putExtra(EXTRA_PROGRESS_BYTES, downloaded);
        intent.putExtra(EXTRA_TOTAL_BYTES, total);
        sendBroadcast(intent);
    }

    private void broadcastCancelled(String fromUri) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(intent);
    }

    private void broadcastError(String fromUri, String error) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_ERROR_MESSAGE, error);
        sendBroadcast(intent);
    }

    /**
     * Bridges FileHttpClient callbacks to progress broadcasts for one URI. It accumulates counts
     * reported through addBytes into totalBytes, and answers each progress call with the shared
     * cancel flag.
     */
    private final class ProgressTracker implements FileHttpClient.DownloadProgressListener {
        /**
         * Volatile because onDestroy and onStartCommand set it on the main thread while the worker
         * polls it.
         */
        volatile boolean cancelled;
        private String uri;
        private long totalBytes;

        ProgressTracker(String uri) {
            this.uri = uri;
        }

        @Override
        public final void addBytes(final long count) {
            totalBytes += count;
        }

        /** Reports progress and returns whether the download should stop. */
        @Override
        public final boolean onProgress(final long bytesRead) {
            // After cancellation no further progress is broadcast, and returning true asks the
            // downloader to stop.
            if (!cancelled) {
                broadcastProgress(uri, bytesRead, totalBytes);
            }
            return cancelled;
        }
    }
}
