/*
 * Runs an Android service that keeps a map of audio cache entries keyed by source URI, and
 * downloads, deletes and persists them by starting helper services and listening for their
 * replies. Work arrives as onStartCommand intents or as direct calls through the binder, and the
 * CacheServiceListener methods let a client query the current map. Each helper reports back by
 * broadcast to one of three inner receivers registered in onCreate, which update the map and
 * rebroadcast results under this service's own action prefix. Saving and loading of the map file
 * are ordered by the saving, loading and pending file-name fields: switching files first saves the
 * loaded one, then loads the pending one when that save ends. Status changes in the map are
 * rebroadcast and forwarded to one optional listener.
 */
package com.mivorio.dev245803.app338311;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements CacheServiceListener itself, so a bound client can call the map methods here; each
 * one forwards to the current cache field.
 */
public class AudioCacheService extends Service implements CacheServiceListener {
    /**
     * Outer callback stored by setListener; the map's own callback calls it after each
     * STATUS_CHANGE broadcast, so it is never registered on the map directly.
     */
    private CacheServiceListener.Callback cacheListener;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Name of the map file whose save is in flight, or empty when idle; startSaving uses it to
     * drop a repeat request for the same file, and the saver receiver acts only on replies that
     * match it.
     */
    private String savingFileName;
    /**
     * Name of the map file whose load is in flight, or empty when idle; it plays the same dedupe
     * and matching role for loads as savingFileName does for saves.
     */
    private String loadingFileName;
    /**
     * Last file whose load completed; empty means nothing is loaded, so selectFile loads directly
     * and onDestroy skips its final save.
     */
    private String loadedFileName = "";
    /**
     * File to load once the save of the loaded file ends; empty when no switch is waiting.
     */
    private String pendingFileName = "";

    private boolean saving;
    private boolean loading;

    /**
     * Replaced by the map carried in each LOADED broadcast and set to null in onDestroy.
     */
    private CacheServiceListener cache = new AudioCacheMap();
    private final Handler handler = new Handler();

    @Override
    public void onCreate() {
        // A null or EMPTY map is swapped for a fresh one so the listener below is attached to a
        // real map.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap();
        }

        // Every status change in the map is rebroadcast as STATUS_CHANGE and then passed to the
        // outer listener if one is set; the loader receiver attaches the same callback to each
        // newly loaded map.
        cache.setListener(new CacheServiceListener.Callback() {
            @Override
            public void onStatusChanged(String fileName, CacheItem.Status status) {
                broadcastStatusChange(fileName, status);

                if (cacheListener != null) {
                    cacheListener.onStatusChanged(fileName, status);
                }
            }
        });

        // Each receiver is created and registered only while its field is null; onDestroy
        // unregisters it and sets the field back to null.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app338311.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev245803.app338311.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev245803.app338311.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev245803.app338311.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();

            if (downloaderReceiver != null) {
                registerAppReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app338311.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev245803.app338311.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev245803.app338311.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();

            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, filter);

