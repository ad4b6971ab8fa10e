/*
 * Shows a radio playlist as a list screen with play, pause and stop buttons, hands that playlist
 * to the bound AudioService, and mirrors the service's state in the controls. The playlist either
 * comes straight from resource arrays or, when Playlist.isExpandable says so, is loaded, expanded
 * and saved by Radio56639_PlaylistManager, whose results come back as broadcasts to
 * PlaylistManagerReceiver. onStart binds the service and registers three receivers that onStop
 * unregisters again, while AudioServiceReceiver and progressUpdater keep the title, time and
 * buttons current. Track info for a list row is fetched in the background behind managed dialog 3
 * and then shown in dialog 2, with its text kept in fields so it survives recreation.
 */
package com.mivorio.dev245803.app338311;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.io.File;
import java.io.IOException;

/**
 * Activity that lists the tracks of a playlist and plays them through the
 * AudioService.
 */
public class Radio56639 extends SherlockListActivity implements View.OnClickListener {
    /**
     * Static, so one provider serves every instance; onCreate asks it for the action bar title
     * with the key "list".
     */
    private static ActivityHelper.TitleProvider titleHelper = new ActivityHelper.TitleProvider();

    /**
     * -1 means not yet resolved; onCreate replaces it once with ActivityHelper.getActionBarColor,
     * and the same value is reused for tinting the action bar and for looking up the app name in
     * share texts.
     */
    int actionBarColor = -1;
    private static boolean sEnabled = true;
    /**
     * Non-null only while registered: onStart creates and registers it when the field is null, and
     * onStop unregisters it and clears the field, so a second onStart never registers a second
     * copy.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Cancelled with interruption and cleared in onStop; the task's loops test isCancelled on
     * every row, so a cancelled pass stops early.
     */
    private CacheSyncTask cacheSyncTask;
    // Used for track info dialog
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog, captured in onSaveInstanceState while the
     * dialog is open and reapplied by onPrepareDialog; every finished lookup resets it to 0 so a
     * new track opens at the top.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings hold the text of the last lookup. onPrepareDialog shows each non-empty
     * one and hides the heading, divider and text of each null or empty one, and all of them go
     * into the bundle so dialog 2 can be rebuilt after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    // Track whose info is being looked up
    AudioItem pendingTrackItem;
    /**
     * The lookup running behind dialog 3. It is cancelled by the progress dialog's cancel listener
     * and by onDestroy, and every completion path sets it back to null.
     */
    TrackInfoTask trackInfoTask;
    /**
     * True when the track list must come from Radio56639_PlaylistManager instead of directly from
     * the resource arrays; it decides loading in onCreate, reloading in onRestart and saving in
     * onStop, and is kept across recreation.
     */
    private boolean playlistExpandable;
    /**
     * When true, updateListAdapter and onServiceConnected start track 0 once the playlist and the
     * service are both available, then clear it so playback starts only once.
     */
    private boolean playbackPending;
    private boolean retainingInstance;
    /**
     * List scroll state from onSaveInstanceState or onRestoreInstanceState; onResume applies it
     * once and then clears it.
     */
    private Parcelable listState;
    /**
     * The refresh action from the options menu, or null before onCreateOptionsMenu runs or when
     * the menu has no refresh action.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a request to show refresh progress made while refreshMenuItem did not exist yet,
     * so onCreateOptionsMenu can show the spinner as soon as the item is created.
     */
    private boolean refreshProgressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh action; onCreate sets it for
     * expandable playlists and restores it from the bundle after recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is meant to be visible. Its OK button and cancel listener clear it, it
     * is saved across recreation, and onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * Added to a list row position to get a playlist index in onListItemClick and the context menu
     * handlers; with an offset of 0, row 3 is track 3.
     */
    private int playlistOffset;
    private Playlist playlist;
    private CacheServiceListener cacheMonitor;
    private SeekBar progressBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageView backgroundImage;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Last text given to setTrackTitle, kept so it can be saved in the bundle and shown again
     * after recreation, and compared with the no_track string when the service stops.
     */
    private String statusText;

    /**
     * Overwritten from PodcastPreferences.getPlayerType on every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    private AudioService audioService;
    private Toast toast = null;
    /**
     * audioServiceBound is set by onServiceConnected, while bindingRequested covers the gap
     * between bindService and that callback, so onStart does not issue a second bind in between.
     */
    private boolean audioServiceBound = false;
    private boolean bindingRequested = false;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean shareProviderEnabled = false;
    /**
     * The visibility blinkTask applies on its next tick; it flips after every tick.
     */
    private boolean blinkVisible = false;
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;
    
    /**
     * Created during construction on the main thread, so Runnables posted to it run on the UI
     * thread after the current callback has returned.
     */
    private final Handler handler = new Handler();
    /**
     * -1 until onCreate reads the rotation of the default display; it stays -1 if no display is
     * returned.
     */
    private int displayRotation = -1;

