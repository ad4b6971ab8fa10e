/*
 * Shows a radio playlist in a list screen, drives playback through a bound AudioService, and
 * mirrors the service's state in the play, pause and stop controls, the title text and the
 * elapsed-time text. The playlist comes from one of two places: it is built directly from resource
 * arrays, or Radio56640_PlaylistManager loads, expands or saves a JSON file in the background and
 * answers with broadcasts that PlaylistManagerReceiver handles. The activity, the list adapter,
 * the audio service and the manager all hold the `playlist` field. syncServicePlaylist and the
 * service connection callback keep these copies in line. onStart binds the service and registers
 * three receivers, and onStop saves, unbinds and unregisters them, so broadcast handling only
 * happens between those two calls. The context menu, dialog 2 (track info) and dialog 3 (lookup
 * progress) cover track details, ringtones, sharing and cache actions.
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
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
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
 * Implements View.OnClickListener so the player control buttons report to onClick, which
 * dispatches on the view id rather than on the button instance.
 */
public class Radio56640 extends SherlockListActivity implements View.OnClickListener
{
	private static boolean debugEnabled = true;
	/**
	 * Non-null only between registration in onStart and unregistration in onStop; the null check
	 * in onStart keeps the receiver from being registered twice.
	 */
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Static and shared by every instance of this screen; it supplies the action bar title for the
	 * "list" key.
	 */
	private final static ActivityHelper.TitleProvider titleHelper = new ActivityHelper.TitleProvider();
	
	/** Action bar theme, -1 until loaded */
	int actionBarTheme = -1;
	
	/**
	 * True when the resource track lists can be expanded by the playlist manager. It chooses
	 * between asynchronous loading and a direct build in onCreate, and it decides whether onStop
	 * saves and onRestart reloads. It is kept across re-creation through the
	 * "PlaylistIsExpandable" state key.
	 */
	private boolean playlistExpandable;
	/**
	 * Request to start track 0 once both a playlist and a service exist. onCreate clears it, and
	 * refreshList or the service connection consumes it and resets it to false.
	 */
	private boolean pendingPlayback;
	/**
	 * Set when the framework asks for a retained instance during a configuration change, and
	 * cleared again in onPause.
	 */
	private boolean retainingInstance;
	/**
	 * List scroll state captured in onSaveInstanceState or onRestoreInstanceState. onResume
	 * applies it once and then nulls it so later resumes do not jump back.
	 */
	private Parcelable listState;
	/**
	 * The refresh action exists only after onCreateOptionsMenu has run with needRefreshAction set.
	 * Until then it is null, and progress requests are only remembered in refreshProgressPending.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers that the refresh spinner should show although the menu item did not exist yet.
	 * onCreateOptionsMenu acts on it, and the flag is also saved across re-creation.
	 */
	private boolean refreshProgressPending;
	/**
	 * Whether the refresh menu item is kept. It is only set true for expandable playlists, because
	 * only those can be refreshed by the manager.
	 */
	private boolean needRefreshAction;
	
	/** The type of player being used for this activity. */
	private PlayerType playerType = PlayerType.STREAM;

	// Track info dialog state
	View trackInfoView;
	/**
	 * True while the track info dialog (id 2) is meant to be visible. It is saved and restored so
	 * the dialog reopens after re-creation, and the dialog's OK and cancel handlers clear it.
	 */
	boolean showingTrackInfo;
	/**
	 * Vertical scroll offset of the track info text. It is read from the live scroll view when
	 * state is saved and reapplied after the description text is filled in.
	 */
	int trackInfoScrollY;
	/**
	 * These strings are filled by the lookup callbacks and read by onPrepareDialog. A null or
	 * empty value hides the whole row, heading and divider included.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The running background lookup. It is cancelled when the progress dialog is cancelled and in
	 * onDestroy, and each callback nulls it when it completes.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * The item whose details are being fetched. Being non-null in saved state means a lookup was
	 * in progress, and onCreate then treats the dialog as needing to be shown again.
	 */
	AudioItem trackInfoItem;

	/**
	 * One Toast is created lazily and reused, so a new message replaces the one on screen instead
	 * of queueing behind it.
	 */
	private Toast toast = null;

	// Playlist and playback
	private Playlist playlist;
    /**
     * Offset added to a list row position to get the playlist index, in item clicks and in both
     * context menu methods.
     */
    private int playlistOffset;
	
	// Background image
	private ImageView backgroundImage;

	// Audio
	private AudioService audioService;
	/**
	 * audioBound is true once the connection callback has delivered the service. bindPending is
	 * true from the bindService call until onStop, so a second onStart or a playTrack call cannot
	 * bind twice.
	 */
	private boolean audioBound = false;
	private boolean bindPending = false;
	
	
	// Audio cache
	private AudioCacheService audioCacheService;
	/**
	 * State for the audio cache service: bind status, listener and the background status updater
	 * that onStop cancels.
	 */
	private boolean cacheBound;
	private CacheServiceListener cacheListener;
	private CacheStatusTask cacheStatusTask;

	
	
	// Receives broadcasts from the audio service
	private AudioServiceReceiver audioServiceReceiver;
	