                // Registering the saver receiver also resets the save state, so no stale name
                // blocks the first save.
                saving = false;
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app338311.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev245803.app338311.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev245803.app338311.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();

            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, filter);

                loading = false;
                loadingFileName = "";
            }
        }
    }

    /**
     * From Android 13 (TIRAMISU) a receiver registered at runtime must state whether it is
     * exported; RECEIVER_NOT_EXPORTED means only this app can deliver to it. Older versions use
     * the two-argument form.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the action; an action matching no branch changes nothing.
        final String action = intent.getAction();

        if (action.equals(AudioCacheService.ACTION_START)) {
        } else if (action.equals(AudioCacheService.ACTION_SAVE_CACHE)) {
            String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
            // A missing or empty FILENAME extra falls back to DEFAULT_FILENAME, so a bare
            // SAVE_CACHE or LOAD_CACHE intent targets the default map file.
            if (fileName == null || fileName.length() == 0) {
                fileName = AudioCacheService.DEFAULT_FILENAME;
            }

            startSaving(fileName);
        } else if (action.equals(AudioCacheService.ACTION_LOAD_CACHE)) {
            String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
            if (fileName == null || fileName.length() == 0) {
                fileName = AudioCacheService.DEFAULT_FILENAME;
            }

            startLoading(fileName);
        } else if (action.equals(AudioCacheService.ACTION_SET_ITEM)) {
        } else if (action.equals(AudioCacheService.ACTION_DOWNLOAD)) {
            String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            // Both flags are false when their extras are absent.
            boolean autoPlay = intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false);
            boolean overwrite = intent.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false);
            download(fromUri, overwrite, autoPlay);
        } else if (action.equals(AudioCacheService.ACTION_DELETE)) {
            deleteCachedFile(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        }

        // With START_NOT_STICKY the system does not recreate the service after killing it unless
        // new start intents are pending.
        return Service.START_NOT_STICKY;
    }

    /**
     * Starts the saver with the current map and a target name. It does nothing for an empty name,
     * a null cache, or a save of the same name already in flight; for example a second save of
     * "a.dat" before its SAVED reply arrives is dropped. The state is set here so the reply can be
     * matched against savingFileName.
     */
    private void startSaving(String fileName) {
        if (fileName != null && fileName.length() > 0) {
            if (cache != null && !fileName.equals(savingFileName)) {
                Intent i = new Intent(AudioCacheService.this, AudioCacheSaver.class);
                // The cast needs the current map to be an AudioCacheMap, which holds for the map
                // built in onCreate and the one taken from a LOADED broadcast.
                i.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE, (AudioCacheMap)cache);
                i.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);

                saving = true;
                savingFileName = fileName;

                startService(i);
            }
        }
    }

    /**
     * Starts the loader for a file unless the name is empty, the cache is null, or that file is
     * already loading. No map is sent; the loaded map comes back inside the LOADED broadcast.
     */
    void startLoading(String fileName) {
        if (fileName != null && fileName.length() > 0) {
            if (cache != null && !fileName.equals(loadingFileName)) {
                Intent i = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                i.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);

                loading = true;
                loadingFileName = fileName;

                startService(i);

                // Loading the pending file directly fulfils the waiting switch, so it is cleared
                // to keep the saver receiver from starting the same load again.
                if (fileName.equals(pendingFileName)) {
                    pendingFileName = "";
                }
            }
        }
    }

    /**
     * Switches the loaded map file. With nothing loaded it loads at once; with another file loaded
     * it records the new name as pending and saves the current one, and the saver receiver loads
     * the pending file when that save ends. Example: with "a.dat" loaded, selectFile("b.dat") sets
     * pending to "b.dat" and saves "a.dat"; a SAVED, CANCELLED or ERROR reply for "a.dat" then
     * starts loading "b.dat".
     */
    public void selectFile(String fileName) {
        if (fileName != null && fileName.length() > 0) {
            // If we have a loaded file, then we need to first save it back to disk before opening the new file
            // otherwise just load it directly
            if (loadedFileName == null || loadedFileName.length() == 0) {
                startLoading(fileName);
            } else if (!fileName.equals(loadedFileName)) {
                pendingFileName = fileName;
                startSaving(loadedFileName);
            } else {
                // Selecting the file already loaded drops any earlier pending switch.
                pendingFileName = "";
            }
        }
    }

    /**
     * Returns true when the file is confirmed in cache or a download was queued; false for a null
     * cache, an empty URI, or no network connection.
     */
    public boolean download(String fromUri, boolean overwrite, boolean autoPlay) {
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            // If we don't overwrite AND the file is already in the cache...
            if (!overwrite && cache.isCached(fromUri)) {
                String path = cache.getFilePath(fromUri);
                // A cached entry whose file is gone from disk is not reported here; control falls
                // through and the file is downloaded again.
                if (new File(path).exists()) {
                    // READY plus an ALREADY_IN_CACHE broadcast stand in for the download, and this
                    // path needs no network.
                    cache.setStatus(fromUri, CacheItem.Status.READY);

                    // Let the caller know the file is already in cache
                    Intent i = new Intent();
                    i.setAction(AudioCacheService.ALREADY_IN_CACHE);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
                    i.putExtra(AudioCacheService.EXTRA_TO_PATH, path);
                    i.putExtra(AudioCacheService.EXTRA_AUTOPLAY, autoPlay);
                    sendBroadcast(i);

                    return true;
                }
            }

            // Download if we can
            if (NetworkState.isConnected()) {
                // QUEUED is set before the downloader starts; FileDownloaderReceiver moves the
                // entry to DOWNLOADING when the downloader broadcasts DOWNLOADING.
                cache.setStatus(fromUri, CacheItem.Status.QUEUED);

                // Make sure we have a directory in which to cache
                File dir = new File(cache.cacheDirectory());
                dir.mkdirs();

                // Queue this as a background download
                String path = cache.generatePath(fromUri);
                cache.setFilePath(fromUri, path);

                Intent i = new Intent(AudioCacheService.this, FileDownloader.class);
                i.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
                i.putExtra(AudioCacheService.EXTRA_TO_PATH, cache.getFilePath(fromUri));
                i.putExtra(AudioCacheService.EXTRA_ACCEPT_HEADER, "audio/*");
                i.putExtra(AudioCacheService.EXTRA_AUTOPLAY, autoPlay);
                // The downloader is always told not to overwrite; the caller's overwrite flag only
                // decides whether the cache check above is skipped.
                i.putExtra(AudioCacheService.EXTRA_OVERWRITE, false);

                ArrayList<String> unacceptable = new ArrayList<String>();
                unacceptable.add("text/html");
                i.putStringArrayListExtra(AudioCacheService.EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptable);

                startService(i);
                return true;
            }
        }

        return false;
    }

    /**
     * Only a DOWNLOADING entry gets a CANCEL intent sent to the downloader; QUEUED and every other
     * status are left unchanged. A CANCELLED broadcast from the downloader sets the entry's status
     * in FileDownloaderReceiver.
     */
    public void cancelDownload(final String fromUri) {
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.Status status = cache.getStatus(fromUri);
            if (status == CacheItem.Status.QUEUED) {
                // Queued downloads are not cancelled here
            } else if (status == CacheItem.Status.DOWNLOADING) {
                // Pass the request on to the background service
                Intent i = new Intent("com.mivorio.dev245803.app338311.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                i.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
                startService(i);
            }
        }
    }

    /**
     * Removes a cached file and resets its entry to not downloaded and READY. It needs a non-null
     * cache, a non-empty URI, a network connection and a cached entry, else it returns false;
     * otherwise it returns true, even when the stored path is empty and nothing is done.
     */
    public boolean deleteCachedFile(final String fromUri) {
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            if (NetworkState.isConnected() && cache.isCached(fromUri)) {
                // Get path from cache
                final String path = cache.getFilePath(fromUri);

                // Remove from disk
                if (path != null && path.length() > 0) {
                    // A file already missing from disk only has its entry reset, at once and
                    // without a DELETED broadcast.
                    if (!new File(path).exists()) {
                        cache.setDownloaded(fromUri, false);
                        cache.setStatus(fromUri, CacheItem.Status.READY);
                    } else {
                        // Deletion runs asynchronously, so true is returned before the outcome is
                        // known. The result arrives later as a DELETED or ERROR broadcast, and goes
                        // to this map even after onDestroy has cleared the field.
                        final CacheServiceListener deletingFrom = cache;
                        FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.Callback() {
                            @Override
                            public void onResult(boolean result) {
                                if (result) {
                                    deletingFrom.setDownloaded(fromUri, false);
                                    deletingFrom.setStatus(fromUri, CacheItem.Status.READY);
                                    broadcastDeleted(fromUri, path);
                                } else {
                                    // The message comes from a string resource formatted with the
                                    // path.
                                    broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        });

                        task.execute(path);
                    }
                }

                return true;
            }
        }

        return false;
    }

    /**
     * These listener methods forward to the current map; once cache is null the getters return an
     * empty string, a new CacheItem.create() item, false or Status.NONE, and the setters do
     * nothing.
     */
    @Override
    public String cacheDirectory() {
        return cache != null ? cache.cacheDirectory() : "";
    }

    @Override
    public CacheItem getItem(String fileName) {
        return cache != null ? cache.getItem(fileName) : CacheItem.create();
    }

    @Override
    public boolean contains(String fromUri) {
        return cache != null ? cache.contains(fromUri) : false;
    }

    @Override
    public boolean isCached(String fromUri) {
        return cache != null ? cache.isCached(fromUri) : false;
    }

    @Override
    public void setDownloaded(String fromUri, boolean downloaded) {
        if (cache != null) cache.setDownloaded(fromUri, downloaded);
    }

    @Override
    public void setProgress(String fromUri, int progress) {
        if (cache != null) cache.setProgress(fromUri, progress);
    }

    @Override
    public CacheItem.Status getStatus(String fromUri) {
        return cache != null ? cache.getStatus(fromUri) : CacheItem.Status.NONE;
    }

    @Override
    public void setStatus(String fromUri, CacheItem.Status status) {
        if (cache != null) cache.setStatus(fromUri, status);
    }

    @Override
    public void setStatus(String fromUri, int progress, CacheItem.Status status) {
        if (cache != null) cache.setStatus(fromUri, progress, status);
    }

    @Override
    public void setFilePath(String fromUri, String path) {
        if (cache != null) cache.setFilePath(fromUri, path);
    }

    @Override
    public String getFilePath(String fromUri) {
        return cache != null ? cache.getFilePath(fromUri) : "";
    }

    @Override
    public String getTempPath(String fromUri) {
        return cache != null ? cache.getTempPath(fromUri) : "";
    }

    @Override
    public String generatePath(String fromUri) {
        return cache != null ? cache.generatePath(fromUri) : "";
    }

    /**
     * Stores only the outer listener; the map keeps its own forwarding callback, so replacing this
     * one leaves the map untouched.
     */
    @Override
    public void setListener(Callback listener) {
        this.cacheListener = listener;
    }

    /**
     * Receivers are unregistered first, so no helper reply reaches this instance afterwards. The
     * save state is cleared before the final startSaving so its duplicate check cannot skip saving
     * loadedFileName, and that save must start before cache is nulled because startSaving does
     * nothing on a null cache.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;

            saving = false;
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;

            loading = false;
            loadingFileName = "";
        }

        // Save cache
        startSaving(loadedFileName);

        // Detaching the callback stops later status changes on this map from broadcasting or
        // reaching the outer listener.
        if (cache != null) {
            cache.setListener((Callback) null);
        }
        cache = null;
    }

    /**
     * Bound clients get a binder built around this instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new AudioServiceBinder<AudioCacheService>(this);
    }

    /**
     * Returning true asks the system to call onRebind when clients bind again after all of them
     * unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * These helpers announce results under BROADCAST_PREFIX actions with the default category;
     * FROM_URI and TO_PATH identify the entry and its file.
     */
    void broadcastDownloading(String fromUri, String toPath) {
        Intent i = new Intent();
        i.setAction(AudioCacheService.DOWNLOADING);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
        i.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
        sendBroadcast(i);
    }

    void broadcastDownloaded(String fromUri, String toPath, boolean autoplay) {
        Intent i = new Intent();
        i.setAction(AudioCacheService.DOWNLOADED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
        i.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
        i.putExtra(AudioCacheService.EXTRA_AUTOPLAY, autoplay);
        sendBroadcast(i);
    }

    /**
     * The status travels as its enum name, which a receiver can turn back with Status.valueOf; the
     * name given by the map goes under EXTRA_FILE, not EXTRA_FROM_URI.
     */
    void broadcastStatusChange(String fileName, CacheItem.Status status) {
        Intent i = new Intent();
        i.setAction(AudioCacheService.STATUS_CHANGE);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(AudioCacheService.EXTRA_STATUS, status.name());
        i.putExtra(AudioCacheService.EXTRA_FILE, fileName);
        sendBroadcast(i);
    }

    void broadcastSaved(String filename) {
        Intent i = new Intent();
        i.setAction(AudioCacheService.SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        sendBroadcast(i);
    }

    void broadcastLoaded(String filename) {
        Intent i = new Intent();
        i.setAction(AudioCacheService.LOADED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        sendBroadcast(i);
    }

    void broadcastCancelled(String filename) {
        Intent i = new Intent();
        i.setAction(AudioCacheService.CANCELLED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        sendBroadcast(i);
    }

    void broadcastDeleted(String fromUri, String toPath) {
        Intent i = new Intent();
        i.setAction(AudioCacheService.DELETED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
        i.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
        sendBroadcast(i);
    }

    /**
     * ERROR goes out in three forms: with an empty FILE extra, with a file name, or with a file
     * name and a message; receivers tell them apart by the extras.
     */
    void broadcastError() {
        Intent i = new Intent();
        i.setAction(AudioCacheService.ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(AudioCacheService.EXTRA_FILE, "");
        sendBroadcast(i);
    }

    void broadcastFileError(String filename) {
        Intent i = new Intent();
        i.setAction(AudioCacheService.ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(AudioCacheService.EXTRA_FILE, filename);
        sendBroadcast(i);
    }

    void broadcastErrorMessage(String filename, String error) {
        Intent i = new Intent();
        i.setAction(AudioCacheService.ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, error);
        i.putExtra(AudioCacheService.EXTRA_FILE, filename);
        sendBroadcast(i);
    }

    /**
     * Actions accepted by onStartCommand. Outgoing broadcasts use BROADCAST_PREFIX, which differs
     * from the FileDownloader, AudioCacheSaver and AudioCacheLoader actions the inner receivers
     * filter on, so none of this service's own broadcasts match its receivers.
     */
    static final String ACTION_START = "com.mivorio.dev245803.app338311.AudioCache.action.START";
    static final String ACTION_SET_ITEM = "com.mivorio.dev245803.app338311.AudioCache.action.SET_ITEM";
    static final String ACTION_DOWNLOAD = "com.mivorio.dev245803.app338311.AudioCache.action.DOWNLOAD";
    static final String ACTION_DELETE = "com.mivorio.dev245803.app338311.AudioCache.action.DELETE";
    static final String ACTION_SAVE_CACHE = "com.mivorio.dev245803.app338311.AudioCache.action.SAVE_CACHE";
    static final String ACTION_LOAD_CACHE = "com.mivorio.dev245803.app338311.AudioCache.action.LOAD_CACHE";
    static final String BROADCAST_PREFIX = "com.mivorio.dev245803.app338311.AudioCache.broadcast.";
    static final String DOWNLOADED = AudioCacheService.BROADCAST_PREFIX + "DOWNLOADED";
    static final String DOWNLOADING = AudioCacheService.BROADCAST_PREFIX + "DOWNLOADING";
    static final String STATUS_CHANGE = AudioCacheService.BROADCAST_PREFIX + "STATUS_CHANGE";
    static final String ALREADY_IN_CACHE = AudioCacheService.BROADCAST_PREFIX + "ALREADY_IN_CACHE";
    static final String SAVED = AudioCacheService.BROADCAST_PREFIX + "SAVED";
    static final String LOADED = AudioCacheService.BROADCAST_PREFIX + "LOADED";
    static final String CANCELLED = AudioCacheService.BROADCAST_PREFIX + "CANCELLED";
    static final String DELETED = AudioCacheService.BROADCAST_PREFIX + "DELETED";
    static final String ERROR = AudioCacheService.BROADCAST_PREFIX + "ERROR";
    static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev245803.app338311.extra.ERROR_MESSAGE";
    static final String EXTRA_FILE = "com.mivorio.dev245803.app338311.extra.FILE";
    static final String EXTRA_FILENAME = "com.mivorio.dev245803.app338311.extra.FILENAME";
    static final String EXTRA_FROM_URI = "com.mivorio.dev245803.app338311.extra.FROM_URI";
    static final String EXTRA_TO_PATH = "com.mivorio.dev245803.app338311.extra.TO_PATH";
    static final String EXTRA_STATUS = "com.mivorio.dev245803.app338311.extra.STATUS";
    static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev245803.app338311.extra.ACCEPT_HEADER";
    static final String EXTRA_AUTOPLAY = "com.mivorio.dev245803.app338311.extra.AUTOPLAY";
    static final String EXTRA_OVERWRITE = "com.mivorio.dev245803.app338311.extra.OVERWRITE";
    static final String EXTRA_AUDIO_CACHE = "com.mivorio.dev245803.app338311.extra.AUDIO_CACHE";
    static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev245803.app338311.extra.UNACCEPTABLE_MIME_TYPES";
    /**
     * Map file used when a SAVE_CACHE or LOAD_CACHE intent has no file name.
     */
    static final String DEFAULT_FILENAME = "com.mivorio.dev245803.app338311_cache.dat";

    /**
     * Turns downloader replies into map status changes and this service's broadcasts. Each branch
     * needs a non-empty FROM_URI that the map still contains; a matching CANCELLED reply only
     * changes the status and sends nothing.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Ignore broadcast if the item has already been removed
            if ("com.mivorio.dev245803.app338311.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && cache.contains(fromUri)) {
                    final String filePath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
                    cache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                    broadcastDownloading(fromUri, filePath);
                }
            }

            // Ignore broadcast if the item has already been removed
            if ("com.mivorio.dev245803.app338311.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && cache.contains(fromUri)) {
                    final String toPath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
                    cache.setDownloaded(fromUri, true);
                    cache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                    // AUTOPLAY is passed on unchanged in the DOWNLOADED broadcast; download() sent
                    // it to the downloader with the request.
                    boolean autoplay = intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false);
                    broadcastDownloaded(fromUri, toPath, autoplay);
                }
            } else if ("com.mivorio.dev245803.app338311.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && cache.contains(fromUri)) {
                    cache.setStatus(fromUri, CacheItem.Status.CANCELLED);
                }
            } else if ("com.mivorio.dev245803.app338311.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && cache.contains(fromUri)) {
                    cache.setStatus(fromUri, CacheItem.Status.ERROR);
                    String errorMessage = intent.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE);
                    // A non-empty message from the downloader is forwarded with the URI; otherwise
                    // a bare ERROR with an empty file is sent.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        broadcastErrorMessage(fromUri, errorMessage);
                    } else {
                        broadcastError();
                    }
                }
            }
        }
    }

    /**
     * Ends a save in flight. Only a reply whose FILENAME equals savingFileName counts, so replies
     * for other saves are ignored. SAVED, CANCELLED and ERROR all clear the save state and then
     * start any pending load, so a failed save still switches files.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev245803.app338311.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastSaved(fileName);

                    saving = false;
                    savingFileName = "";

                    // Do we have a pending file to load?
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoading(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.mivorio.dev245803.app338311.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);

                    saving = false;
                    savingFileName = "";

                    // Do we have a pending file to load?
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoading(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.mivorio.dev245803.app338311.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();

                    saving = false;
                    savingFileName = "";

                    // Do we have a pending file to load?
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoading(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Ends a load in flight, matched on loadingFileName like the saver receiver. On LOADED the map
     * carried in the broadcast becomes the cache and loadedFileName records its file; CANCELLED
     * and ERROR keep the previous map and loaded name.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev245803.app338311.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if (fileName != null && fileName.equals(loadingFileName)) {
                    loadedFileName = fileName;
                    // The new map replaces the current one outright and needs the same forwarding
                    // callback that onCreate attached, set just below.
                    cache = (AudioCacheMap) intent.getParcelableExtra(AudioCacheService.EXTRA_AUDIO_CACHE);

                    // Is the loaded file the pending file?
                    if (fileName.equals(pendingFileName)) {
                        pendingFileName = "";
                    }

                    cache.setListener(new CacheServiceListener.Callback() {
                        @Override
                        public void onStatusChanged(String fileName, CacheItem.Status status) {
                            broadcastStatusChange(fileName, status);

                            if (cacheListener != null) {
                                cacheListener.onStatusChanged(fileName, status);
                            }
                        }
                    });

                    broadcastLoaded(fileName);

                    loading = false;
                    loadingFileName = "";
                }
            } else if ("com.mivorio.dev245803.app338311.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);

                    loading = false;
                    loadingFileName = "";
                }
            } else if ("com.mivorio.dev245803.app338311.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();

                    loading = false;
                    loadingFileName = "";
                }
            }
        }
    }
}