    /**
     * Called when the activity is first created. Sets up the controls and
     * restores the saved state if possible.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Builds the controls, restores dialog and refresh state from the bundle, and then chooses
        // how the playlist is obtained. Binding the AudioService is left to onStart, so
        // audioService is still null throughout this method and any playback start has to wait for
        // onServiceConnected.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.audio_list);

        boolean wasPlaying = false;
        // The music_controls stub is replaced by the radio_controls layout; NO_ID lets the
        // inflated root keep the id from its own layout instead of taking one from the stub.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(View.NO_ID);
            View stubView = viewStub.inflate();

            // A null inflation result hides the stub. Otherwise the title text gets a fixed
            // colour, and a parse failure is swallowed so the colour from the layout stays.
            if (stubView == null) {
                viewStub.setVisibility(View.GONE);
            } else {
                TextView trackTitle = (TextView) stubView
                        .findViewById(R.id.track_title);

                if (null != trackTitle) {
                    try {
                        trackTitle.setTextColor(ColorParser
                                .parseColor("#bebebe"));
                    } catch (IllegalArgumentException e) {
                    }
                }
            }
        }

        // Each control button is looked up once and routed to onClick; a button missing from the
        // layout is simply skipped.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }

        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // Resolved only while still at the -1 sentinel, so a value already set is kept.
        if (actionBarColor == -1) {
            actionBarColor = ActivityHelper.getActionBarColor(this);
        }

        // Set up action bar
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            String title = titleHelper.getTitle(this, "list");
            ActivityHelper.setupActionBar(actionBar, false, title);
            ActivityHelper.applyActionBarColor(this, actionBar, actionBarColor);
        }

        ListView list = getListView();
        // Long presses on list rows open the menu built in onCreateContextMenu.
        registerForContextMenu(list);
                
        backgroundImage = (ImageView) findViewById(R.id.background_image);
        
        if (backgroundImage != null) {
            // The background artwork is loaded into the image view only when the layout provides
            // one.
            ImageLoader.loadImage(
                    backgroundImage, getResources(),
                    R.drawable.radio56639_background_image);
        }
        
        View frosting = findViewById(R.id.background_frosting);
        if (frosting != null) {
            // Tints the frosting layer drawn over the background with a fixed ARGB colour.
            frosting.setBackgroundColor(0x7f333333);
        }

        // See if the track info dialog was being shown before a configuration
        // change destroyed and then recreated the activity
        if (savedInstanceState != null) {
            // Restores the track info state. wasPlaying becomes true when a lookup was in flight
            // or dialog 2 was open, and later lifts the age limit for loading the saved playlist.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            wasPlaying = (pendingTrackItem != null) ? true : showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The last status text is shown again at once, before the service has reconnected and
            // sent its own text.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // The refresh progress and menu flags come back so onCreateOptionsMenu rebuilds the
            // refresh action and its spinner as they were.
            refreshProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Reset explicitly; nothing in onCreate requests playback, so a start can only come from a
        // later request.
        playbackPending = false;

        // Get a previously expanded playlist or expand a new playlist
        if (Radio56639_PlaylistManager.isLoadingOrExpanding(this)) {
            // The PlaylistManager is already working on the playlist, so show
            // the progress indicator and wait
            if (savedInstanceState == null) {
                // Only a first launch decides expandability here; a recreated activity already
                // read it from the bundle.
                playlistExpandable = Playlist.isExpandable(
                        this, R.array.Radio56639_track_types,
                        R.array.Radio56639_track_files);
                needRefreshAction = playlistExpandable;
            }

            // The spinner is shown only while the manager is expanding; a load in progress waits
            // quietly for PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
            if (Radio56639_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        } else {
            // The PlaylistManager is not active
            playlistExpandable = Playlist.isExpandable(
                    this, R.array.Radio56639_track_types,
                    R.array.Radio56639_track_files);

            if (playlistExpandable) {
                // Load the saved playlist; accept any age while the track
                // info dialog is involved, otherwise at most one day old
                needRefreshAction = true;
                // 86400000 ms is 24 × 60 × 60 × 1000, one day. The reply arrives as
                // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter makes
                // PlaylistManagerReceiver expand a fresh playlist.
                loadPlaylist((showingTrackInfo || wasPlaying) ? 0 : 86400000L);
            } else {
                // Build the playlist directly from the resources
                playlist = new Playlist.PlaylistExpander(this)
                        .setFolder("Radio56639/radio_playlist_338311_245803_56639")
                        .setResources(
                                this,
                                R.array.Radio56639_track_files,
                                R.array.Radio56639_track_titles,
                                R.array.Radio56639_track_descriptions,
                                R.array.Radio56639_track_types)
                        .setAdvanceMode(Playlist.AdvanceMode.AUTOMATIC)
                        .setPlaylistMode(getPlaylistMode())
                        .setRepeatMode(Playlist.RepeatMode.OFF)
                        .setOwner(getClass().getName())
                        .build();
                // The playlist built from the folder and the four resource arrays is shown
                // immediately, without a round trip through the manager. getPlaylistMode in the
                // builder chain sees neither a playlist nor a service yet, so this list starts
                // SEQUENTIAL.
                updateListAdapter(list);
            }
        }

        // The hardware volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // LifecycleTracker is notified at each lifecycle stage of this activity, here and in the
        // other callbacks.
        LifecycleTracker.onCreate(this);
        StartupHelper.init(this);

        // Stores the rotation of the default display as it was at creation.
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Called when the activity is becoming visible to the user. Binds to the
     * AudioService if necessary and registers the broadcast receivers.
     */
    @Override
    protected void onStart() {
        // Binds the service once per start cycle, registers each receiver only if its field is
        // null, and finally refreshes the controls, which does nothing until a service connection
        // exists.
        super.onStart();

        LifecycleTracker.onStart(this);
        ActivityHelper.updateActionBar(getSupportActionBar(), actionBarColor);

        streamType = PodcastPreferences.getPlayerType(this);

        // bindingRequested stays true until onStop, so a restart that arrives before
        // onServiceConnected does not bind a second time.
        if (!audioServiceBound && !bindingRequested) {
            bindingRequested = true;
            Intent intent = new Intent("com.mivorio.dev245803.app338311.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev245803.app338311.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Set up a receiver for broadcasts from the AudioService
        if (audioServiceReceiver == null) {
            // The filter lists the five actions that AudioServiceReceiver tests for.
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev245803.app338311.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev245803.app338311.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev245803.app338311.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev245803.app338311.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev245803.app338311.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Set up a receiver for broadcasts from the SetRingtoneService
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev245803.app338311.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev245803.app338311.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        // PlaylistManagerReceiver handles load, expand, save and error results. Because it is
        // registered only between onStart and onStop, results broadcast while the activity is
        // stopped do not reach it.
        if (playlistManagerReceiver == null) {
            // Set up a receiver for broadcasts from the PlaylistManager
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev245803.app338311.Radio56639.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev245803.app338311.Radio56639.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev245803.app338311.Radio56639.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev245803.app338311.Radio56639.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev245803.app338311.Radio56639.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Returns early while audioService is null; the full first refresh comes from
        // onServiceConnected.
        updatePlaybackUi();
    }

    /**
     * When restarting the activity, make sure the playlist represents the most
     * recent version of itself.
     */
    @Override
    protected void onRestart() {
        // Only expandable playlists are refreshed. An EXPANDED status runs the expansion again and
        // a SAVED status reloads the saved file if it is at most one day old; any other status
        // leaves the list as it is.
        super.onRestart();

        if (playlistExpandable) {
            LifecycleTracker.onRestart();

            final PlaylistStatus status = Radio56639_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Called when the activity resumes after being paused. Used to restore
     * state.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Applied once and cleared, so later resumes keep the user's current scroll instead of
        // jumping back to the saved state.
        if (listState != null) {
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }

        LifecycleTracker.onResume(this);
    }

    @Override
    public void onBackPressed() {
        // LifecycleTracker is told before the default back handling finishes the activity.
        LifecycleTracker.onBackPressed(this);
        super.onBackPressed();
    }

    /**
     * Called when another activity is taking focus. Saves information about the
     * state of the user interface in the shared preferences
     */
    @Override
    protected void onPause() {
        // Each time the activity leaves the foreground the list scroll and playlist state are
        // written to the activity preferences, where updateListAdapter reads the scroll back.
        LifecycleTracker.onPause(this);
        super.onPause();

        savePlaybackState();

        retainingInstance = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Called when the user can no longer see the activity. Also called when
     * screen orientation changes.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is saved through the manager on every stop, except while the manager is
        // already saving or expanding.
        if (playlistExpandable && !Radio56639_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // cancel(true) may interrupt the background pass, and its loops stop at the next
        // isCancelled check.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A bind still pending is released too. Clearing bindingRequested lets the next onStart
        // bind again, and the new connection restarts the blinking if the service is paused.
        if (audioServiceBound || bindingRequested) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            bindingRequested = false;
        }
        stopBlinking();

        // Stop listening for broadcasts until this activity returns to the
        // foreground
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping these cached views makes the next updatePlaybackUi write the title again, since
        // it sets the title only while trackTitleView is null.
        trackTitleView = null;
        progressBar = null;

        // Clears the spinner and any pending request here, since the playlist receiver that would
        // hide it has just been unregistered.
        hideRefreshProgress();

        LifecycleTracker.onStop(this);
    }

    /**
     * Called when the activity is destroyed. Cancels any pending track info
     * lookup and releases references.
     */
    @Override
    protected void onDestroy() {
    	LifecycleTracker.onDestroy(this);
        super.onDestroy();

        // A lookup still running is cancelled and released together with the pending item.
        if (trackInfoTask != null) {
        	trackInfoTask.cancel(true);
           	trackInfoTask = null;
        }

        pendingTrackItem = null;
        audioService = null;

        // Drops both drawables from the background view before the reference is cleared.
        if (backgroundImage != null) {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    /**
     * Called when this activity is about to be destroyed by a configuration
     * change.
     */
    @Override
    public Object onRetainNonConfigurationInstance() {
        // Marks that the activity is being torn down for a configuration change; the superclass
        // result is returned unchanged.
        retainingInstance = true;
        return super.onRetainNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // The list state goes both into the bundle and into listState; in a new instance
        // onRestoreInstanceState reads it back from the bundle.
        listState = getListView().onSaveInstanceState();
        savedInstanceState.putParcelable("listState", listState);

        // A lookup in flight is saved so the new instance gets pendingTrackItem back, which
        // onCreate treats as an open dialog and onPrepareDialog uses for dialog 3.
        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while dialog 2 is open; otherwise the
        // key is not written and onCreate falls back to 0.
        if (showingTrackInfo && (trackInfoView != null)) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshProgressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Runs after onStart and before onResume, so onResume is where the restored listState is
        // applied.
        super.onRestoreInstanceState(savedInstanceState);
        // Restore state members from saved instance
        listState = savedInstanceState.getParcelable("listState");
    }

    /**
     * Asks Radio56639_PlaylistManager to expand the playlist in the background. An empty playlist
     * with folder, modes and owner is published through setCurrentPlaylist before the EXPAND
     * intent goes out, and the intent carries the four resource array ids, the JSON file name and
     * a request to save once expanded. The result returns to PlaylistManagerReceiver as
     * PLAYLIST_EXPANDED or ERROR, which hide the spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev245803.app338311.Radio56639.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio56639_PlaylistManager.class);
        final Playlist unexpandedPlaylist = new Playlist.PlaylistExpander(this)
                .setFolder("Radio56639/radio_playlist_338311_245803_56639")
                .setAdvanceMode(Playlist.AdvanceMode.AUTOMATIC)
                .setPlaylistMode(getPlaylistMode())
                .setRepeatMode(Playlist.RepeatMode.OFF)
                .setOwner(getClass().getName())
                .build();

        // If the builder returns null nothing is sent; the user gets a toast and the list is
        // refreshed with the playlist it already has.
        if (unexpandedPlaylist != null) {
            Radio56639_PlaylistManager.setCurrentPlaylist(unexpandedPlaylist);

            intent.putExtra("com.mivorio.dev245803.app338311.PlaylistManager.extra.FILES_RES_ID",
                    R.array.Radio56639_track_files);
            intent.putExtra("com.mivorio.dev245803.app338311.PlaylistManager.extra.TITLES_RES_ID",
                    R.array.Radio56639_track_titles);
            intent.putExtra("com.mivorio.dev245803.app338311.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    R.array.Radio56639_track_descriptions);
            intent.putExtra("com.mivorio.dev245803.app338311.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    R.array.Radio56639_track_types);

            intent.putExtra("com.mivorio.dev245803.app338311.PlaylistManager.extra.FILENAME",
                    "Radio56639_playlist.json");
            intent.putExtra(
                    "com.mivorio.dev245803.app338311.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(intent);

            showRefreshProgress();
        } else {
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG)
                    .show();
            updateListAdapter(getListView());
        }
    }

    /**
     * Points the list at the current playlist, restores the scroll saved by savePlaybackState and,
     * if playback was requested before the list was ready, starts it. A null list does nothing at
     * all.
     */
    private void updateListAdapter(final ListView list) {
        // Update the list adapter
        if (list != null) {
            // The adapter is created only once; later calls swap its playlist so the ListView
            // keeps the same adapter object.
            if (getListAdapter() == null) {
                setListAdapter(new PlaylistListAdapter(this, playlist, R.layout.audio_list_row_radio56639));
            } else {
                PlaylistListAdapter adapter = (PlaylistListAdapter) getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Restore the list to the position it was scrolled to before
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                // Both values default to 0, so without saved values the list opens at its first
                // row. Example: a saved index 5 with top -20 places row 5 twenty pixels above the
                // list's top edge, just as it was left.
                int listIndex = prefs.getInt("listIndex", 0);
                int listTop = prefs.getInt("listTop", 0);
                getListView().setSelectionFromTop(listIndex, listTop);
            }

            // Start the first track if playback was requested before the
            // playlist was ready
            if (playbackPending && (playlist != null) && (audioService != null)) {
                // The first track is started only when the service is stopped, or paused on a
                // track from another playlist; a pause on this playlist is left for the user to
                // resume. The flag is cleared in both cases.
                final boolean trackOnCurrentPlaylist = playlist.matches(audioService.getPlaylist());
                // Play if the service is stopped, or paused on a track from
                // another playlist
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !trackOnCurrentPlaylist)) {
                    playTrack(0);
                }
                playbackPending = false;
            }
        }
    }

    /** Plays the audio item at the specified position on the audio item list */
    private void playTrack(int index) {
        // The playlist cursor moves first so the service sees the chosen index when it is handed
        // the playlist below.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // The item is read through the list adapter, so updateListAdapter must already have
        // installed one before this is called.
        AudioItem track = (AudioItem) getListAdapter().getItem(index);
        if (track != null) {
            if (audioService != null) {
                // The service receives this playlist with auto play off before the PLAY intent
                // carrying the track index is sent.
                audioService.setPlaylist(playlist);
                audioService.updatePlaylist();
                audioService.setAutoPlay(false);

                // Tell the AudioService to go to the specified track in the list
                Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev245803.app338311.extra.TRACK_INDEX", index);
                startService(intent);
                // Clearing the cached title view makes updatePlaybackUi write the new now-playing
                // text.
                trackTitleView = null;

                // Without a bound service the same intent is used to bind, and onServiceConnected
                // refreshes the controls; with a bound service they are refreshed now.
                if (!audioServiceBound) {
                    bindingRequested = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Called when the user selects a track from the list. Plays the selected
     * track.
     **/
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // The row position plus playlistOffset gives the playlist index, and negative results are
        // ignored.
        int index = playlistOffset + position;
        if (index >= 0) {
            playTrack(index);
        }
        super.onListItemClick(l, v, position, id);
    }

    /**
     * Applies a repeat mode to the service and to the local playlist, whichever exist, and stores
     * its enum name under REPEAT_MODE in the shared AudioActivity preferences with a synchronous
     * commit. A null or empty message shows no toast, which is how the options menu calls it.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.setRepeatMode(repeatMode);
        }
        SharedPreferences preferences =
                getSharedPreferences(
                        "com.mivorio.dev245803.app338311.AudioActivity",
                        Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * Works like setRepeatMode, but sets the mode on the local playlist and separately on the
     * playlist object the service holds, which need not be the same object, and stores the name
     * under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.PlaylistMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.setPlaylistMode(shuffleMode);
        }
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.setPlaylistMode(shuffleMode);
        }
        SharedPreferences preferences =
                getSharedPreferences(
                        "com.mivorio.dev245803.app338311.AudioActivity",
                        Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * Takes the mode from the local playlist first, then from the service, and falls back to
     * SEQUENTIAL when neither exists. The playlist receivers read it before they replace the
     * playlist, so a newly loaded list keeps the mode of the list it replaces.
     */
    private Playlist.PlaylistMode getPlaylistMode() {
        Playlist.PlaylistMode playlistMode = null;
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.getPlaylistMode();
            } else if (audioService != null) {
                playlistMode = audioService.getPlaylistMode();
            } else {
                playlistMode = Playlist.PlaylistMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    /**
     * Records the first visible row and its top offset, which is negative when that row is partly
     * scrolled off, plus the playlist's state name and current index when a playlist exists. With
     * no rows on screen the first child is null and the offset is stored as 0.
     */
    private void savePlaybackState() {
        int listIndex = getListView().getFirstVisiblePosition();
        View v = getListView().getChildAt(0);
        int listTop = (v == null) ? 0 : v.getTop();

        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putInt("listIndex", listIndex);
                editor.putInt("listTop", listTop);
                if (playlist != null) {
                    editor.putString("playerState", playlist.getState().name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Creates, but does not display, the options menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Two menus are combined, the radio options first and then the default options. The share
        // entry gets an action provider only when shareProviderEnabled is set; otherwise the entry
        // is removed.
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareProviderEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                ShareActionProvider actionProvider =
                        (ShareActionProvider) shareItem.getActionProvider();
                if (actionProvider != null) {
                    actionProvider.setHistoryFileName("share_history.xml");
                    Intent sendIntent = createShareIntent();
                    actionProvider.setIntent(sendIntent);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        inflater.inflate(R.menu.default_options_menu, menu);

        // refreshMenuItem is captured here so showRefreshProgress can put the spinner on it, and a
        // request made before the menu existed is carried out now. Without a refresh action the
        // field is nulled, so later spinner calls only set the pending flag.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshProgressPending) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Called whenever the user chooses an option.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items handled here set consumed; everything else is offered to
        // ActivityHelper.handleOptionsItem and then to the superclass, and true is returned if any
        // of the three took the item.
        boolean consumed = false;

        switch (item.getItemId()) {
        case R.id.stop:
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
            consumed = true;
            break;
        case R.id.refresh:
            // The scroll and playlist state are written before expansion replaces the playlist, so
            // updateListAdapter can restore the position afterwards.
            savePlaybackState();
            expandPlaylist();
            consumed = true;
            break;
        case R.id.share:
            startActivity(createShareIntent());
            consumed = true;
            break;
        // The shuffle cases leave consumed false, so after changing the mode these items are still
        // offered to ActivityHelper and the superclass.
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
            break;
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
            break;
        case R.id.repeat_mode_off:
            // Repeat changes apply only when a playlist exists; without one the item goes on
            // unconsumed.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                consumed = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                consumed = true;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                consumed = true;
            }
            break;
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            consumed = true;
            break;
        }

        if ((consumed) || (ActivityHelper.handleOptionsItem(this, item)) || super.onOptionsItemSelected(item)) {
            return true;
        }

        return false;
    }

    /** Tests whether the service is working on this activity's playlist. */
    private boolean isServicePlaylistCurrent() {
        // False when either side is missing; otherwise Playlist.matches decides whether the
        // service is working on this activity's list. The playback UI, the broadcast receiver and
        // the prev/next buttons are gated on it.
        return ((audioService != null) && (playlist != null)) &&
                playlist.matches(audioService.getPlaylist());
    }

    @Override
    public void onCreateContextMenu(android.view.ContextMenu menu, View v, android.view.ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // The cast relies on the menu coming from the ListView registered in onCreate, which
        // supplies AdapterContextMenuInfo.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int position = info.position;
        // Each added item uses the row position as its item id and its group id to name the
        // action; onContextItemSelected adds playlistOffset back to reach the track.
        int trackPosition = position + playlistOffset;

        // Check to see if there is a playlist and the clicked track is on it
        boolean isTrackOnPlaylist = ((playlist != null) && playlist.isValidIndex(trackPosition));

        // For a row outside the playlist nothing is added, so no menu entries appear.
        if (isTrackOnPlaylist) {
            AudioItem track = playlist.getItem(trackPosition);
            if (track != null) {
                menu.setHeaderTitle(track.getTitle());
                menu.add(Menu.FIRST + 5, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also requires a phone service, which setAsRingtone checks again
            // before acting.
            if (ringtoneMenuEnabled && hasPhoneService()) {
                menu.add(Menu.FIRST, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(Menu.FIRST + 1, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(Menu.FIRST + 2, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(Menu.FIRST + 3, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        // The item id holds the list row set in onCreateContextMenu and the group id picks the
        // action. Every listed group ends with consumed true even when its guard skips the work;
        // an id of -1 or an unknown group goes to the superclass.
        int trackPosition = item.getItemId();
        boolean consumed = false;

        if (trackPosition != -1) {
            trackPosition += playlistOffset;
            switch (item.getGroupId()) {
            case Menu.FIRST:
                if (ringtoneMenuEnabled) {
                    setAsRingtone(trackPosition, 1);
                }
                consumed = true;
                break;

            case Menu.FIRST + 1:
                if (notificationMenuEnabled) {
                    setAsRingtone(trackPosition, 2);
                }
                consumed = true;
                break;

            case Menu.FIRST + 2:
                if (alarmMenuEnabled) {
                    setAsRingtone(trackPosition, 4);
                }
                consumed = true;
                break;

            case Menu.FIRST + 3:
                // The share text is buildTrackTitle's result, or the listening_to message with the
                // app name when that result is empty; a missing item or playlist shows a toast and
                // nothing is sent.
                if (shareMenuEnabled) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(trackPosition);
                        if (track != null) {
                            String msg = buildTrackTitle(track);
                            if (msg.length() == 0) {
                                msg = getString(R.string.listening_to,
                                        ActivityHelper.getAppName(this, actionBarColor));

                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                    .show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;

            // Stores the track and opens the progress dialog; onPrepareDialog for dialog 3 then
            // starts the lookup for pendingTrackItem.
            case Menu.FIRST + 5:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackPosition);
                    if (track != null) {
                    	pendingTrackItem = track;
                        showDialog(3);
                    }
                }
                break;

            case Menu.FIRST + 10:
                // Downloads the track with auto play on. Only downloadable items that are not live
                // streams qualify; a bound cache service is called directly, otherwise a DOWNLOAD
                // intent with AUTOPLAY true starts AudioCacheService.
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackPosition);
                    if (track != null) {
                        if (track.isDownloadable() && !track.getType().isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(track.getUri(), false, true);
                            } else {
                                final Context context = getApplicationContext();
                                Intent intent = new Intent("com.mivorio.dev245803.app338311.AudioCache.action.DOWNLOAD",
                                        null,
                                        context,
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev245803.app338311.extra.FROM_URI", track.getUri());
                                intent.putExtra("com.mivorio.dev245803.app338311.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }
                }
                break;

            // Same as the previous group but with auto play off, both in the direct call and in
            // the intent.
            case Menu.FIRST + 11:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackPosition);
                    if (track != null) {
                        if (track.isDownloadable() && !track.getType().isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(track.getUri(), false, false);
                            } else {
                                final Context context = getApplicationContext();
                                Intent intent = new Intent("com.mivorio.dev245803.app338311.AudioCache.action.DOWNLOAD",
                                        null,
                                        context,
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev245803.app338311.extra.FROM_URI", track.getUri());
                                intent.putExtra("com.mivorio.dev245803.app338311.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }
                break;

            // Cancelling needs a bound cache service; without one the action does nothing.
            case Menu.FIRST + 12:
                if (playlist != null) {
                    if (cacheService != null) {
                        AudioItem track = playlist.getItem(trackPosition);
                        if (track != null) {
                            cacheService.cancelDownload(track.getUri());
                        }
                    }
                }
                break;

            case Menu.FIRST + 13:
                playTrack(trackPosition);
                break;

            case Menu.FIRST + 14:
                playTrack(trackPosition);
                break;

            // Pause here, and stop in the next group, act only when the service's playlist matches
            // this one and the chosen row is that playlist's current track.
            case Menu.FIRST + 15:
                if ((audioService != null) && (playlist != null)) {
                    // Check to see if the clicked track is the service's current track
                    final boolean isTrackOnPlaylist = playlist.matches(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(trackPosition);
                    if (isTrackOnPlaylist) {
                        audioService.updatePlaylist();
                        audioService.setAutoPlay(false);

                        // Tell the AudioService to pause the playback
                        Intent intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case Menu.FIRST + 16:
                if ((audioService != null) && (this.playlist != null)) {
                    // Check to see if the clicked track is the service's current track
                    final boolean isTrackOnPlaylist = playlist.matches(audioService.getPlaylist()) &&
                                                              playlist.isCurrentIndex(trackPosition);
                    if (isTrackOnPlaylist) {
                        audioService.updatePlaylist();
                        audioService.setAutoPlay(false);

                        // Tell the AudioService to stop playback of the current track
                        Intent intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            // Resets a track's saved position. For the service's current track the player is
            // rewound and the cache progress set to 0; for any other track only the cache progress
            // is reset, which needs the cache service. The list is redrawn when either happened.
            case Menu.FIRST + 17:
                if ((audioService != null) && (this.playlist != null)) {
                    boolean changed;
                    // Check to see if the clicked track is the service's current track
                    final boolean isTrackOnPlaylist = playlist.matches(audioService.getPlaylist()) &&
                                                    playlist.isCurrentIndex(trackPosition);
                    if (isTrackOnPlaylist) {
                        audioService.updatePlaylist();
                        audioService.setAutoPlay(false);

                        // Reset to the beginning of the track
                        audioService.rewind();

                        if (cacheService != null) {
                            cacheService.setProgress(
                                    this.playlist.getItemUri(trackPosition), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(this.playlist.getItemUri(trackPosition), 0);
                        changed = true;
                    } else {
                        changed = false;
                    }
                    if (changed) {
                        BaseAdapter adapter = (BaseAdapter) getListAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deletes the cached file through the bound cache service or, when none is bound,
            // through a DELETE intent to AudioCacheService.
            case Menu.FIRST + 18:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackPosition);
                    if (track != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(track.getUri());
                        } else {
                            final Context context = getApplicationContext();
                            Intent intent = new Intent("com.mivorio.dev245803.app338311.AudioCache.action.DELETE", null,
                                    context, AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev245803.app338311.extra.FROM_URI", track.getUri());
                            startService(intent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
            }
            consumed = true;
        } else {
            consumed = super.onContextItemSelected(item);
        }

        return consumed;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
    	// Builds managed dialogs by id: 0 comes from DialogFactory, 2 is the track info dialog and
    	// 3 the progress dialog shown during a lookup; other ids go to the superclass.
    	Dialog dialog = null;
    	switch (id) {
    	case 0:
            dialog = DialogFactory.createDialog(this);
    		break;

    	case 2:
            // Track info dialog
            LayoutInflater inflater = LayoutInflater.from(this);
            // The inflated view is kept in trackInfoView because onPrepareDialog fills it and
            // onSaveInstanceState reads its scroll offset.
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

            dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                // Both ways of closing clear showingTrackInfo, so onPrepareDialog
                                // and the saved state stop treating the dialog as open.
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // Track info dialog no longer visible
                                    showingTrackInfo = false;
                                }
                            })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    // Track info dialog no longer visible
                                    showingTrackInfo = false;
                                }
                            })
                    .create();
    		break;

    	case 3:
            // Progress dialog shown while the track info is looked up
            final ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling stops the lookup, clears the pending item and removes the managed dialog
            // instead of keeping it for reuse; if no task exists the cancel does nothing more.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (trackInfoTask != null) {
                       	trackInfoTask.cancel(true);
                       	trackInfoTask = null;
                        pendingTrackItem = null;
                        removeDialog(3);
                    }
                }
            });
    		dialog = progressDialog;
    		break;

    	default:
    		dialog = super.onCreateDialog(id);
    		break;
    	}
    	return dialog;
    }

    @Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// For dialog 2 the trackInfo fields are copied into the view; for dialog 3 the lookup for
		// pendingTrackItem starts, and its callback removes dialog 3, fills the fields and shows
		// dialog 2. Managed dialogs run this every time they are shown.
		super.onPrepareDialog(id, dialog);
    	if (id == 2) {
    		// Dialog 2 is filled only while showingTrackInfo is set and its view exists.
    		if (showingTrackInfo && (trackInfoView != null)) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // A null or empty title falls back to the track_has_no_title text.
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each optional section follows the same rule: a non-empty value shows its
                // heading, divider line and text, and a null or empty value hides all three.
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                // This section is filled only for live streams whose lookup returned metadata;
                // every other path sets the text to empty, which hides it.
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                    	// The saved scroll offset is applied in a posted Runnable, so it runs
                    	// after this call returns and the new text is in place; it is restored
                    	// only when a description exists.
                    	final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    	if (scrollView != null) {
                    		scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
                    		});
                    	}
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
    		}
    	} else if (id == 3) {
    		// The item is captured in a final local so the callbacks keep using it after
    		// pendingTrackItem has been cleared.
    		final AudioItem item = pendingTrackItem;
            if (item != null) {
            	// Live streams are queried for stream metadata; other items are read for their
            	// tags, from an asset file descriptor when the item is an asset and by URI
            	// otherwise.
            	if (item.getType().isLiveStream()) {
                	pendingTrackItem = item;
                	TrackInfoLookupTask.Listener callback = new TrackInfoLookupTask.Listener() {
						@Override
						public void onMetadataLoaded(StreamMetadata metadata) {
			                // The callback first removes the progress dialog and clears the
			                // pending item, then builds the text. Example: for an item titled Jazz
			                // whose stream reports the song Blue, the title becomes Jazz, two line
			                // separators and Blue.
			                removeDialog(3);
			            	pendingTrackItem = null;
			            	if ((metadata != null) && (metadata != StreamMetadata.empty())) {
			            		String lineSeparator = System.getProperty("line.separator");
			            		if (metadata.getSongTitle().length() > 0) {
			                		trackInfoTitle = item.getTitle() + lineSeparator + lineSeparator
			                				+ metadata.getSongTitle();
			            		} else {
			                		trackInfoTitle = item.getTitle();
			            		}
			            		// A non-zero status counts as online. Status, current and unique
			            		// listeners, peak, maximum and bitrate form five lines joined with
			            		// the platform line separator.
			            		String status = (metadata.getStatus() != 0)
			            				? getString(R.string.metadata_status_online)
			            				: getString(R.string.metadata_status_offline);
			            		String currentListeners = getString(R.string.metadata_current_listeners,
			        					metadata.getCurrentListeners(), metadata.getUniqueListeners());
			            		String peakListeners = getString(R.string.metadata_peak_listeners,
			        					metadata.getPeakListeners());
			            		String maxListeners = getString(R.string.metadata_max_listeners,
			        					metadata.getMaxListeners());
			            		int bitrate = metadata.getBitrate();
			            		String bitrateText = getString(R.string.metadata_bitrate, bitrate);
			            		trackInfoShoutcast = status + lineSeparator +
			            				currentListeners + lineSeparator +
			            				peakListeners + lineSeparator +
			            				maxListeners + lineSeparator +
			            				bitrateText;
			            	} else {
			                	// With no metadata, or the empty instance, only the item title is
			                	// shown and the stream section stays hidden.
			                	trackInfoTitle = item.getTitle();
			                	trackInfoShoutcast = "";
			            	}
			            	// Live streams show no artist, album or year; the description comes
			            	// from the item itself.
			            	trackInfoArtist = "";
			            	trackInfoAlbum = "";
			            	trackInfoYear = "";
			            	trackInfoDescription = item.getDescription();
			            	trackInfoScrollY = 0;
			            	showingTrackInfo = true;
			            	trackInfoTask = null;
			                showDialog(2);
						}
                	};
                	// The task is stored before it starts so the cancel listener of dialog 3 and
                	// onDestroy can reach it.
                	TrackInfoLookupTask task = new TrackInfoLookupTask(callback);
                    trackInfoTask = task;
                    task.execute(item.getUri());
            	} else {
                	pendingTrackItem = item;
                	TrackInfoCallback callback = new TrackInfoCallback() {
						@Override
						public void onTrackInfoLoaded(ShoutcastInfo info) {
			                removeDialog(3);
			            	pendingTrackItem = null;
			            	// A null info leaves artist, album and year empty, so their sections
			            	// are hidden.
			            	trackInfoTitle = item.getTitle();
			            	if (info != null) {
			            		trackInfoArtist = info.getArtist();
			            		trackInfoAlbum = info.getAlbum();
			            		trackInfoYear = info.getYear();
			            	} else {
			            		trackInfoArtist = "";
			            		trackInfoAlbum = "";
			            		trackInfoYear = "";
			            	}
			            	trackInfoShoutcast = "";
			            	trackInfoDescription = item.getDescription();
			            	trackInfoScrollY = 0;
			            	showingTrackInfo = true;
			            	trackInfoTask = null;
			                showDialog(2);
						}
                	};
                	if (item.isAsset()) {
                        CacheDownloadTask task = new CacheDownloadTask(callback);
                        trackInfoTask = task;
                        try {
                            String basePath = item.getUri();
                            // The asset path is the item URI, prefixed with the playlist folder
                            // and a slash when the folder is non-empty. Example: folder music and
                            // URI a.mp3 give music/a.mp3, while an empty folder leaves a.mp3.
                            String folder = playlist.getFolder();
                            String path =
                            		(folder == null) || "".equals(folder)
                                    ? basePath
                                    : (folder + "/" + basePath);
                        	task.execute(getAssets().openFd(path));
                        } catch (IOException e) {
                            // If the asset cannot be opened the lookup is abandoned, and a posted
                            // Runnable later removes dialog 3 and shows dialog 2 with only the
                            // title and description.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        pendingTrackItem = null;
                                    	trackInfoTask = null;
                                    	trackInfoTitle = item.getTitle();
                                    	trackInfoArtist = "";
                                    	trackInfoAlbum = "";
                                    	trackInfoYear = "";
                                    	trackInfoShoutcast = "";
                                    	trackInfoDescription = item.getDescription();
                                    	trackInfoScrollY = 0;
                                    	showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                	} else {
                        TrackInfoFetchTask task = new TrackInfoFetchTask(callback);
                        trackInfoTask = task;
                        task.execute(item.getUri());
                	}
            	}
            } else {
                // With no item to look up, the progress dialog is removed in a posted Runnable,
                // after the current showDialog call has finished, and a toast reports the failure.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                            Toast.makeText(Radio56639.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
    	}
	}

    /**
     * This method is called when an activity you launched exits, giving you the
     * requestCode you started it with, the resultCode it returned, and any
     * additional data from it.
     *
     * @param requestCode - The integer request code originally supplied to
     *            startActivityForResult(), allowing you to identify who this
     *            result came from.
     * @param resultCode - The integer result code returned by the child
     *            activity through its setResult().
     * @param data - An Intent, which can return result data to the caller
     *            (various data can be attached to Intent "extras").
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            android.content.Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Tests whether the current device has a phone service. The ringtone can
     * only be set on devices that have one.
     */
    private boolean hasPhoneService() {
        // Assumes a phone when no TelephonyManager is returned; only a reported PHONE_TYPE_NONE
        // counts as having no phone.
        boolean hasPhone = true;

        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                hasPhone = false;
            }
        }

        return hasPhone;
    }

    /**
     * Sets the specified track as the ringtone (1), notification sound (2) or
     * alarm sound (4).
     **/
    private void setAsRingtone(int trackPosition, int ringtoneType) {
        // Checks run in order: external storage mounted, playlist present, index valid, not a live
        // stream, and for type 1 only, a phone service. Each failure shows its own toast; only
        // when all pass is SetRingtoneService started with the item, the playlist folder and the
        // type. Example: a valid file track with type 2 skips the phone check.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackPosition) ?
                        playlist.getItem(trackPosition) : null;
                if (item != null) {
                    if (item.getType().isLiveStream()) {
                        Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && (ringtoneType == 1)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                            .show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev245803.app338311.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev245803.app338311.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                        intent.putExtra("com.mivorio.dev245803.app338311.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                        .show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                    .show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG)
                .show();
        }
    }

    /**
     * Maps 1, 2 and 4 to the ringtone, notification sound and alarm sound names; any other value
     * throws IllegalArgumentException, so callers must pass only these three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String typeName;
        switch (ringtoneType) {
        case 1:
            typeName = getString(R.string.ringtone);
            break;
        case 2:
            typeName = getString(R.string.notification_sound);
            break;
        case 4:
            typeName = getString(R.string.alarm_sound);
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return typeName;
    }

    private Intent createShareIntent() {
        // With an active service the text is the listening_to message around the now-playing text,
        // unless that text is empty or equals no_track, followed by a space and the URI when the
        // item has a URL. Example: now-playing Song with URI u gives the formatted message, a
        // space and u; with no usable text it is just u. Without an active service the playlist's
        // current track goes through buildTrackTitle, and empty text falls back to the app name.
        String msg = "";
        if ((audioService != null) && audioService.isActive()) {
            String title = audioService.getNowPlayingText();
            if ((title != null) &&
                    (title.length() > 0) &&
                    !title.equals(getString(R.string.no_track))) {
                msg = getString(R.string.listening_to, title);
            }
            AudioItem item = audioService.getCurrentItem();
            if ((item != null) && item.hasUrl()) {
                if (msg.length() > 0) {
                    msg += " ";
                }
                msg += item.getUri();
            }
        } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
            msg = buildTrackTitle(playlist.getCurrentItem());
        }
        if (msg.length() == 0) {
            msg = getString(R.string.listening_to,
                    ActivityHelper.getAppName(this, actionBarColor));

        }
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
        return sendIntent;
    }

    /**
     * Formats a track and always wraps the result in the listening_to string. A titled track gets
     * its non-empty artist, album and year in parentheses, comma-separated, then a space and the
     * URI when it has a URL; example: title Song with album Live and nothing else gives Song
     * (Live). An untitled track uses its URI or an empty string, and a null item also gives an
     * empty title.
     */
    private String buildTrackTitle(AudioItem item) {
        String title = "";
        if (item != null) {
            title = item.getTitle();
            if ((title != null) && (title.length() > 0)) {
                String artist = item.getArtist();
                String album = item.getAlbum();
                String year = item.getYear();

                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";

                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }

                    title += ")";
                }

                if (item.hasUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.getUri();
                }
            } else {
                String filename = item.getUri();
                if ((filename != null) && (filename.length() > 0)) {
                    title = item.getUri();
                } else {
                    title = "";
                }
            }
        }
        return getString(R.string.listening_to, title);
    }

    /**
     * Handles clicks on the playback controls.
     */
    @Override
    public void onClick(View sourceView) {
        // Dispatches on the clicked view's id. Play hands this playlist to the service and asks
        // for its current index, or 0 with no playlist; play, pause and stop do nothing before the
        // service is bound.
        if (sourceView != null) {
            int sourceId = sourceView.getId();

            if (sourceId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.updatePlaylist();
                    // Tell the AudioService to play the current track
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev245803.app338311.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev245803.app338311.extra.PLAYER_TYPE", 3);
                    startService(intent);
                }
            } else if (sourceId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (sourceId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (sourceId == R.id.prev) {
                // When the service is on this playlist it changes tracks itself; otherwise only
                // the local cursor moves and the list is redrawn, without starting playback.
                if (isServicePlaylistCurrent()) {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
                }
            } else if (sourceId == R.id.next) {
                if (isServicePlaylistCurrent()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
                }
            } else if (sourceId == R.id.indicator_shuffle_box) {
                // Toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
                if (getPlaylistMode() == Playlist.PlaylistMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.PlaylistMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (sourceId == R.id.indicator_repeat_box) {
                // Cycles the repeat mode OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no
                // playlist the cycle starts from OFF.
                switch ((playlist != null) ? playlist.getRepeatMode() : Playlist.RepeatMode.OFF) {
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                default:
                    break;
                }
            }
        }
    }

    /**
     * Defines callbacks for service binding, passed to bindService()
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is taken to be an AudioServiceBinder; the bound flag is set before the UI
            // refresh that reads audioService.
            audioService = (AudioService) ((AudioServiceBinder) binder).getService();
            audioServiceBound = true;

            updatePlaybackUi();

            // Start blinking the progress text if the audio is paused
            if ((audioService != null) && isServicePlaylistCurrent() &&
                    (audioService.getState() == AudioService.State.Paused)) {
                startBlinking();
            }

            // Reconciles the two playlists: a missing or empty service playlist receives this one;
            // otherwise, if isReplaceableBy allows, the activity adopts the service's playlist and
            // the adapter shows it. In any other case each side keeps its own list.
            if ((playlist != null) && (audioService != null)) {
                Playlist playlistFromService = audioService.getPlaylist();

                if ((playlistFromService == null) || (playlistFromService.size() == 0)) {
                    // Hand this activity's playlist to the service
                    audioService.setPlaylist(playlist);
                    audioService.updatePlaylist();
                    audioService.setAutoPlay(false);
                } else if (playlist.isReplaceableBy(playlistFromService)) {
                    playlist = playlistFromService;
                    audioService.updatePlaylist();
                    audioService.setAutoPlay(false);

                    final PlaylistListAdapter adapter = (PlaylistListAdapter) getListAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playlistFromService);
                    }
                }

                // A start requested before the binding finished is carried out now, from track 0.
                if (playbackPending) {
                    playTrack(0);
                    playbackPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its last reference.
            audioServiceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Stores the cache service and selects the cache file for this radio's playlist; a
            // disconnect clears the bound flag and cacheMonitor.
            cacheService = (AudioCacheService) ((AudioServiceBinder) binder).getService();
            cacheServiceBound = true;

            cacheService.selectFile("Radio56639_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheMonitor = null;
        }
    };

    private void showRefreshProgress() {
        // Replaces the refresh action with an indeterminate progress view; before the menu exists
        // the request is kept in refreshProgressPending for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(
                    R.layout.actionbar_indeterminate_progress);
            refreshProgressPending = false;
        } else {
            refreshProgressPending = true;
        }
    }

    private void hideRefreshProgress() {
        // Restores the refresh icon when the item exists and always drops any pending request.
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        refreshProgressPending = false;
    }

    private void updatePlaybackUi() {
        // Without a service there is nothing to read, so the controls are left as they are.
        if (audioService == null) {
            return;
        }
        // When the service works on another playlist the title, time and buttons are left
        // untouched.
        if (isServicePlaylistCurrent()) {
            if (audioService.isActive()) {
                // The title is written only while no title view is cached; playTrack and onStop
                // clear the cache to force a rewrite.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int seekPosition = audioService.getPosition();
                // A position of -1 means none is known and shows 0:00.
                if (seekPosition != -1) {
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    setTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                	// While playing, progressUpdater is scheduled one second ahead and then keeps
                	// rescheduling itself for as long as playback continues.
                	if (currentTimeView != null) {
	                    currentTimeView.postDelayed(progressUpdater, 1000);
                	}
                }
            } else {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void loadPlaylist(long maxAgeMS) {
        // Asks the manager to load the saved JSON playlist with the given age limit in
        // milliseconds; the reply comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent intent = new Intent("com.mivorio.dev245803.app338311.Radio56639.PlaylistManager.action.LOAD",
                null, this, Radio56639_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev245803.app338311.PlaylistManager.extra.FILENAME", "Radio56639_playlist.json");
        intent.putExtra("com.mivorio.dev245803.app338311.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMS);
        startService(intent);
    }

    private void savePlaylist() {
        // The playlist is published through setCurrentPlaylist before the SAVE intent is sent to
        // the manager.
        Intent intent = new Intent("com.mivorio.dev245803.app338311.Radio56639.PlaylistManager.action.SAVE",
                null, this, Radio56639_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev245803.app338311.PlaylistManager.extra.FILENAME", "Radio56639_playlist.json");
        Radio56639_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause shows only when playback is running on this activity's playlist; in every other
        // case play shows, so whenever both buttons exist exactly one is visible. Example: the
        // service playing another playlist still shows play here.
        final boolean isPlayingCurrentPlaylist = isPlaying &&
                isServicePlaylistCurrent();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isPlayingCurrentPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (isPlayingCurrentPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void showToast(String toastMessage) {
        // One Toast is created and reused, so a new message replaces the text of the one on screen
        // instead of queuing behind it.
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastMessage);
                toast.show();
            }
        }
    }
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
    	Radio56639 activity;

    	@Override
    	public void onReceive(Context context, Intent intent) {
    	}
    }
    
    private void setTimeText(String text) {
        // The time view is looked up on first use and cached; the receiver, the progress updater
        // and resetProgress all write through here.
        if (currentTimeView == null) {
            currentTimeView =
                    (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when no title view is found, so the text can still be saved
        // in the bundle and shown later.
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView =
                    (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Defines a Runnable that toggles the visibility of the current time
     * indicator each time it runs.
     */
    private RepeatingTimer blinkTask = new RepeatingTimer(new Runnable() {
        // Each tick shows or hides the time view according to blinkVisible and then flips the
        // flag, so consecutive ticks alternate; ticks do nothing while the time view has not been
        // found.
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Stops the timer and forces the time visible, so it does not stay hidden after an odd number
     * of ticks.
     */
    private void stopBlinking() {
        // Stop blinking the progress text and leave it visible
        if ((blinkTask != null) &&
                (currentTimeView != null)) {
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Started when the service is paused on this playlist: from onServiceConnected, from
     * PLAYLIST_LOADED and from the Paused state broadcast.
     */
    private void startBlinking() {
        // Start blinking the progress text
        if (blinkTask != null) {
            blinkTask.start();
        }
    }

    /**
     * Finds and caches the seek bar on first use, then zeroes it together with the time text.
     */
    private void resetProgress() {
        if (progressBar == null) {
            progressBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (progressBar != null) {
            progressBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /** Runs whenever the audio file is playing and updates progress */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Reads the service position once a second while playing. With a seek bar it moves the
            // bar and the time and reposts on the bar; without one it updates only the time and
            // reposts on the time view. A position of -1 shows 0:00, and once playback stops no
            // repost is made, which ends the loop.
            if (audioService != null) {
                if (progressBar != null) {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        progressBar.setProgress(seekPosition);
                        setTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        progressBar.setProgress(seekPosition);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        setTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Receives messages from the SetRingtoneService telling whether the
     * requested ringtone was set.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev245803.app338311.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev245803.app338311.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receives broadcasts from the AudioService and updates the user
     * interface.
     **/
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every broadcast is ignored unless the service is working on this activity's
            // playlist.
            String action = intent.getAction();

            if (isServicePlaylistCurrent()) {
                if ("com.mivorio.dev245803.app338311.broadcast.STATE_CHANGED".equals(action)) {
                    // The STATE extra must be the name of an AudioService.State constant; valueOf
                    // throws on null or on any other string.
                    String stateName = intent.getStringExtra("com.mivorio.dev245803.app338311.extra.STATE");

                    switch (AudioService.State.valueOf(stateName)) {
                    // Playing refreshes the whole display, shows pause and stops the blink.
                    case Playing:
                        updatePlaybackUi();

                        updatePlayPauseButtons(true);

                        stopBlinking();
                        break;
                    // Paused swaps pause for play and starts blinking the time.
                    case Paused:
                        updatePlayPauseButtons(false);

                        startBlinking();
                        break;
                    // Preparing shows the new title and the pause button early, stops the blink
                    // and zeroes the progress.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        stopBlinking();

                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // Stopped zeroes the progress, shows play and clears the title unless it
                    // already shows the no_track text.
                    case Stopped:
                        resetProgress();

                        updatePlayPauseButtons(false);

                        stopBlinking();

                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                    }
                    // The list is redrawn after every state change, whichever state it was.
                    final BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else if ("com.mivorio.dev245803.app338311.broadcast.POSITION_CHANGED".equals(action)) {
                    if (progressBar != null) {
                        // The extra defaults to 0, so a broadcast without it moves the display
                        // back to the start.
                        int seekPosition = intent.getIntExtra("com.mivorio.dev245803.app338311.extra.SEEK_POSITION", 0);
                        progressBar.setProgress(seekPosition);
                        setTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        int seekPosition = intent.getIntExtra(
                                "com.mivorio.dev245803.app338311.extra.SEEK_POSITION",
                                0);
                        setTimeText(TimeFormatter.format(seekPosition));
                    }

                } else if ("com.mivorio.dev245803.app338311.broadcast.NOW_PLAYING_TEXT_CHANGED"
                        .equals(action)) {
                    // Show "No Track" for empty text, and clear the text while
                    // the service is stopped
                    String msg = intent.getStringExtra("com.mivorio.dev245803.app338311.extra.NOW_PLAYING_TEXT");
                    // Example: with the service stopped and the title showing a track name, a
                    // non-empty text still blanks the title; if the title already shows no_track
                    // the new text is shown as sent.
                    if ((msg == null) || (msg.length() == 0)) {
                        msg = getString(R.string.no_track);
                    } else if ((audioService != null) &&
                            (audioService.getState() == AudioService.State.Stopped) &&
                            (statusText != null) &&
                            !statusText.equals(getString(R.string.no_track))) {
                        msg = "";
                    }
                    setTrackTitle(msg);

                } else if ("com.mivorio.dev245803.app338311.broadcast.TRACK_CHANGED".equals(action)) {

                } else if ("com.mivorio.dev245803.app338311.broadcast.ERROR".equals(action)) {
                    // The error text replaces the title; a broadcast without a message changes
                    // nothing.
                    String errorMsg = intent.getStringExtra("com.mivorio.dev245803.app338311.extra.ERROR_MESSAGE");
                    if (errorMsg != null) {
                        setTrackTitle(errorMsg);
                    }
                }
            }
        }
    }

    /**
     * Copies the current track and the player state from the service's
     * playlist onto the new playlist, then hands the new playlist to the
     * service.
     **/
    private void syncPlaylistWithService(Playlist newPlaylist) {
        // Nothing happens without a service or without a new playlist.
        if ((audioService == null) || (newPlaylist == null)) {
            return;
        }

        // When the service has no playlist the new one is handed over directly, with no index or
        // state copied.
        Playlist oldPlaylist = audioService.getPlaylist();

        if (oldPlaylist != null) {
            Playlist.clearCache();
            // When the service's list is not the activity's current list, the new list is handed
            // over only if it matches the service's list. The old current index is kept if it
            // still holds the service's item; otherwise the item is searched on the new list,
            // first as an item and then by URI. Example: old index -1 with the service's item at
            // position 6 of the new list gives index 6.
            if (!oldPlaylist.isIdentical(playlist)) {
                // Leave the service alone if it is playing another list
                if (!oldPlaylist.matches(newPlaylist)) {
                    return;
                }
                int currentTrackIndex =
                        oldPlaylist.getCurrentIndex();

                // Locate the service's current track on the new playlist
                if ((currentTrackIndex == -1) ||
                        !AudioItem.isSameTrack(
                                oldPlaylist.getItem(currentTrackIndex),
                                audioService.getCurrentItem())) {
                    AudioItem currentTrack = audioService.getCurrentItem();
                    if (currentTrack != null) {
                        currentTrackIndex =
                                newPlaylist.indexOf(currentTrack);
                        if (currentTrackIndex == -1) {
                            currentTrackIndex =
                                    newPlaylist.indexOfUri(currentTrack.getUri());
                        }
                    } else {
                        currentTrackIndex = -1;
                    }
                }

                // An index that is still -1 or out of range leaves the new playlist's own current
                // index.
                if (newPlaylist.isValidIndex(currentTrackIndex)) {
                    newPlaylist.setCurrentIndex(currentTrackIndex);
                }
            }
            // The player state is copied whenever the service had a playlist, including when that
            // playlist is identical to the activity's.
            newPlaylist.setState(
                    audioService.getState());
        }

        audioService.setPlaylist(newPlaylist);
        audioService.updatePlaylist();
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev245803.app338311.Radio56639.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The PlaylistManager loaded a saved playlist; show it in
                // the list
                boolean setPlaylist = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().matches(playlist));

                // setPlaylist was computed above before playlist is replaced, so it compares the
                // service's list with the previous one; the playlist mode is read the same way, so
                // the loaded list keeps the old mode while repeat is reset to OFF.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaylistMode playlistMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio56639_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.setRepeatMode(repeatMode);
                    playlist.setPlaylistMode(playlistMode);
                    // The service's current track and state are carried onto the new list before
                    // the adapter shows it.
                    syncPlaylistWithService(playlist);
                    updateListAdapter(getListView());

                    // The loaded list is saved back through the manager.
                    savePlaylist();

                    // The service is given the list again only if it had none or was working on
                    // the previous list.
                    if (setPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.updatePlaylist();
                    }

                    updatePlaybackUi();

                    // Start blinking the progress text if the audio is paused
                    if ((audioService != null) && isServicePlaylistCurrent() &&
                            (audioService.getState() == AudioService.State.Paused)) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev245803.app338311.Radio56639.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No saved playlist could be loaded, so expand a new one
                expandPlaylist();

            } else if ("com.mivorio.dev245803.app338311.Radio56639.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // The PlaylistManager expanded the playlist; show it in the
                // list
                boolean setPlaylist = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().matches(playlist));

                // Same order as for a loaded playlist, but no save follows, because expandPlaylist
                // already asked the manager to save after expanding.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaylistMode playlistMode = getPlaylistMode();
                Playlist expandedPlaylist = Radio56639_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.setRepeatMode(repeatMode);
                    playlist.setPlaylistMode(playlistMode);

                    syncPlaylistWithService(playlist);
                    updateListAdapter(getListView());

                    if (setPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.updatePlaylist();
                    }
                }
                // The spinner is hidden even when the manager returned no expanded playlist.
                hideRefreshProgress();
            } else if ("com.mivorio.dev245803.app338311.Radio56639.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.mivorio.dev245803.app338311.Radio56639.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING hides
                // the spinner, and other errors leave it as it is.
                String statusMessage = intent
                        .getStringExtra("com.mivorio.dev245803.app338311.PlaylistManager.extra.STATUS");
                if (statusMessage != null) {
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusMessage);
                    switch (status) {
                    case ERROR_EXPANDING:
                        hideRefreshProgress();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    /**
     * Reconciles cache entries with the playlist and the player off the UI thread and returns
     * whether any entry changed, so onPostExecute redraws the list only then. The loops stop early
     * once the task is cancelled, as onStop does.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        Radio56639 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean result = false;
            if ((activity.playlist != null) && (activity.cacheService != null)) {
                int count;
                int i;
                CacheItem cacheItem;
                AudioItem trackItem;
                String filename;
                AudioItem currentItem;
                boolean isCurrentItem;
                CacheItem.Status cacheItemStatus;
                // The network checks are taken once per pass; fileExists needs allowCacheAccess as
                // well as the file on disk.
                boolean allowCacheAccess = NetworkState.isConnected();
                boolean allowDownload = NetworkState.isDownloadAllowed();

                // currentItem is AudioItem.empty() when the service is on another playlist, and
                // the trackOnPlaylist checks below then treat no row as the current track.
                if (activity.audioService != null) {
                    final boolean trackOnPlaylist =
                            activity.playlist.matches(activity.audioService.getPlaylist());
                    currentItem = (trackOnPlaylist) ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();

                    count = activity.playlist.size();
                    for (i = 0; (i < count) && !isCancelled(); ++i) {
                        trackItem = activity.playlist.getItem(i);
                        if (trackItem != null) {
                            filename = trackItem.getUri();
                            isCurrentItem = trackItem.matches(currentItem);
                            if (activity.cacheService.contains(filename)) {
                                cacheItem =
                                        activity.cacheService.getItem(filename);
                                // Clear the cached flag if the cached file is
                                // missing
                                if (cacheItem.isCached()) {
                                    boolean fileExists =
                                            allowCacheAccess &&
                                            (activity.cacheService != null) &&
                                            (filename != null) &&
                                            (filename.length() > 0) &&
                                            new File(activity.cacheService.getFilePath(filename)).exists();
                                    if (!fileExists) {
                                        activity.cacheService.setDownloaded(filename, false);
                                        result = true;
                                    }
                                }
                                // Start queued downloads if downloading is
                                // allowed at the moment
                                cacheItemStatus = cacheItem.getStatus();
                                // Queued entries start downloading only when downloads are allowed
                                // and the track is downloadable and not a live stream.
                                if (allowDownload && (cacheItemStatus == CacheItem.Status.QUEUED)) {
                                    if (trackItem.isDownloadable() && !trackItem.getType().isLiveStream()) {
                                        activity.cacheService.download(
                                                trackItem.getUri(), false, false);
                                    }
                                } else if ((cacheItemStatus == CacheItem.Status.PLAYING) ||
                                        (cacheItemStatus == CacheItem.Status.STREAMING)) {
                                    // Mark the item stopped if it is not the
                                    // track the service is on
                                    if (!trackOnPlaylist || !isCurrentItem) {
                                        // A row still marked playing or streaming is set to
                                        // STOPPED unless it is the service's current track on this
                                        // playlist.
                                        activity.cacheService.setStatus(filename,
                                                CacheItem.Status.STOPPED);
                                        result = true;
                                    }
                                }
                            }
                            // The service's current track is marked STREAMING or PLAYING while
                            // playing and PAUSED while paused; a stopped service leaves its status
                            // unchanged.
                            if (trackOnPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(filename,
                                                CacheItem.Status.STREAMING);
                                        result = true;
                                    } else {
                                        activity.cacheService.setStatus(filename,
                                                CacheItem.Status.PLAYING);
                                        result = true;
                                    }
                                } else {
                                    if (activity.audioService.isPaused()) {
                                        activity.cacheService.setStatus(filename,
                                                CacheItem.Status.PAUSED);
                                        result = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the missing-file check runs for each row.
                    count = activity.playlist.size();
                    for (i = 0; (i < count) && !isCancelled(); ++i) {
                        trackItem = activity.playlist.getItem(i);
                        if (trackItem != null) {
                            filename = trackItem.getUri();
                            if (activity.cacheService.contains(filename)) {
                                cacheItem =
                                        activity.cacheService.getItem(filename);
                                if (cacheItem.isCached()) {
                                    boolean fileExists =
                                            allowCacheAccess &&
                                            (activity.cacheService != null) &&
                                            (filename != null) &&
                                            (filename.length() > 0) &&
                                            new File(activity.cacheService.getFilePath(filename)).exists();
                                    if (!fileExists) {
                                        activity.cacheService.setDownloaded(filename, false);
                                        result = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return Boolean.valueOf(result);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The list is redrawn only when the pass changed some entry and the task was not
            // cancelled.
            boolean newStatus = ((Boolean)result).booleanValue();
            if (!isCancelled()) {
                if (newStatus) {
                    BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
