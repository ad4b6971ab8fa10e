/*
 * Handles playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a broadcast. LOAD reads a file through Playlist.PlaylistLoader,
 * rejects it when older than a maximum age, and on success stores it in the static
 * currentPlaylist. EXPAND rebuilds currentPlaylist with tracks from four string-array resources
 * and may save the result, while SAVE writes currentPlaylist to a file. Each step records a
 * PlaylistStatus both in a field and in private SharedPreferences, so the static readStatus
 * helpers can check progress from any context. A CANCEL intent is caught in onStartCommand on the
 * main thread, flags the running loader or expander, and asks the service to stop.
 */
package com.mivorio.dev245803.app338311;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio56640_PlaylistManager extends IntentService {

    private static final String ACTION_LOAD = "com.mivorio.dev245803.app338311.Radio56640.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev245803.app338311.Radio56640.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev245803.app338311.Radio56640.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev245803.app338311.Radio56640.PlaylistManager.action.CANCEL";

    /**
     * Every broadcast uses CATEGORY_DEFAULT; LOADED and SAVED carry only the filename, NOT_LOADED
     * adds EXTRA_STATUS, EXPANDED carries EXTRA_PLAYLIST_ID, and ERROR carries the status plus
     * whichever of filename or id is non-null.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev245803.app338311.Radio56640.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev245803.app338311.Radio56640.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev245803.app338311.Radio56640.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev245803.app338311.Radio56640.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev245803.app338311.Radio56640.PlaylistManager.broadcast.ERROR";

    /**
     * The extra keys omit the Radio56640 segment that the action, broadcast and preference names
     * include.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev245803.app338311.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev245803.app338311.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev245803.app338311.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev245803.app338311.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev245803.app338311.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev245803.app338311.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev245803.app338311.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.mivorio.dev245803.app338311.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev245803.app338311.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Preference file in which setStatus stores the latest status under PREF_STATUS and from which
     * readStatus reads it.
     */
    private static final String PREFS_NAME = "com.mivorio.dev245803.app338311.Radio56640.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Static, so it is shared with the static accessors and outlives any one service instance;
     * LOAD and EXPAND replace it only on success, and EXPAND and SAVE read it as their input.
     */
    private static Playlist currentPlaylist = null;

    /**
     * The volatile fields are written on the worker thread in onHandleIntent and read on the main
     * thread in onStartCommand and onDestroy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Replaced by every load and every save, so it refers to whichever of the two ran last.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set only by a CANCEL intent and never cleared in this instance, so afterwards a LOAD ends as
     * CANCELLED_LOADING and an EXPAND with a current playlist ends as CANCELLED_EXPANDING.
     */
    private volatile boolean cancelled;

    /**
     * EXPAND works on the playlist set here or by a successful LOAD; with none present it reports
     * ERROR_EXPANDING.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public Radio56640_PlaylistManager() {
        super("Radio56640_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * A loader that is still active or pending is marked CANCELLED unless the status is SAVING, so
     * a save in progress is left to finish; the expander is cancelled if it is running or done.
     */
    @Override
    public void onDestroy() {
        if ((status != PlaylistStatus.SAVING) && (loader != null)
                && (loader.isActive() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expander != null) && (expander.isRunning() || expander.isDone())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the main thread before super queues the intent, so a CANCEL reaches the loader and
     * expander the worker thread is using at that moment; onHandleIntent later receives the same
     * CANCEL and does nothing with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null)
                && com.mivorio.dev245803.app338311.Radio56640_PlaylistManager.ACTION_CANCEL
                .equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Asks the service to stop; onDestroy then applies its own cancellation checks.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist = null;
        String filename;
        long maxAge;

        if (null != intent) {
            final String action = intent.getAction();
            // LOADING is stored first so readStatus callers see work in progress while the file is
            // read.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default 86400000 ms is 24 hours; zero or a negative value turns off the age
                // check in loadPlaylist.
                maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename != null && (!"".equals(filename))) {
                    playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is tested before the result, so a cancelled load reports
                    // CANCELLED_LOADING through the error broadcast even if a playlist came back,
                    // and currentPlaylist stays unchanged.
                    if (cancelled || ((loader != null)
                            && loader.isCancelled()) || ((expander != null)
                            && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (null == playlist) {
                        Intent bcastIntent = new Intent();
                        bcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        bcastIntent.putExtra(EXTRA_STATUS, status.name());
                        bcastIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(bcastIntent);
                    } else {
                        Intent bcastIntent = new Intent();
                        bcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced before sendBroadcast so a receiver calling
                        // getCurrentPlaylist sees the new playlist; the status remains FRESH as
                        // set in loadPlaylist.
                        currentPlaylist = playlist;
                        bcastIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(bcastIntent);
                    }
                } else {
                    // A null or empty filename skips loading and reports ERROR_LOADING.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                boolean save = false;
                playlist = null;
                // One snapshot of the shared playlist is used throughout, so a concurrent
                // setCurrentPlaylist cannot change it partway through the build.
                Playlist original = currentPlaylist;
                if (original != null) {
                    String id = original.getId();
                    // All four array IDs must be supplied: a missing extra reads as 0, which is
                    // not a valid resource ID, so getStringArray would throw
                    // Resources.NotFoundException.
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    save = ((!"".equals(filename)) && intent
                            .getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    // A CANCEL that arrived earlier skips building and reports CANCELLED_EXPANDING
                    // straight away.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, original.getId());
                    } else if (original != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The expander is stored in the field before build() so onStartCommand
                            // or onDestroy can cancel it mid-build; the result keeps the
                            // original's id, title, image, type, source and flags and takes its
                            // tracks from the four arrays.
                            expander = new Playlist.PlaylistExpander(original.getId(),
                                    original.getTitle());
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] types = res.getStringArray(typesResId);
                                playlist = expander.withImage(original.getImage())
                                        .withType(original.getType())
                                        .withSource(original.getSource())
                                        .withFlags(original.getFlags())
                                        .withTracks(files, titles, descriptions, types)
                                        .build();
                            }
                        }
                    }
                    // Outcome order: a cancelled expander outranks a built playlist, success comes
                    // next, and an error is reported only when no CANCEL was seen, since a
                    // cancelled run already reported above.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        Intent bcastIntent = new Intent();
                        bcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The shared playlist is replaced before the broadcast; the optional save
                        // runs after it, moving the status from EXPANDED to SAVING and then SAVED
                        // or ERROR_SAVING.
                        currentPlaylist = playlist;
                        bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.getId());
                        sendBroadcast(bcastIntent);
                        if (save) {
                            savePlaylist(playlist, filename);
                        }
                    } else if (!cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error broadcast
                    // carries neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again and reports ERROR_SAVING itself when
                // currentPlaylist is null or the filename is null or empty.
                setStatus(PlaylistStatus.SAVING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Nothing to do - handled in onStartCommand()
            }
        }
    }

    /**
     * Returns a playlist only when the loader neither failed nor was cancelled and the file is
     * within maxAge; other paths return null with a status giving the reason, except a cancelled
     * load, which leaves LOADING for the caller to replace.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        long lastModified = 0L;
        long now;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The clock is read before loading, so time spent reading the file does not add to
                // its age.
                now = System.currentTimeMillis();
                loader.load(this, filename);
                // A failure that is not a cancellation is reported as NOT_FOUND.
                if (loader.isCancelled() || loader.hasFailed()) {
                    // Loader was cancelled or has failed
                    if (!loader.isCancelled()) setStatus(PlaylistStatus.NOT_FOUND);
                } else {
                    lastModified = loader.lastModified;
                    // With the default maxAge of 86400000, a file last modified 25 hours ago gives
                    // age 90000000, which exceeds maxAge, so the status becomes STALE and null is
                    // returned; a lastModified later than now gives a negative age, also treated
                    // as STALE.
                    long age = now - lastModified;
                    if ((maxAge > 0L) && ((age < 0) || (age > maxAge))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Only a file within the age limit is converted into a Playlist.
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException fnfx) {
                // FileNotFoundException is caught before the general IOException, so a missing
                // file reports NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (java.io.IOException iox) {
                iox.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Writes the playlist through a new loader that replaces the loader field; success sets SAVED
     * and broadcasts the filename, while a null playlist, a null or empty filename, or an
     * IOException fall through to ERROR_SAVING and an error broadcast with the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
                return;
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent bcastIntent = new Intent();
                bcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                bcastIntent.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(bcastIntent);
                // This return keeps the success path from reaching the error report below.
                return;
            } catch (IOException iox) {
                iox.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Sets the field that broadcasts read and persists the name with commit(), which writes before
     * returning, so a readStatus call made afterwards sees the new value.
     */
    private void setStatus(PlaylistStatus s) {
        status = s;
        android.content.SharedPreferences settings = getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (settings != null) {
            android.content.SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, s.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads the persisted status rather than a service field, so any ContextWrapper can call it
     * without a service instance; no stored value gives UNKNOWN, and a stored name matching no
     * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus s = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = contextWrapper.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if ((settings != null) && (settings.contains(PREF_STATUS))) {
            String status = settings.getString(PREF_STATUS,
                    PlaylistStatus.UNKNOWN.name());
            s = PlaylistStatus.valueOf(status);
        }
        return s;
    }

    /**
     * These helpers test the persisted status; a finished run leaves its final status stored, such
     * as EXPANDED, so they return false until another operation starts.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Sends the current status field as EXTRA_STATUS, so callers must set the status first;
     * filename and playlist id are added only when non-null, so receivers should treat both extras
     * as optional.
     */
    private void broadcastError(String filename, String playlist_id) {
        Intent bcastIntent = new Intent();
        bcastIntent.setAction(BROADCAST_ERROR);
        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            bcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlist_id != null) {
            bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
        }
        sendBroadcast(bcastIntent);
    }
}