	// Receiver for audio cache service broadcasts
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		Radio56640 activity;
		
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	// Receive broadcasts from the ringtone service
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev245803.app338311.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.mivorio.dev245803.app338311.SetRingtoneService.ERROR".equals(action))
			{
				
			}
		}
	}
	/**
	 * Non-null only while registered, from onStart until onStop.
	 */
	private SetRingtoneReceiver setRingtoneReceiver;
	
	/**
	 * Handles results from the playlist manager service: a loaded or expanded list replaces
	 * `playlist` and is pushed to the service and the adapter, a load failure falls back to
	 * expansion, and errors can stop the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev245803.app338311.Radio56640.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Assign the new playlist to the service only if the service has no playlist or already plays this one
				boolean useNewList = true;
				// Compares the service's list with the old `playlist` field, before it is replaced
				// below. For example, if the service plays list A and this screen held a different
				// list B, the result is false and the service keeps A.
				if ((audioService == null) || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().matches(playlist)))
				{
					useNewList = false;
				}

				// Repeat is reset to OFF for every loaded list, while shuffle is carried over.
				// currentShuffleMode is read before `playlist` is replaced, so it reflects the
				// previous list's mode (or the service's, or SEQUENTIAL).
				Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
				Playlist.PlaylistMode shuffle = currentShuffleMode();
				// The manager passes the list through a static holder rather than in the intent. A
				// null value leaves the screen unchanged.
				Playlist loaded = Radio56640_PlaylistManager.getCurrentPlaylist();
				if (loaded != null)
				{
					playlist = loaded;
					playlist.setRepeatMode(mode);
					playlist.setPlaylistMode(shuffle);
					// syncServicePlaylist may already hand the list to the service; the useNewList
					// branch below assigns it again when the earlier check allowed it.
					syncServicePlaylist(playlist);
					refreshList(getListView());
					// Goes through savePlaylist, which also makes this list the manager's current
					// playlist before the save service starts.
					savePlaylist();
					if (useNewList)
					{
						audioService.setPlaylist(playlist);
						audioService.updatePlaylist();
					}
					updatePlaybackUi();

					// The service was paused on this list before the screen was rebuilt, so the
					// time display resumes blinking the same way the Paused broadcast would make
					// it.
					if ((audioService != null) && isServicePlaylistCurrent() && (audioService.getState() == AudioService.State.Paused))
					{
						if (blinkTimer != null)
						{
							blinkTimer.start();
						}
					}
				}
			}
			else if ("com.mivorio.dev245803.app338311.Radio56640.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No saved list could be used, so the list is rebuilt from the resource arrays in
				// the background; PLAYLIST_EXPANDED or ERROR arrives later.
				expandPlaylist();
			}
			else if ("com.mivorio.dev245803.app338311.Radio56640.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Assign the new playlist to the service only if the service has no playlist or already plays this one
				boolean useNewList = true;
				// Same test as for a loaded list: the service keeps its own list when it is absent
				// or holds a list that does not match the old one.
				if ((audioService == null) || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().matches(playlist)))
				{
					useNewList = false;
				}

				Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
				Playlist.PlaylistMode shuffle = currentShuffleMode();
				Playlist expanded = Radio56640_PlaylistManager.getCurrentPlaylist();
				if (expanded != null)
				{
					playlist = expanded;
					playlist.setRepeatMode(mode);
					playlist.setPlaylistMode(shuffle);
					// The expand request asked the manager to save after expanding, so unlike the
					// loaded case, this branch does not call savePlaylist.
					syncServicePlaylist(playlist);
					refreshList(getListView());
					if (useNewList)
					{
						audioService.setPlaylist(playlist);
						audioService.updatePlaylist();
					}
				}
				// Runs whether or not a list was delivered, so the spinner stops in both cases.
				hideRefreshProgress();
				
			}
			else if ("com.mivorio.dev245803.app338311.Radio56640.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				// Nothing to do here
			}
			else if ("com.mivorio.dev245803.app338311.Radio56640.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// Act on specific errors
				String status = intent.getStringExtra("com.mivorio.dev245803.app338311.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					// The status extra must be the exact name of a PlaylistStatus constant,
					// otherwise valueOf throws IllegalArgumentException. Only ERROR_EXPANDING
					// stops the spinner; other errors leave it running.
					PlaylistStatus i = PlaylistStatus.valueOf(status);
					switch (i)
					{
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
	 * Steps run in order: layout and player controls, action bar, list and background, saved
	 * state, then the choice of playlist source. The playlist part needs the restored flags, and
	 * refreshList needs the list view to exist.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);

        // Create and configure the player controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // When the layout holds no stub, the controls are looked up directly from the main layout
        // in the steps below.
        if (stub != null) {
            // Setup the layout resource for the stub and inflate it
            stub.setLayoutResource(R.layout.radio_controls);
            // With View.NO_ID the inflated controls keep the ids from radio_controls. The
            // findViewById lookups for play, pause and stop below depend on this.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            
            // Hide the stub if not available, otherwise set the title colour
            if (inflated == null)
            {
                stub.setVisibility(View.GONE);
            }
            else
            {
            	
            	TextView title = (TextView) inflated.findViewById(R.id.track_title);
            	if (title != null)
            	{
                	// A colour string that cannot be parsed leaves the title with the colour from
                	// its layout.
                	try
                	{
                		title.setTextColor(ColorParser.parseColor("#bebebe"));
                	}
                	catch (IllegalArgumentException e)
                	{
                	}
            	}
            }
        }

        // Each button is looked up only if not already held, and gets this activity as its
        // listener only when the layout contains it.
        if (playButton == null)
        {
        	playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
        	playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
        	pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
        	pauseButton.setOnClickListener(this);
        }

        if (stopButton == null)
        {
        	stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null)
        {
        	stopButton.setOnClickListener(this);
        }

        // -1 means not loaded. The colour is fetched once per instance and reused in onStart, in
        // sharing text and for the app name.
        if (actionBarTheme == -1)
        {
        	actionBarTheme = ActivityHelper.getActionBarColor(this);
        }
		
		// Configure the action bar
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
		{
			ActivityHelper.setupActionBar(actionBar, false, titleHelper.getTitle(this, "list"));
			ActivityHelper.applyActionBarColor(this, actionBar, actionBarTheme);
		}

		// Add context menu to list view
		ListView listView = getListView();
        // Long-pressing a row then calls onCreateContextMenu with that row's
        // AdapterContextMenuInfo.
        registerForContextMenu(listView);

		// Set background image
        backgroundImage = (ImageView) findViewById(R.id.background_image);
        if (backgroundImage != null)
        {
        	ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.radio56640_background_image);
        }

        // Make the background image more readable
        View backgroundFrosting = findViewById(R.id.background_frosting);
        if (backgroundFrosting != null)
        {
        	// ARGB colour with alpha 0x7F, about half opaque, laid over the background image.
        	backgroundFrosting.setBackgroundColor(0x7F333333);
        }

        
        // Check saved state
        boolean showTrackInfo;
        if (savedInstanceState != null)
        {
        	// Both locals get the saved flag. The next line also sets showTrackInfo when a lookup
        	// item was saved, and stores that item in trackInfoItem in the same expression.
        	showingTrackInfo = showTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
        	showTrackInfo |= (trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo")) != null;
        	trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
        	trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
        	trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
        	trackInfoYear = savedInstanceState.getString("TrackInfoYear");
        	trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
        	trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
        	trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

        	// The last title text is restored and written to the title view so the now-playing
        	// line survives rotation before the service reconnects.
        	statusText = savedInstanceState.getString("StatusText");
        	if (statusText != null)
        	{
        		setTitleText(statusText);
        	}
        	
        	// The keys read here must match those written in onSaveInstanceState; a missing key
        	// reads as false.
        	refreshProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
        	needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
        	playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
        	showTrackInfo = false;
        }
        // Cleared on every creation, so a pending start is never carried across re-creation.
        pendingPlayback = false;
        
        // If the playlist manager is running then do not create a playlist
        if (!Radio56640_PlaylistManager.isLoadingOrExpanding(this))
        {
	        // Check if the playlist can be expanded from the list created at build time
	        playlistExpandable = Playlist.isExpandable(this, R.array.Radio56640_track_types, R.array.Radio56640_track_files);
	        if (playlistExpandable)
	        {
	        	// Playlist can be expanded, so build the list or retrieve a saved playlist
	        	needRefreshAction = true;
	    		// The age limit is 86,400,000 ms (24 × 60 × 60 × 1000, one day), or 0 when a track
	    		// info dialog was showing or a lookup was pending in the saved state.
	    		loadPlaylist(showingTrackInfo || showTrackInfo ? 0 : 24 * 60 * 60L * 1000L);
	        }
	        else
	        {
	    		// Playlist cannot be expanded, so build a playlist from the static lists in the resources file
	    		playlist = new Playlist.PlaylistExpander(this)
	        	.setFolder("Radio56640/radio_playlist_338311_245803_56640")
	        	.setResources(this, R.array.Radio56640_track_files,
	        			R.array.Radio56640_track_titles,
	        			R.array.Radio56640_track_descriptions,
	        			R.array.Radio56640_track_types)
	        	.setAdvanceMode(Playlist.AdvanceMode.AUTOMATIC)
	        	.setPlaylistMode(currentShuffleMode())
	        	.setRepeatMode(Playlist.RepeatMode.OFF)
	        	.setOwner(this.getClass().getName())
	        	.build();
	        		
	        	// Refresh the UI with the playlist
	        	refreshList(listView);
	        }
        }
        else
        {
        	// On re-creation the flags restored from the bundle are kept. Only a fresh start
        	// recomputes them, and both take the same value.
        	if (savedInstanceState == null)
        	{
	        	// Only an expandable playlist needs the refresh action
	        	needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio56640_track_types, R.array.Radio56640_track_files);
        	}
        	
        	// If the playlist manager is currently busy then show the progress indicator on the refresh button in the appbar
        	if (Radio56640_PlaylistManager.isExpanding(this))
        	{
        		// The menu may not exist yet during onCreate; showRefreshProgress then only sets
        		// refreshProgressPending for onCreateOptionsMenu.
        		showRefreshProgress(); 
        	}
        }

        // Volume keys control music playback
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LifecycleTracker.onCreate(this);
		StartupHelper.init(this);
		
		// Remember the display rotation
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		// The rotation is stored in a field; it stays -1 when no default display is returned.
		Display display = wm.getDefaultDisplay();
		if (display != null)
		{
			rotation = display.getRotation();
		}
	}
	
    /**
     * Each step is guarded so a repeated onStart neither binds twice nor registers a receiver
     * twice. onStop undoes all of them.
     */
    @Override
    protected void onStart()
    {
    	super.onStart();
       	LifecycleTracker.onStart(this);
   		ActivityHelper.updateActionBar(getSupportActionBar(), actionBarTheme);

        // Get current player mode
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service
        if (!audioBound && !bindPending)
        {
        	// Set before bindService so that a playTrack call made before the connection arrives
        	// does not start a second bind.
        	bindPending = true;
        	Intent audioServiceIntent = new Intent("com.mivorio.dev245803.app338311.audio.action.START", null, this, AudioService.class);
        	// Sends the same player-type extra value, 3, that the play button sends with its play
        	// requests.
        	audioServiceIntent.putExtra("com.mivorio.dev245803.app338311.extra.PLAYER_TYPE", 3);
        	bindService(audioServiceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Listen for audio service broadcasts
        if (audioServiceReceiver == null)
        {
            // Only these five actions reach AudioServiceReceiver, and it still ignores them unless
            // the service holds this screen's playlist.
            IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app338311.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev245803.app338311.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev245803.app338311.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev245803.app338311.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev245803.app338311.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        
        // Listen for ringtone broadcasts
        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app338311.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev245803.app338311.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Listen for playlist manager broadcasts
        if (playlistManagerReceiver == null)
        {
            // Covers every result the playlist manager reports; PLAYLIST_SAVED is accepted but
            // changes nothing here.
            IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app338311.Radio56640.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev245803.app338311.Radio56640.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev245803.app338311.Radio56640.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev245803.app338311.Radio56640.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev245803.app338311.Radio56640.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Update UI
        updatePlaybackUi();
    }
    
    /**
     * Only expandable playlists are refreshed on return. The manager's stored status picks the
     * action: EXPANDED expands again, SAVED reloads with the one-day age limit, and any other
     * status leaves the list as it is.
     */
    @Override
    protected void onRestart()
    {
    	super.onRestart();
		if (playlistExpandable)
		{
			LifecycleTracker.onRestart();
			PlaylistStatus status = Radio56640_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(24 * 60 * 60L * 1000L);
			}
		}
    }
    
    @Override
    protected void onResume()
    {
    	super.onResume();

    	// Restore the list state if we have it
    	if (listState != null)
    	{
            // Applied once and then dropped, so only the first resume after a save restores the
            // scroll position.
            getListView().onRestoreInstanceState(listState);
            listState = null;
    	}
    	
       	LifecycleTracker.onResume(this);
    }

    @Override
    public void onBackPressed()
    {
       	LifecycleTracker.onBackPressed(this);
    	super.onBackPressed();
    }
    

    @Override
    protected void onPause()
    {
       	LifecycleTracker.onPause(this);
    	super.onPause();
    	// Runs on every pause, so the list position and current track are stored even if the
    	// process is killed afterwards.
    	savePlaybackState();

    	// Clear retaining instance flag
        retainingInstance = false;
    }

    @Override
    protected void onUserLeaveHint()
    {
    }
    
    /**
     * Order matters: the playlist is saved first, then background work stops, the service is
     * unbound, the receivers are unregistered, and the cached views are dropped.
     */
    @Override
    protected void onStop()
    {
    	super.onStop();
       	
    	// Save the playlist unless the playlist manager has already saved it
    	if (playlistExpandable)
    	{
    		// No save is requested while the manager is saving or expanding; an expansion started
    		// here already asks for a save when it finishes.
    		if (!Radio56640_PlaylistManager.isSavingOrExpanding(this))
    		{
            	savePlaylist();
    		}
    	}
    	
    	// Stop the cache status updater if running
    	if (cacheStatusTask != null)
    	{
    		cacheStatusTask.cancel(true);
    		cacheStatusTask = null;
    	}

    	// Unbind from audio service
    	if (audioBound || bindPending)
    	{
    		// A bind still in progress is released too, so the next onStart binds again and the
    		// new connection restarts the blinking if the service is paused.
    		unbindService(audioConnection);
    		audioBound = false;
    		bindPending = false;
    	}
    	// The blink timer is stopped and the time view left visible, so it cannot stay hidden when
    	// the screen returns.
    	if ((blinkTimer != null) && (timeView != null))
    	{
    		blinkTimer.stop();
    		timeView.setVisibility(View.VISIBLE);
    	}

    	// Unregister receivers
        if (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        
        if (setRingtoneReceiver != null)
        {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        
        if (playlistManagerReceiver != null)
        {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        
        // Discard UI references
        titleView = null;
        seekBar = null;
        
        // This also drops a spinner request that was waiting for the menu; a later expansion or
        // onCreate asks for it again.
        hideRefreshProgress();
        
       	LifecycleTracker.onStop(this);
    }
    
    /**
     * Cancels any pending lookup so its callback cannot show dialogs on a destroyed activity. It
     * also clears the background image's drawables so the view no longer holds the bitmap.
     */
    @Override
    protected void onDestroy()
    {
       	LifecycleTracker.onDestroy(this);
    	super.onDestroy();
		
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		
		if (backgroundImage != null)
        {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
        	backgroundImage = null;
        }
    }
    
    @Override
    public Object onRetainNonConfigurationInstance()
    {
        // Marks that a configuration change is in progress; onPause clears the flag again.
        retainingInstance = true;
        return super.onRetainNonConfigurationInstance();
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // The list state is also kept in the field, so onResume can restore it even when
        // onRestoreInstanceState is not called.
        listState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", listState);
        
        // The item is written only while a lookup is running. On restore its presence makes
        // onCreate treat the dialog as needing to be shown.
        if (trackInfoItem != null) outState.putParcelable("GettingTrackInfo", trackInfoItem);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // key is left out and onCreate falls back to 0.
        if (showingTrackInfo && (trackInfoView != null))
        {
        	View scrollView = trackInfoView.findViewById(R.id.scrollview);
    		if (scrollView != null)
    		{
    			trackInfoScrollY = scrollView.getScrollY();
    			outState.putInt("TrackInfoScrollY", trackInfoScrollY);
    		}
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

    	outState.putBoolean("StartProgressWhenActionReady", refreshProgressPending);
    	outState.putBoolean("NeedRefreshAction", needRefreshAction);
    	outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    	
    	// Save current status text
    	outState.putString("StatusText", statusText );
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        listState = savedInstanceState.getParcelable("listState");
    }

    /**
     * Builds an empty playlist holding only folder and modes, and gives it to the manager through
     * its static holder. It then sends an EXPAND request that names the resource arrays to scan
     * and the JSON file to save into. The result arrives as PLAYLIST_EXPANDED or ERROR. If the
     * builder returns null, a toast is shown and the list is redrawn from the current playlist.
     */
    private void expandPlaylist()
    {
    	// Uses the application context for the intent so the manager's work does not depend on
    	// this activity instance.
    	Intent refreshIntent = new Intent("com.mivorio.dev245803.app338311.Radio56640.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio56640_PlaylistManager.class);
		Playlist expanding = new Playlist.PlaylistExpander(this)
    	.setFolder("Radio56640/radio_playlist_338311_245803_56640")
    	.setAdvanceMode(Playlist.AdvanceMode.AUTOMATIC)
    	.setPlaylistMode(currentShuffleMode())
    	.setRepeatMode(Playlist.RepeatMode.OFF)
    	.setOwner(this.getClass().getName())
    	.build();
    	if (expanding != null)
    	{
        	Radio56640_PlaylistManager.setCurrentPlaylist(expanding);
	    	
	    	// Add resources to scan for tracks to add to or update the playlist and save the expanded playlist
	    	refreshIntent.putExtra("com.mivorio.dev245803.app338311.PlaylistManager.extra.FILES_RES_ID", R.array.Radio56640_track_files);
	    	refreshIntent.putExtra("com.mivorio.dev245803.app338311.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio56640_track_titles);
	    	refreshIntent.putExtra("com.mivorio.dev245803.app338311.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio56640_track_descriptions);
	    	refreshIntent.putExtra("com.mivorio.dev245803.app338311.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio56640_track_types);
	    	refreshIntent.putExtra("com.mivorio.dev245803.app338311.PlaylistManager.extra.FILENAME", "Radio56640_playlist.json");
	    	// Makes the manager write the file itself after expanding, which is why the
	    	// PLAYLIST_EXPANDED handler and onStop do not save at that point.
	    	refreshIntent.putExtra("com.mivorio.dev245803.app338311.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
	    	
	    	startService(refreshIntent);
	    	
	    	// Show that the playlist refresh is running
	    	showRefreshProgress();
    	}
    	else
    	{
    		Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            refreshList(getListView());
    	}
    }

    // Bring the given playlist in line with the service's playlist and assign it to the service
    private void syncServicePlaylist(Playlist newList)
    {
    	if ((audioService != null) && (newList != null))
    	{
    		Playlist serviceList = audioService.getPlaylist();
    		if (serviceList != null)
    		{
    			Playlist.clearCache();
    			// Callers assign newList to the `playlist` field before calling, so this compares
    			// the service's list with newList itself; an identical list needs no cursor
    			// search.
    			if (!serviceList.isIdentical(playlist))
    			{
    				if (!serviceList.matches(newList))
    				{
    					return;
    				}

    				// Find the service's current track in the new list
    				int currentTrackId = serviceList.getCurrentIndex();
    				// The service's own index is trusted only when it points at the item the
    				// service is actually playing. Otherwise the playing item is searched in
    				// newList, first by equality and then by URI. For example, with service index
    				// 4 while the playing track now sits at position 6 of newList, indexOf returns
    				// 6.
    				if ((currentTrackId == -1) || !AudioItem.isSameTrack(serviceList.getItem(currentTrackId), audioService.getCurrentItem()))
    				{
    					AudioItem currentTrack = audioService.getCurrentItem();
    					if (currentTrack != null)
    					{
    						currentTrackId = newList.indexOf(currentTrack);
    						if (currentTrackId == -1)
    						{
    							currentTrackId = newList.indexOfUri(currentTrack.getUri());
    						}
    					}
    					else
    					{
    						currentTrackId = -1;
    					}
    				}
    				// A result of -1 or any out-of-range index leaves newList's cursor where it
    				// was.
    				if (newList.isValidIndex(currentTrackId))
    				{
    					newList.setCurrentIndex(currentTrackId);
    				}
    			}
    			// The play state is copied whenever the service has a list, including when that
    			// list is identical.
    			newList.setState(audioService.getState());
    		}
    		audioService.setPlaylist(newList);
    		audioService.updatePlaylist();
    	}
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist. It then
     * restores the scroll position saved by savePlaybackState, and starts pending playback once
     * both a playlist and a service exist.
     */
    private void refreshList(ListView listView)
    {
		if (listView != null)
		{
	    	if (getListAdapter() == null)
	        {
				setListAdapter(new PlaylistListAdapter(this, playlist, R.layout.audio_list_row_radio56640));
	        }
	        else
	        {
	        	PlaylistListAdapter adapter = (PlaylistListAdapter) getListAdapter();
	        	if (adapter != null)
	        	{
		        	adapter.setPlaylist(playlist);
	        	}
	        }
	    	
	    	// Load saved list selection
	        SharedPreferences audioPrefs = getPreferences(MODE_PRIVATE);
	    	if (audioPrefs != null)
	    	{
		    	// Missing keys read as 0, which puts the list at its top. listTop is a pixel
		    	// offset, so a saved value of -30 shows row listIndex scrolled 30 px up.
		    	int itemSelected = audioPrefs.getInt("listIndex", 0);
		    	int index = itemSelected;
		    	int top = audioPrefs.getInt("listTop", 0);
		    	
		        getListView().setSelectionFromTop(index, top);
	    	}
	        
	        // If service wants to play now but hasn't yet then trigger playback
	        if (pendingPlayback && (playlist != null) && (audioService != null))
	        {
				boolean playThis = playlist.matches(audioService.getPlaylist());
				// Playback starts at track 0 only when the service is stopped, or when it is
				// paused on a different playlist. A service paused on this same list is left
				// alone.
				if (audioService.isStopped() || (audioService.isPaused() && !playThis))
				{
	      			playTrack(0);
				}
				pendingPlayback = false;
	        }
		}
    }
    
    /**
     * Requires a list adapter, with position inside its range, because the item is read from the
     * adapter. It moves the playlist cursor, gives the playlist to the service, and starts the
     * service with a play intent carrying the track index. If the service is not bound yet, the
     * same intent is used to bind.
     */
    private void playTrack(int position)
    {
    	// Assign this list to the audio service and start playback
    	if (playlist != null)
    	{
    		playlist.setCurrentIndex(position);
        }
        AudioItem item = (AudioItem) getListAdapter().getItem(position);
        if ((item != null) && (audioService != null))
        {
        	audioService.setPlaylist(playlist);
        	audioService.updatePlaylist();
        	audioService.setAutoPlay(false);

        	Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        	serviceIntent.putExtra("com.mivorio.dev245803.app338311.extra.TRACK_INDEX", position);
        	startService(serviceIntent);
            // Clearing the title view makes the next updatePlaybackUi write the service's
            // now-playing text, since that method only sets the title when this field is null.
            titleView = null;

            if (!audioBound)
            {
            	// Need to bind to the service to communicate
            	bindPending = true;
                bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
            	updatePlaybackUi();
            }
        }
    }
    
    
    @Override
    protected void onListItemClick(ListView listView, View view, int position, long id)
    {
        // Adds the offset to turn a row position into a playlist index; a negative index is
        // ignored.
        int index = playlistOffset + position;
        if (index >= 0)
		{
        	// Play the track
            playTrack(index);
		}
		super.onListItemClick(listView, view, position, id);
	}    

	/**
	 * Applies the repeat mode to the service, to this screen's playlist and to shared preferences,
	 * in that order, so playlists assigned later can pick it up. A null or empty message shows no
	 * toast, which is how the menu handlers call it.
	 */
	private void setRepeatMode(Playlist.RepeatMode newRepeatMode, String message)
    {
		// If audio player is running it has the current list
    	if (audioService != null)
    	{
    		audioService.setRepeatMode(newRepeatMode);
    	}
    	
        // Set the repeat mode for the current list
        if (playlist != null)
        {
            playlist.setRepeatMode(newRepeatMode);
        }
        
        // Set repeat mode for future list assignments
        final SharedPreferences prefs = getSharedPreferences("com.mivorio.dev245803.app338311.AudioActivity", MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null)
            {
                // Stored as the enum constant's name, so renaming a RepeatMode constant would make
                // an older saved value unreadable by name.
                edit.putString("REPEAT_MODE", newRepeatMode.name());
                edit.commit();
            }
        }
        
        // Update screen
        if ((message != null) && (message.length() > 0))
        {
        	showToast(message);
        }
    }
    
    
    /**
     * Sets the mode on this screen's playlist first, then on the service's playlist, which can be
     * the same object. It then saves the mode name under PLAYLIST_MODE and shows the message if
     * one is given.
     */
    private void setShuffleMode(Playlist.PlaylistMode newShuffleMode, String message)
    {
    	// Tell the playlist about the shuffle mode first
    	if (playlist != null)
    	{
    		playlist.setPlaylistMode(newShuffleMode);
    	}
    	
    	// Apply the shuffle mode to the service playlist
    	Playlist servicePlaylist = null;
    	if (audioService != null)
    	{
    		servicePlaylist = audioService.getPlaylist();
    	}
    	if (servicePlaylist != null)
    	{
    		servicePlaylist.setPlaylistMode(newShuffleMode);
    	}

    	// Save playlist mode
    	final SharedPreferences prefs = getSharedPreferences("com.mivorio.dev245803.app338311.AudioActivity", MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null)
            {
                edit.putString("PLAYLIST_MODE", newShuffleMode.name());
                edit.commit();
            }
        }
        
        // Update the screen
        if ((message != null) && (message.length() > 0))
        {
        	showToast(message);
        }
    }
    
    /**
     * Fallback order: this screen's playlist, then the service's mode, then SEQUENTIAL. During
     * onCreate, before the service connects and with no playlist yet, the result is SEQUENTIAL.
     */
    private Playlist.PlaylistMode currentShuffleMode()
    {
    	Playlist.PlaylistMode currentShuffleMode = null;
        if (currentShuffleMode == null)
        {
        	if (playlist != null)
        	{
        		currentShuffleMode = playlist.getPlaylistMode();
        	}
        	else if (audioService != null)
        	{
        		currentShuffleMode = audioService.getPlaylistMode();
        	}
        	else
        	{
        		currentShuffleMode = Playlist.PlaylistMode.SEQUENTIAL;
        	}
        }
    	
    	return currentShuffleMode;
    }
    
    
    /**
     * Records the first visible row and its top pixel offset. For example, row 12 scrolled 30 px
     * past the top is stored as listIndex 12 and listTop -30, which refreshList hands to
     * setSelectionFromTop. When a playlist exists, its state name and cursor are stored as well.
     */
    private void savePlaybackState()
    {
    	int i = getListView().getFirstVisiblePosition();
        View v = getListView().getChildAt(0);
        // With no child views, for an empty list, the offset defaults to 0.
        int top = (v == null) ? 0 : v.getTop();
        
        SharedPreferences audioPrefs = getPreferences(MODE_PRIVATE);
        if (audioPrefs != null)
        {
        	SharedPreferences.Editor prefsEditor = audioPrefs.edit();
        	if (prefsEditor != null)
	        {
	        	prefsEditor.putInt("listIndex", i);
	        	prefsEditor.putInt("listTop", top);
		        if (playlist != null)
		        {
		        	prefsEditor.putString("playerState", playlist.getState().name());
		        	prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
		        }
	        	prefsEditor.commit();
	        }
        }
    }

	
    // Create and initialise the menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getSupportMenuInflater();
        
		// Add share action button first
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
    	// The share item stays in the menu only when shareHistory is set, and its intent is built
    	// from whatever is playing when the menu is created.
    	if (shareHistory)
    	{
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null)
			{
			    ShareActionProvider shareActionProvider = (ShareActionProvider) shareMenuItem.getActionProvider();
			    if (shareActionProvider != null)
			    {
			    	shareActionProvider.setHistoryFileName("share_history.xml");
				    shareActionProvider.setIntent(buildShareIntent());
			    }
			}
    	}
    	else
    	{
    		menu.removeItem(R.id.share);
    	}
    	
    	// Add default options
        menuInflater.inflate(R.menu.default_options_menu, menu);

    	// Add refresh button if needed
    	if (needRefreshAction)
    	{
    		// Add refresh button
    		refreshMenuItem = menu.findItem(R.id.refresh);
			// A spinner requested before the menu existed is shown now that the refresh item is
			// available.
			if (refreshProgressPending)
			{
				showRefreshProgress();
			}
    	}
    	else
    	{
    		refreshMenuItem = null;
    		menu.removeItem(R.id.refresh);
    	}
    	
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }
    
	// Handle menu selections
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean processed;
        switch (item.getItemId())
        {
        case R.id.stop:
        	// Stop playback
        	if (audioService != null)
        	{
                Intent audioServiceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(audioServiceIntent);
        	}
        	processed = true;
            break;
            
        case R.id.refresh:
    		// Save the playback state and expand the playlist in the background
        	savePlaybackState();
        	expandPlaylist();
        	processed = true;
        	break;
        
		case R.id.share:
			// Share the current track
			startActivity(buildShareIntent());
			processed = true;
			break;
			
        case R.id.shuffle_mode_on:
        	// Set the shuffle mode and save the preference
        	setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
        	// Left as not handled, so ActivityHelper.handleOptionsItem also receives the shuffle
        	// item after the mode is changed.
        	processed = false;
        	break;

        case R.id.shuffle_mode_off:
        	// Set the shuffle mode and save the preference
        	setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
        	processed = false;
            break;
            
        case R.id.repeat_mode_off:
        	// Repeat items need a playlist; without one they fall through to the shared handlers.
        	if (playlist != null)
        	{
            	setRepeatMode(Playlist.RepeatMode.OFF, null);
        		processed = true;
        	}
        	else
        	{
        		processed = false;
        	}
            break;
            
        case R.id.repeat_mode_single:
        	if (playlist != null)
        	{
            	setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        		processed = true;
        	}
        	else
        	{
        		processed = false;
        	}
            break;
            
        case R.id.repeat_mode_all:
        	if (playlist != null)
        	{
            	setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        		processed = true;
        	}
        	else
        	{
        		processed = false;
        	}
            break;
            
        case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
	    	processed = true;
            break;
            
        default:
        	processed = false;
        	break;
        }
        if (!processed)
        {
        	// ActivityHelper gets the first chance and the superclass the second; the item counts
        	// as handled if either accepts it.
        	if (!ActivityHelper.handleOptionsItem(this, item) && !super.onOptionsItemSelected(item))
        	{
        		processed = false;
        	}
        	else
        	{
        		processed = true;
        	}
        }
        return processed;
    }
    
    
    /**
     * Look at status of playback service and playlist to determine if the service holds the playlist.
     * @return True if the service has this playlist.
     */
    private boolean isServicePlaylistCurrent()
    {
    	// Both references must be present. Whether the lists count as the same is decided by
    	// Playlist.matches.
    	return (audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist());
    }
    

    /**
     * Each menu item's id is the row position, not the playlist index, and its group id selects
     * the action in onContextItemSelected. Track info needs a non-null item. Ringtone needs
     * ringtoneAllowed and telephony, while notification, alarm and share each need only their own
     * flag.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // The header and entries are only added for rows that map to a valid playlist index.
        int position = info.position + playlistOffset;
        if ((playlist != null) && playlist.isValidIndex(position))
        {
        	AudioItem item = playlist.getItem(position);
        	if (item != null)
        	{
                menu.setHeaderTitle(item.getTitle());
                
                // Add option to display track info
                menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
        	}
        	else
        	{
        		menu.setHeaderTitle(R.string.audio_context_menu_title);
        	}
        	if (ringtoneAllowed && hasTelephony())
            {
                menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed)
            {
                menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed)
            {
                menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed)
            {
            	menu.add(4, info.position, 0, R.string.audio_context_menu_share);
            }
        }
    }
    
    /**
     * The item id carries the row position and the offset is added back. The group id selects the
     * action, and unknown groups or an id of -1 go to the superclass. The permission flags are
     * checked again here, not only when the menu was built.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item)
    {
    	boolean handled;
    	int index = item.getItemId();
    	if (index != -1)
    	{
    		handled = true;
        	int position = playlistOffset + index;
        	switch (item.getGroupId())
        	{
        	case 1:
                if (ringtoneAllowed)
                {
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                }
       			break;
        	case 2:
                if (notificationAllowed)
                {
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                }
       			break;

        	case 3:
                if (alarmAllowed)
                {
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                }
       			break;
       			
        	case 4:
                if (shareAllowed)
                {
        			// Add share intent
                	Intent shareIntent = null;
        			if (playlist != null)
        			{
        				AudioItem track = playlist.getItem(position);
        				if (track != null)
        				{
        					String text = shareText(track);
        					// An empty share text falls back to the "listening to" phrase with the
        					// app name.
        					if (text.length() == 0)
        					{
        						text = getString(R.string.listening_to, ActivityHelper.getAppName(this, actionBarTheme));
        					}
        					shareIntent = new Intent(Intent.ACTION_SEND);
        					shareIntent.setType("text/plain");
        	            	shareIntent.putExtra(Intent.EXTRA_TEXT, text);
        				}
        				else
        				{
        					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        				}
        			}
        			else
        			{
        				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        			}
        			
        			if (shareIntent != null)
        			{
        				startActivity(shareIntent);
        			}
                }
       			break;

        	case 6:
        		// Show track info for the selected item
        		if (playlist != null)
				{
        			AudioItem track = playlist.getItem(position);
	    			if (track != null)
	    			{
    					trackInfoItem = track;
    					// Only shows the progress dialog; onPrepareDialog for id 3 starts the
    					// lookup for trackInfoItem.
    					showDialog(3);
	    			}
				}
        		break;
        		
        	case 11:
        		// Download to cache and play
        		if (playlist != null)
				{
        			AudioItem track = playlist.getItem(position);
	    			// Only downloadable items that are not live streams are cached. With a bound
	    			// cache service the call is direct; otherwise a DOWNLOAD intent starts the
	    			// service with the same autoplay choice.
	    			if ((track != null) && track.isDownloadable() && !track.getType().isLiveStream())
	    			{
	    				if (audioCacheService != null)
	    				{
	    					// The third argument, true, matches the AUTOPLAY extra used on the
	    					// intent path below; group 12 passes false for a download without
	    					// playback.
	    					audioCacheService.download(track.getUri(), false, true);
	    				}
	    				else
	    				{
	    					// Ask audio cache service to start the new download
	    					Intent downloadIntent = new Intent("com.mivorio.dev245803.app338311.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
	    					downloadIntent.putExtra("com.mivorio.dev245803.app338311.extra.FROM_URI", track.getUri());
	    					downloadIntent.putExtra("com.mivorio.dev245803.app338311.extra.AUTOPLAY", true);
	    					startService(downloadIntent);
	    				}
	    			}
				}
        		break;

        	case 12:
        		// Download to cache
        		if (playlist != null)
				{
        			AudioItem track = playlist.getItem(position);
	    			if ((track != null) && track.isDownloadable() && !track.getType().isLiveStream())
	    			{
	    				if (audioCacheService != null)
	    				{
	    					audioCacheService.download(track.getUri(), false, false);
	    				}
	    				else
	    				{
	    					// Ask audio cache service to start the new download
	    					Intent downloadIntent = new Intent("com.mivorio.dev245803.app338311.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
	    					downloadIntent.putExtra("com.mivorio.dev245803.app338311.extra.FROM_URI", track.getUri());
	    					downloadIntent.putExtra("com.mivorio.dev245803.app338311.extra.AUTOPLAY", false);
	    					startService(downloadIntent);
	    				}
	    			}
				}
        		break;
        		
        	case 13:
        		// Remove from cache
        		if ((playlist != null) && (audioCacheService != null))
				{
        			AudioItem track = playlist.getItem(position);
	    			if (track != null)
	    			{
	    				audioCacheService.cancelDownload(track.getUri());
	    			}
				}
        		break;
        		
        	case 14:
           		// Play an item from the list
                playTrack(position);
        		break;

       		case 15:
        		// Play an item from the list
    	        playTrack(position);
        		break;
            	
        	case 16:
            	// Pause the selected track if it is the current one
				if ((audioService != null) && (playlist != null) && isServicePlaylistCurrent() && playlist.isCurrentIndex(position))
				{
        	    	audioService.updatePlaylist();
        	    	audioService.setAutoPlay(false);
        	
        	    	// Start the service to pause
        	    	Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
        	    	startService(serviceIntent);
				}
            	break;
            
        	case 17:
				// Stop the selected track if it is the current one
				if ((audioService != null) && (playlist != null) && isServicePlaylistCurrent() && playlist.isCurrentIndex(position))
				{
        	    	audioService.updatePlaylist();
        	    	audioService.setAutoPlay(false);
        	
        	    	// Start the service to stop
        	    	Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        	    	startService(serviceIntent);
				}
               	break;

        	case 18:
        		// Stop the selected track if it is playing and reset it in the cache
        		if ((audioService != null) && (playlist != null))
        		{
        			boolean needsRefresh = false;
        			if (isServicePlaylistCurrent() && playlist.isCurrentIndex(position))
        			{
                		// Stop the currently playing track
                    	audioService.updatePlaylist();
                    	audioService.setAutoPlay(false);
                    	audioService.releasePlayer();
                    	
                    	needsRefresh = true;
        			}
        			
        			if (audioCacheService != null)
        			{
        				audioCacheService.setProgress(playlist.getItemUri(position), 0);
        				needsRefresh = true;
        			}
        			
        			if (needsRefresh)
        			{
        				// Update the list
        				BaseAdapter adapter = (BaseAdapter) getListAdapter();
        				if (adapter != null)
        				{
        					adapter.notifyDataSetChanged();
        				}
        			}
        		}
			break;

        	case 19:
        		// Delete from cache
        		if (playlist != null)
				{
        			AudioItem track = playlist.getItem(position);
	    			if (track != null)
	    			{
	    				// A bound cache service deletes directly; otherwise a DELETE intent with
	    				// the item's URI starts the service to do it.
	    				if (audioCacheService != null)
	    				{
		    				audioCacheService.deleteCachedFile(track.getUri());
	    				}
	    				else
	    				{
	    					// Ask audio cache service to delete the file
		    				Intent deleteIntent = new Intent("com.mivorio.dev245803.app338311.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
		    				deleteIntent.putExtra("com.mivorio.dev245803.app338311.extra.FROM_URI", track.getUri());
		    				startService(deleteIntent);
	    				}
	    			}
				}
        		break;
        		
        	default:
        		handled = super.onContextItemSelected(item);
        		break;
        	}
        }
    	else
    	{
    		handled = super.onContextItemSelected(item);
    	}
    	return handled;
    }

    /**
     * Managed dialogs: each id is built once here and refilled by onPrepareDialog every time it is
     * shown, until removeDialog discards it. Id 0 comes from DialogFactory, 2 shows track details,
     * and 3 is the lookup progress.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id)
        {
        case 0:
        	// Looking for track
        	dialog = DialogFactory.createDialog(this);
            break;
            
            
        case 2:
        	// Track info
        	{
				LayoutInflater factory = LayoutInflater.from(this);
	        	// Kept in a field so that onPrepareDialog and onSaveInstanceState can reach the
	        	// dialog's views, including its scroll position.
	        	trackInfoView = factory.inflate(R.layout.audio_track_info, null);
	
				dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
	                .setView(trackInfoView)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// Closing the dialog either way clears the flag, so it is
										// not reopened after re-creation.
										showingTrackInfo = false;
									}
							})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();
        	}
        	break;
        	
            
        case 3:
        	// Getting track info
        	{
        		ProgressDialog progressDialog = new ProgressDialog(this);
        		progressDialog.setMessage(getString(R.string.getting_track_info));
        		progressDialog.setIndeterminate(true);
        		// Cancelling stops the running lookup and removes the dialog, so the next lookup
        		// builds and prepares a fresh one. Without a running task, cancelling changes
        		// nothing.
        		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (trackInfoTask != null)
						{
						   	trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(3);
						}
					}
				});
        		dialog = progressDialog;
        	}
        	break;
        	
            
        default:
        	dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }
    
    /**
     * For id 2 it fills the dialog from the trackInfo fields. For id 3 it starts the background
     * lookup, so a progress dialog shown again after re-creation restarts the lookup for the
     * restored item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
    	super.onPrepareDialog(id, dialog);
    	if (id == 2)
    	{
    		if (showingTrackInfo && (trackInfoView != null))
    		{
	    		TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
	    		if (titleText != null)
	    		{
	    			// An empty or missing title shows a placeholder instead of a blank line.
	    			if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
	    			{
	    				titleText.setText(trackInfoTitle);
	    			}
	    			else
	    			{
	    				titleText.setText(getString(R.string.track_has_no_title));
	    			}
	    		}
	    		
	    		// Each optional section has a heading, a divider line and a text view, which are
	    		// shown or hidden together according to whether its value is non-empty; the same
	    		// pattern repeats for album, year, stream status and description.
	    		View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
	    		View artistLine = trackInfoView.findViewById(R.id.artist_line);
	    		TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
	    		if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
	    		{
	    			if (artistHeading != null)
	    			{
	    				artistHeading.setVisibility(View.VISIBLE);
	    			}
	    			if (artistLine != null)
	    			{
	    				artistLine.setVisibility(View.VISIBLE);
	    			}
	    			if (artistText != null)
	    			{
	    				artistText.setText(trackInfoArtist);
	    				artistText.setVisibility(View.VISIBLE);
	    			}
	    		}
	    		else
	    		{
	    			if (artistHeading != null)
	    			{
	    				artistHeading.setVisibility(View.GONE);
	    			}
	    			if (artistLine != null)
	    			{
	    				artistLine.setVisibility(View.GONE);
	    			}
	    			if (artistText != null)
	    			{
	    				artistText.setVisibility(View.GONE);
	    			}
	    		}
	    		
	    		View albumHeading = trackInfoView.findViewById(R.id.album_heading);
	    		View albumLine = trackInfoView.findViewById(R.id.album_line);
	    		TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
	    		if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
	    		{
	    			if (albumHeading != null)
	    			{
	    				albumHeading.setVisibility(View.VISIBLE);
	    			}
	    			if (albumLine != null)
	    			{
	    				albumLine.setVisibility(View.VISIBLE);
	    			}
	    			if (albumText != null)
	    			{
	    				albumText.setText(trackInfoAlbum);
	    				albumText.setVisibility(View.VISIBLE);
	    			}
	    		}
	    		else
	    		{
	    			if (albumHeading != null)
	    			{
	    				albumHeading.setVisibility(View.GONE);
	    			}
	    			if (albumLine != null)
	    			{
	    				albumLine.setVisibility(View.GONE);
	    			}
	    			if (albumText != null)
	    			{
	    				albumText.setVisibility(View.GONE);
	    			}
	    		}
	    		
	    		View yearHeading = trackInfoView.findViewById(R.id.year_heading);
	    		View yearLine = trackInfoView.findViewById(R.id.year_line);
	    		TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
	    		if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
	    		{
	    			if (yearHeading != null)
	    			{
	    				yearHeading.setVisibility(View.VISIBLE);
	    			}
	    			if (yearLine != null)
	    			{
	    				yearLine.setVisibility(View.VISIBLE);
	    			}
	    			if (yearText != null)
	    			{
	    				yearText.setText(trackInfoYear);
	    				yearText.setVisibility(View.VISIBLE);
	    			}
	    		}
	    		else
	    		{
	    			if (yearHeading != null)
	    			{
	    				yearHeading.setVisibility(View.GONE);
	    			}
	    			if (yearLine != null)
	    			{
	    				yearLine.setVisibility(View.GONE);
	    			}
	    			if (yearText != null)
	    			{
	    				yearText.setVisibility(View.GONE);
	    			}
	    		}
	    		
	    		View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
	    		View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
	    		TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
	    		if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
	    		{
	    			if (shoutcastHeading != null)
	    			{
	    				shoutcastHeading.setVisibility(View.VISIBLE);
	    			}
	    			if (shoutcastLine != null)
	    			{
	    				shoutcastLine.setVisibility(View.VISIBLE);
	    			}
	    			if (shoutcastText != null)
	    			{
	    				shoutcastText.setText(trackInfoShoutcast);
	    				shoutcastText.setVisibility(View.VISIBLE);
	    			}
	    		}
	    		else
	    		{
	    			if (shoutcastHeading != null)
	    			{
	    				shoutcastHeading.setVisibility(View.GONE);
	    			}
	    			if (shoutcastLine != null)
	    			{
	    				shoutcastLine.setVisibility(View.GONE);
	    			}
	    			if (shoutcastText != null)
	    			{
	    				shoutcastText.setVisibility(View.GONE);
	    			}
	    		}
	    		
	    		View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
	    		View descriptionLine = trackInfoView.findViewById(R.id.description_line);
	    		TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
	    		if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
	    		{
	    			if (descriptionHeading != null)
	    			{
	    				descriptionHeading.setVisibility(View.VISIBLE);
	    			}
	    			if (descriptionLine != null)
	    			{
	    				descriptionLine.setVisibility(View.VISIBLE);
	    			}
	    			if (descriptionText != null)
	    			{
	    				descriptionText.setText(trackInfoDescription);
	    				descriptionText.setVisibility(View.VISIBLE);

	    				// Update scroll position after there is content to display
			        	final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
			        	if (scrollView != null)
			        	{
			        		scrollView.post(new Runnable() {
			        			@Override
			        			public void run() {
			        				scrollView.scrollTo(0, trackInfoScrollY);
			        			}
			        		});
			        	}
	    			}
	    		}
	    		else
	    		{
	    			if (descriptionHeading != null)
	    			{
	    				descriptionHeading.setVisibility(View.GONE);
	    			}
	    			if (descriptionLine != null)
	    			{
	    				descriptionLine.setVisibility(View.GONE);
	    			}
	    			if (descriptionText != null)
	    			{
	    				descriptionText.setVisibility(View.GONE);
	    			}
	    		}
    		}
    	}
    	else if (id == 3)
    	{
    		// Start obtaining the track info in the background
    		if (trackInfoItem != null)
    		{
    			final AudioItem item = trackInfoItem;
    			// Live streams are queried for stream metadata by URI. Other items go to
    			// CacheDownloadTask when they are bundled assets, and to TrackInfoFetchTask
    			// otherwise. Every callback removes dialog 3, fills the fields, sets
    			// showingTrackInfo and shows dialog 2.
    			if (item.getType().isLiveStream())
    			{
    				trackInfoItem = item;
    				TrackInfoLookupTask.Listener callback = new TrackInfoLookupTask.Listener() {

						@Override
						public void onMetadataLoaded(StreamMetadata metadata)
						{
							// Remove the dialog showing that we are waiting for track info
							removeDialog(3);
							trackInfoItem = null;

							// The empty metadata instance is compared by reference, so only that
							// exact object counts as no data.
							if ((metadata != null) && (metadata != StreamMetadata.empty()))
							{
								String eol = System.getProperty("line.separator");
								// A song title becomes part of the dialog title. For example,
								// station "Night FM" playing "Song" gives "Night FM", two line
								// separators, then "Song".
								if (metadata.getSongTitle().length() > 0)
								{
									trackInfoTitle = item.getTitle() + eol + eol + metadata.getSongTitle();
								}
								else
								{
									trackInfoTitle = item.getTitle();
								}
								
								// Any non-zero status counts as online.
								String status = metadata.getStatus() != 0
										? getString(R.string.metadata_status_online)
										: getString(R.string.metadata_status_offline);
							    // Produces five lines: online status, current and unique
							    // listeners, peak, maximum and bitrate, each formatted by its
							    // string resource.
							    trackInfoShoutcast = status + eol
							    	+ getString(R.string.metadata_current_listeners, metadata.getCurrentListeners(), metadata.getUniqueListeners()) + eol
									+ getString(R.string.metadata_peak_listeners, metadata.getPeakListeners()) + eol
									+ getString(R.string.metadata_max_listeners, metadata.getMaxListeners()) + eol
									+ getString(R.string.metadata_bitrate, metadata.getBitrate());		
							}
							else
							{
								trackInfoTitle = item.getTitle();
								trackInfoShoutcast = "";
							}

							// Streams have no artist, album or year, so these rows are hidden in
							// the dialog.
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
    				
					TrackInfoLookupTask task = new TrackInfoLookupTask(callback);
					trackInfoTask = task;
					task.execute(item.getUri());
    			}
    			else
    			{
    				trackInfoItem = item;
    				TrackInfoCallback callback = new TrackInfoCallback() {
    					
    					@Override
    					public void onTrackInfoLoaded(ShoutcastInfo trackInfo)
    					{
    						// Remove the dialog showing that we are waiting for track info
    						removeDialog(3);
    						trackInfoItem = null;
    						
    						trackInfoTitle = item.getTitle();
    						// Without file details, the artist, album and year rows are blanked
    						// and hidden, and the dialog still opens with the title and
    						// description.
    						if (trackInfo != null)
    						{
    							trackInfoArtist = trackInfo.getArtist();
    							trackInfoAlbum = trackInfo.getAlbum();
    							trackInfoYear = trackInfo.getYear();
    						}
    						else
    						{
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
    				
    		    	if (item.isAsset())
    		    	{
    		    		CacheDownloadTask task = new CacheDownloadTask(callback);
		    			trackInfoTask = task;
		    			try
		    			{
							// Prefix the asset name with the playlist folder if there is one
							String uri = item.getUri();
							String folder = playlist.getFolder();
							// Assets live under the playlist folder. For a uri "a.mp3" the path
							// becomes folder + "/a.mp3", while an empty or null folder leaves the
							// uri unchanged.
							String path = ((folder != null) && !"".equals(folder)) ? folder + "/" + uri : uri;
		    				// openFd throws an IOException for a missing asset or one stored
		    				// compressed, which leads to the fallback below.
		    				AssetFileDescriptor descriptor = getAssets().openFd(path);
		    				task.execute(descriptor);
						}
		    			catch (IOException e)
		    			{
							e.printStackTrace();
							
							// Show the track info without the file details
		    				trackInfoTask = null;
		    				trackInfoItem = null;
		    				if (handler != null)
		    				{
		    					// The dialog change is posted to the main handler, so it runs
		    					// after this onPrepareDialog call has returned.
		    					handler.post(new Runnable() {
		        					@Override
		        					public void run() {
		        						// Remove the dialog showing that we are waiting for track info
		        						removeDialog(3);
		        						trackInfoItem = null;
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
    		    	}
    		    	else
    		    	{
    		    		// Read the track info from the URI
    		    		TrackInfoFetchTask task = new TrackInfoFetchTask(callback);
						trackInfoTask = task;
						task.execute(item.getUri());
    		    	}
    			}
    		}
    		else
    		{
    			// Nothing to look up, so close the progress dialog
    			if (handler != null)
    			{
        			// With nothing to look up, the progress dialog is closed and a toast explains
        			// it, also posted so it runs after this call returns.
        			handler.post(new Runnable() {
        				@Override
    					public void run() {
	    					removeDialog(3);
	        				Toast.makeText(Radio56640.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	    				}
	    			});
    			}
    		}
    	}
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Returns false only when a TelephonyManager reports PHONE_TYPE_NONE; when the system returns
     * no manager, telephony is assumed present.
     */
    private boolean hasTelephony()
    {
        boolean hasTelephony;
        
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null)
        {
        	int phoneType = tm.getPhoneType();
        	hasTelephony = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
        }
        else
        {
        	hasTelephony = true;
        }

        return hasTelephony;
    }
    
    /**
     * Checks, in order: external storage mounted, a playlist, a valid index, a non-null item, not
     * a live stream, and telephony unless the type is not a ringtone. It then starts
     * SetRingtoneService with the item, its folder and the type, and the service reports back
     * through the broadcasts SetRingtoneReceiver listens for. Each failed check shows its own
     * toast.
     */
    private void setRingtone(int position, int type)
    {
        // Check external storage
        String ext = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(ext))
        {
	        AudioItem item = null;
	        if (playlist != null)
	        {
	        	if (playlist.isValidIndex(position))
	        	{
	        		item = playlist.getItem(position);
	        	}
	        	if (item != null)
	        	{
        			if (item.getType().isLiveStream())
        			{
    	                // Live streams cannot be used as sounds
    	                Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
        			}
        			else if (hasTelephony() || (type != RingtoneManager.TYPE_RINGTONE))
    	            {
    	            	// Start the background service to set this sound
    	            	Intent setRingtoneIntent = new Intent(Radio56640.this, SetRingtoneService.class);
    	            	setRingtoneIntent.putExtra("com.mivorio.dev245803.app338311.SetRingtoneService.AUDIO_ITEM", item);
    	            	setRingtoneIntent.putExtra("com.mivorio.dev245803.app338311.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
    	            	setRingtoneIntent.putExtra("com.mivorio.dev245803.app338311.SetRingtoneService.RINGTONE_TYPE", type);
    	            	startService(setRingtoneIntent);
    	            }
	            	else
	            	{
	            		// WiFi only device cannot use this as a ringtone
	    	            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
	            	}
	        	}
	        	else
	        	{
	        		// Item was null
	        		Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
	        	}
	        }
	        else
	        {
	        	// Playlist was null
	    		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	        }
        }
        else
        {
            // Device has no external storage
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Accepts only the three RingtoneManager types used by the context menu; any other value
     * throws IllegalArgumentException.
     */
    private String ringtoneTypeName(int type)
    {
        String name;

        switch (type)
        {
        case RingtoneManager.TYPE_RINGTONE:
            name = getString(R.string.ringtone);
            break;
        
        case RingtoneManager.TYPE_NOTIFICATION:
            name = getString(R.string.notification_sound);
            break;
            
        case RingtoneManager.TYPE_ALARM:
            name = getString(R.string.alarm_sound);
            break;
        
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        
        return name;
    }
    
    // Set up the share action
    private Intent buildShareIntent()
	{
		Intent shareIntent = null;
		
		// Share item depends on which playback mode is active
		String text = "";
		if ((audioService != null) && audioService.isActive())
		{
			// Share the now playing text and the current track's link
			String title = audioService.getNowPlayingText();
			if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track)))
			{
				text = getString(R.string.listening_to, title);
			}
			AudioItem currentTrack = audioService.getCurrentItem();
			if ((currentTrack != null) && currentTrack.hasUrl())
			{
				if (text.length() > 0) text += " ";
				text = text + currentTrack.getUri();
			}
		}
		else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
		{
			// There is a current track in the playlist
			text = shareText(playlist.getCurrentItem());
		}
		
		// If there is no current track then share the app name
		if (text.length() == 0)
		{
			text = getString(R.string.listening_to, ActivityHelper.getAppName(this, actionBarTheme));
		}

		// Build sharing action item
		shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
    	shareIntent.putExtra(Intent.EXTRA_TEXT, text);
    	
    	return shareIntent;
    }
    
    /**
     * Builds "Title (artist, album, year)" from whichever parts are non-empty, then appends the
     * link if the item has one. For example, title "Night", artist "A", no album and year "1999"
     * gives "Night (A, 1999)". Without a title it falls back to the URI, or to an empty name, and
     * the result is always wrapped in the "listening to" string.
     */
    private String shareText(AudioItem track)
    {
		String text = "";
		String name = "";
    	if (track != null)
    	{
    		name = track.getTitle();
			if ((name != null) && (name.length() > 0))
			{
				String artist = track.getArtist();
				String album = track.getAlbum();
				String year = track.getYear();
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);

				if (hasArtist || hasAlbum || hasYear)
				{
					name += " (";
					if (hasArtist)
					{
						name += artist;
						if (hasAlbum) name += ", " + album;
						if (hasYear) name += ", " + year;
					}
					else if (hasAlbum)
					{
						name += album;
						if (hasYear) name += ", " + year;
					}
					else if (hasYear)
					{
						name += year;
					}
					name += ")";
				}

				if (track.hasUrl())
				{
					if (name.length() > 0) name += " ";
					name = name + track.getUri();
				}
			}
			else
			{
				String uri = track.getUri();
				if ((uri != null) && (uri.length() > 0))
				{
					name = track.getUri();
				}
				else
				{
					name = "";
				}
			}
		}
		text = getString(R.string.listening_to, name);
		
		return text;
    }

    /**
     * Dispatches on view id. Play, pause and stop go to the service as intents and need it bound.
     * Previous and next go to the service when it holds this list, and otherwise move this
     * playlist's cursor and redraw the rows. The two indicator boxes cycle the shuffle and repeat
     * modes.
     */
    @Override 
	public void onClick(View v)
	{
		if (v != null)
		{
        	int id = v.getId();
        	if (id == R.id.play)
        	{
        		if (audioService != null)
        		{
	    			// Assign the playlist to the service
	            	audioService.setPlaylist(playlist);
	            	audioService.updatePlaylist();
	
	            	// Start the service to start playback
	            	Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
	            	// Playback resumes at the playlist's cursor, or at 0 when there is no
	            	// playlist, and the same player-type value as in onStart is sent.
	            	serviceIntent.putExtra("com.mivorio.dev245803.app338311.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
	            	serviceIntent.putExtra("com.mivorio.dev245803.app338311.extra.PLAYER_TYPE", 3);
	            	startService(serviceIntent);
        		}
    		}
        	else if (id == R.id.pause)
        	{
        		if (audioService != null)
        		{
	                // Start the service to pause
	                Intent audioServiceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
	                startService(audioServiceIntent);
        		}
        	}
        	else if (id == R.id.stop)
        	{
        		if (audioService != null)
        		{
	                // Start the service to stop
	                Intent audioServiceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
	                startService(audioServiceIntent);
        		}
    		}
        	else if (id == R.id.prev)
        	{
        		if (isServicePlaylistCurrent())
        		{
                    Intent audioServiceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(audioServiceIntent);
        		}
        		else if (playlist != null)
        		{
        			// User wants to go to previous track
        			playlist.previous();
        			
                    // Update UI
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null)
                    {
                    	adapter.notifyDataSetChanged();
                    }
        		}
        		else
        		{
        			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        		}
        	}
        	else if (id == R.id.next)
        	{
        		if (isServicePlaylistCurrent())
        		{
                    Intent audioServiceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(audioServiceIntent);
        		}
        		else if (playlist != null)
        		{
        			// User wants to go to next track
        			playlist.next(Playlist.AdvanceMode.MANUAL);
        			
                    // Update UI
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null)
                    {
                    	adapter.notifyDataSetChanged();
                    }
        		}
        		else
        		{
        			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        		}
        	}
        	else if (id == R.id.indicator_shuffle_box)
        	{
        		// Any mode other than SEQUENTIAL counts as on, so a tap from that state turns
        		// shuffle off.
        		if (currentShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL)
                {
        			setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                	setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
        	}
        	else if (id == R.id.indicator_repeat_box)
        	{
        		// Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF. Without a playlist the mode
        		// reads as OFF, so the first tap selects ONE_TRACK.
        		switch ((playlist != null) ? playlist.getRepeatMode() : Playlist.RepeatMode.OFF)
        		{
        		case OFF:
                	setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
        			break;
        		case ONE_TRACK:
                	setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
        			break;
        		case ALL_TRACKS:
                	setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
        			break;
        		default:
        			break;
        		}
        	}
		}
	}
	
	// Show the progress indicator on the refresh button in the appbar
	private void showRefreshProgress()
	{
		// Before the menu exists, the request is stored and onCreateOptionsMenu shows the spinner
		// later.
		if (refreshMenuItem != null)
		{
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			refreshProgressPending = false;
		}
		else
		{
			refreshProgressPending = true;
		}
	}
	
	// Hide the progress indicator on the refresh button in the appbar
	private void hideRefreshProgress()
	{
		// Also clears a stored request, so a spinner asked for before the menu existed will not
		// appear afterwards.
		if (refreshMenuItem != null)
		{
			refreshMenuItem.setActionView(null);
		}
		refreshProgressPending = false;
	}
	
	
	/**
	 * Acts only when the service holds this list. For an active service it sets the time from
	 * getPosition, writing "0:00" for -1, and starts the one-second position updater while
	 * playing; otherwise it shows "0:00". The play or pause button is updated in both cases.
	 */
	private void updatePlaybackUi()
	{
    	if ((audioService != null) && isServicePlaylistCurrent())
    	{
			if (audioService.isActive())
			{
				// The title is written only when no title view is cached, which after playTrack or
				// onStop means a fresh now-playing text is shown.
				if (titleView == null)
				{
					setTitleText(audioService.getNowPlayingText());
				}
		    	int elapsed = audioService.getPosition();
		    	if (elapsed != -1)
		    	{
		    		setTimeText(TimeFormatter.format(elapsed));
		    	}
		    	else
		    	{
		    		setTimeText("0:00");
		    	}
				
				// Only post timing updates while playing
		    	if (audioService.isPlaying())
		    	{
					if (timeView != null)
					{
						timeView.postDelayed(positionUpdater, 1000L);
					}
		    	}
			}
			else
			{
				setTimeText("0:00");
			}
			
        	// Show the correct play/pause button if they exist
			updatePlayPauseButtons(audioService.isPlaying());
    	}
	}
	
	/**
	 * The manager reads the JSON file, applies the age limit in milliseconds and reports
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAge)
	{
		Intent loadIntent = new Intent("com.mivorio.dev245803.app338311.Radio56640.PlaylistManager.action.LOAD", null, this, Radio56640_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev245803.app338311.PlaylistManager.extra.FILENAME", "Radio56640_playlist.json");
		loadIntent.putExtra("com.mivorio.dev245803.app338311.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(loadIntent);
	}
	
	private void savePlaylist()
	{
		Intent saveIntent = new Intent("com.mivorio.dev245803.app338311.Radio56640.PlaylistManager.action.SAVE", null, this, Radio56640_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev245803.app338311.PlaylistManager.extra.FILENAME", "Radio56640_playlist.json");
		// The manager takes the list to save from its static holder, so this assignment must come
		// before startService.
		Radio56640_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Views are looked up lazily and cached; onStop and playTrack null some of them so that they
	 * are looked up again.
	 */
	private TextView titleView;
	private TextView timeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private SeekBar seekBar;
	private String statusText;
	/**
	 * Gate the context menu entries, and are checked again when an entry is chosen. Only sharing
	 * is enabled by default.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareHistory = false;
	
    private void setTimeText(String text)
    {
    	// Looked up on first use; when the layout has no time view the text is silently dropped.
    	if (timeView == null)
    	{
        	timeView = (TextView) findViewById(R.id.time_current);
    	}
    	if (timeView != null)
    	{
    		timeView.setText(text);
    	}
    }
    
    private void setTitleText(String text)
    {
    	// The text is stored even when there is no title view, so onSaveInstanceState still keeps
    	// the last message.
    	this.statusText = text;
    	if (titleView == null)
    	{
        	titleView = (TextView) findViewById(R.id.track_title);
    	}
    	if (titleView != null)
    	{
    		titleView.setText(text);
    	}
    }

	/**
	 * On connect it records the service, refreshes the controls, resumes blinking if the service
	 * is paused on this list, and reconciles the playlists. A non-empty service list replaces this
	 * screen's list when isReplaceableBy allows; an empty or missing one is replaced by this
	 * screen's list. Pending playback starts only after that.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// We've bound to AudioService, cast the IBinder and get the service instance
			AudioServiceBinder binder = (AudioServiceBinder) service;
			audioService = (AudioService) binder.getService();
			audioBound = true;

			updatePlaybackUi();

			// Start blinking if paused - done this way so the state is correct after a configuration change
			if ((audioService != null) && isServicePlaylistCurrent() && (audioService.getState() == AudioService.State.Paused))
			{
				if (blinkTimer != null)
				{
					blinkTimer.start();
				}
			}

			if ((playlist != null) && (audioService != null))
	        {
	        	Playlist serviceList = audioService.getPlaylist();
	        	// A service with no list, or an empty one, always receives this screen's list.
	        	if ((serviceList != null) && (serviceList.size() != 0))
	            {
		        	if (playlist.isReplaceableBy(serviceList))
		            {
		    			// Use the service's playlist for the list
		        		playlist = serviceList;
		        		// Adopting the service's list also points the adapter at it, so the rows
		        		// show the list the service is playing.
		        		audioService.updatePlaylist();
		        		audioService.setAutoPlay(false);
		        		PlaylistListAdapter adapter = (PlaylistListAdapter) getListAdapter();
		        		if (adapter != null)
		        		{
		        			adapter.setPlaylist(serviceList);
		        		}
	                }
	        	}
	            else
	            {
	    			// Assign the service playlist to be the current one
	            	audioService.setPlaylist(playlist);
	            	audioService.updatePlaylist();
	            	audioService.setAutoPlay(false);
	            }
				// Pending playback waits for the connection because playTrack needs the service to
				// assign the list and start it.
				if (pendingPlayback)
				{
					playTrack(0);
					pendingPlayback = false;
				}
	        }
		}

		@Override
		public void onServiceDisconnected(ComponentName name) 
		{
			// Only the bound flag is cleared; the service reference stays set until onDestroy.
			audioBound = false;
		}
	};
	
	/**
	 * On connect, it selects this screen's own cache file so cache entries are kept separately per
	 * screen.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// We've bound to AudioCacheService, cast the IBinder and get the service instance
			AudioServiceBinder binder = (AudioServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.getService();
			cacheBound = true;
			
			// Set the cache file for this screen
			audioCacheService.selectFile("Radio56640_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			cacheListener = null;
		}
	};
	/**
	 * Flips on every tick of blinkTimer, so the time text alternates between visible and
	 * invisible.
	 */
	private boolean timeBlinkOn;
	/**
	 * Started when the service pauses on this list and stopped for the other states and in onStop,
	 * each time with the time view set back to visible.
	 */
	private RepeatingTimer blinkTimer = new RepeatingTimer(new Runnable() {
		
		@Override
		public void run()
		{
			if (timeView != null)
			{
				if (timeBlinkOn)
				{
					timeView.setVisibility(View.VISIBLE);
				}
				else
				{
					timeView.setVisibility(View.INVISIBLE);
				}
				timeBlinkOn = !timeBlinkOn;
			}
		}
	});
	/**
	 * Created with the thread that builds the activity, the main thread, so posted runnables can
	 * touch views and dialogs.
	 */
	private final Handler handler = new Handler();
    // Periodic position updates
    private Runnable positionUpdater = new Runnable(){
        @Override
        public void run()
        {
        	if (audioService != null)
        	{
		        if (seekBar != null)
		    	{
		    		int elapsed = audioService.getPosition();
		        	if (elapsed != -1)
		        	{
		        		seekBar.setProgress(elapsed);
		        		setTimeText(TimeFormatter.format(elapsed));
		        	}
		        	else
		        	{
		        		// A position of -1 is passed as is; ProgressBar.setProgress clamps values
		        		// below its minimum.
		        		seekBar.setProgress(elapsed);
		        		setTimeText("0:00");
		        	}
		    		if (audioService.isPlaying())
		    		{
		        		seekBar.postDelayed(positionUpdater, 1000);
		    		}
		    	}
		    	else
		    	{
		    		int elapsed = audioService.getPosition();
		        	if (elapsed != -1)
		        	{
		        		setTimeText(TimeFormatter.format(elapsed));
		        	}
		        	else
		        	{
		        		setTimeText("0:00");
		        	}
		        	
		    		if (audioService.isPlaying())
		    		{
		        		timeView.postDelayed(positionUpdater, 1000);
		    		}
		    	}
        	}
        }
    };

    /**
     * Display rotation captured in onCreate; -1 when no default display was returned.
     */
    private int rotation = -1;
    
    private void updatePlayPauseButtons(boolean playing)
    {
    	// Update controls
    	boolean displayPause = playing && isServicePlaylistCurrent();
    	
    	if (playButton == null)
    	{
        	playButton = (ImageButton) findViewById(R.id.play);
    	}
    	if (playButton != null)
    	{
        	if (displayPause)
        	{
        		playButton.setVisibility(View.GONE);
        	}
        	else
        	{
        		playButton.setVisibility(View.VISIBLE);
        	}
    	}
    	
    	if (pauseButton == null)
    	{
        	pauseButton = (ImageButton) findViewById(R.id.pause);
    	}
    	if (pauseButton != null)
    	{
        	if (displayPause)
        	{
        		pauseButton.setVisibility(View.VISIBLE);
        	}
        	else
        	{
        		pauseButton.setVisibility(View.GONE);
        	}
    	}
    }
    
    
    /**
     * Ignores null or empty text. The single toast is created with an empty message and has its
     * text replaced each time.
     */
    private void showToast(String message)
    {
        // Update toast widget
        if ((message != null) && (message.length() > 0))
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }
    
	// Update the caching status of the items in the list
	final class CacheStatusTask extends AsyncTask
	{
		Radio56640 activity;
		
		@Override
		protected Object doInBackground(Object[] params)
		{
			// If no playlist, or cache service not available then return without doing anything
			boolean result;
			if ((activity.playlist != null) && (activity.audioCacheService != null))
			{
				// Connectivity decides whether cached files are trusted, and the download
				// permission decides whether queued items start.
				boolean connected = NetworkState.isConnected();
				boolean wifi = NetworkState.isDownloadAllowed();
		
				if (activity.audioService != null)
				{
					boolean servicePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
					// When the service plays another list, an empty item is used, so no row is
					// treated as the service's current item.
					AudioItem serviceItem = servicePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					
					int count = activity.playlist.size();
					result = false;
					for (int i = 0; (i < count) && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String file = item.getUri();
							boolean isServiceItem = item.matches(serviceItem);
							if (activity.audioCacheService.contains(file))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(file);
								// A cached entry keeps its downloaded mark only when the device is
								// connected and the file exists. For example, while offline every
								// cached entry is marked not downloaded.
								if (cacheItem.isCached())
								{
									boolean cached = false;
									if (connected)
									{
										if (activity.audioCacheService != null)
										{
											if ((file != null) && (file.length() > 0))
											{
												String filename = activity.audioCacheService.getFilePath(file);
												File downloaded = new File(filename);
												if (downloaded.exists())
												{
													cached = true;
												}
											}
										}
									}
									
									// Mark the item as not cached unless online and its file exists
									if (!cached)
									{
										activity.audioCacheService.setDownloaded(file, false);
										result = true;
									}
								}
								
								CacheItem.Status cacheItemState = cacheItem.getStatus();
								// Queued items start downloading only when downloading is allowed,
								// and never for live streams or undownloadable items.
								if (wifi && (cacheItemState == CacheItem.Status.QUEUED))
								{
									if (item.isDownloadable() && !item.getType().isLiveStream())
									{
										// Ask audio cache service to start the new download
										activity.audioCacheService.download(item.getUri(), false, false);
									}
								}
								else if ((cacheItemState == CacheItem.Status.PLAYING) || (cacheItemState == CacheItem.Status.STREAMING))
								{
									// Marked as playing in the cache but not the track playing in the service
									if (!servicePlaylist || !isServiceItem)
									{
										activity.audioCacheService.setStatus(file, CacheItem.Status.STOPPED);
										result = true;
									}
								}
							}
	
							// Set the cache state of the item that is currently playing
							if (servicePlaylist && isServiceItem)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.audioCacheService.setStatus(file, CacheItem.Status.STREAMING);
										result = true;
									}
									else
									{
										activity.audioCacheService.setStatus(file, CacheItem.Status.PLAYING);
										result = true;
									}
								}
								else if (activity.audioService.isPaused())
								{
									activity.audioCacheService.setStatus(file, CacheItem.Status.PAUSED);
									result = true;
								}
							}
						}
					}
				}
				else
				{
					// Without audio service can only update stopped items
					int count = activity.playlist.size();
					result = false;
					for (int i = 0; (i < count) && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String file = item.getUri();
							if (activity.audioCacheService.contains(file))
							{
								if (activity.audioCacheService.getItem(file).isCached())
								{
									boolean cached = false;
									if (connected)
									{
										if (activity.audioCacheService != null)
										{
											if ((file != null) && (file.length() > 0))
											{
												String filename = activity.audioCacheService.getFilePath(file);
												File downloaded = new File(filename);
												if (downloaded.exists())
												{
													cached = true;
												}
											}
										}
									}
									
									// Mark the item as not cached unless online and its file exists
									if (!cached)
									{
										activity.audioCacheService.setDownloaded(file, false);
										result = true;
									}
								}
							}
						}
					}
				}
			}
			else
			{
				result = false;
			}
			
			return Boolean.valueOf(result);
		}
	 
		@Override
	    protected void onPostExecute(Object result)
	    {
			// The list is redrawn only when the task was not cancelled and at least one entry
			// changed.
			if (!isCancelled() && ((Boolean) result).booleanValue())
			{
				BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
			    if (adapter != null)
			    {
			    	adapter.notifyDataSetChanged();
			    }
			}
	    }
		   
		@Override
	    protected void onCancelled()
	    {
	    }
	}
	
	/**
	 * Every message is dropped unless the service is playing this screen's list, so broadcasts
	 * about another screen's playback do not change these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Discard messages if this playlist is not the current playlist in the service
			if (isServicePlaylistCurrent())
			{
				if ("com.mivorio.dev245803.app338311.broadcast.STATE_CHANGED".equals(action))
				{
					String stateName = intent.getStringExtra("com.mivorio.dev245803.app338311.extra.STATE");
					// valueOf throws when the state extra is missing or is not a State
					// name.
					AudioService.State state = AudioService.State.valueOf(stateName);
					switch (state)
					{
					// A new track is starting: the title is taken from the service, the pause
					// button is shown, blinking stops, and the position is reset to 0.
					case Preparing:
						if (audioService != null)
						{
							setTitleText(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if ((blinkTimer != null) && (timeView != null))
						{
							blinkTimer.stop();
							timeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;

					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						if ((blinkTimer != null) && (timeView != null))
						{
							blinkTimer.stop();
							timeView.setVisibility(View.VISIBLE);
						}
						break;

					// The play button comes back and the time starts blinking until playback
					// resumes or stops.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTimer != null)
						{
							blinkTimer.start();
						}
						break;
						
					// The position is reset and the title cleared, unless it already shows the
					// no-track text, which is left in place.
					case Stopped:
						// Reset the position display
				        if (seekBar == null)
				        {
				        	seekBar = (SeekBar) findViewById(R.id.seekbar);
				        }
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						updatePlayPauseButtons(false);
						if ((blinkTimer != null) && (timeView != null))
						{
							blinkTimer.stop();
							timeView.setVisibility(View.VISIBLE);
						}
						if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
						{
							setTitleText("");
						}
						break;

					default:
						break;
					}
					
					// Runs after every state change so the rows' playing indicators follow the
					// service.
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
		    	    if (adapter != null)
		    	    {
		    		    adapter.notifyDataSetChanged();
		    	    }
				}
				else if ("com.mivorio.dev245803.app338311.broadcast.POSITION_CHANGED".equals(action))
				{
					if (seekBar != null)
					{
						// A missing position extra reads as 0.
						int elapsed = intent.getIntExtra("com.mivorio.dev245803.app338311.extra.SEEK_POSITION", 0);
						seekBar.setProgress(elapsed);
						setTimeText(TimeFormatter.format(elapsed));
					}
					else
					{
						int elapsed = intent.getIntExtra("com.mivorio.dev245803.app338311.extra.SEEK_POSITION", 0);
						setTimeText(TimeFormatter.format(elapsed));
					}
				}
				else if ("com.mivorio.dev245803.app338311.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					String text = intent.getStringExtra("com.mivorio.dev245803.app338311.extra.NOW_PLAYING_TEXT");
					// An empty now-playing text becomes the no-track placeholder. While stopped,
					// any other new text is replaced by a blank title unless the current title is
					// already the placeholder.
					if ((text == null) || (text.length() == 0))
					{
						text = getString(R.string.no_track);
					}
					else if ((audioService != null) && (audioService.getState() == AudioService.State.Stopped) && (statusText != null) && !statusText.equals(getString(R.string.no_track)))
					{
						// Clear the title while stopped
						text = "";
					}
					setTitleText(text);
				}
				else if ("com.mivorio.dev245803.app338311.broadcast.TRACK_CHANGED".equals(action))
				{
			        
				}
				else if ("com.mivorio.dev245803.app338311.broadcast.ERROR".equals(action))
				{
					// Display an error message.
					String error = intent.getStringExtra("com.mivorio.dev245803.app338311.extra.ERROR_MESSAGE");
					// Service errors are shown in the title line; an error without a message is
					// ignored.
					if (error != null)
					{
						setTitleText(error);
					}
				}
			}
		}
	}
}
