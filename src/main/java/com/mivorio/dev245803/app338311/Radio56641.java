/*
 * Shows the radio playlist as a scrolling list with playback controls, keeps that list in step
 * with a bound audio playback service, and lets a row be played, downloaded, shared, set as a
 * sound or shown in a track-info dialog. onCreate either builds the playlist straight from
 * resource arrays or asks the playlist manager service to load it; the manager's broadcasts then
 * install the loaded or expanded playlist, push it to the audio service and refresh the list
 * adapter. onStart binds the audio service and registers three broadcast receivers, and onStop
 * unbinds and unregisters them, so code that reads audioService checks it for null. Player
 * broadcasts drive the title, time text, seek bar, play/pause buttons and the blinking time shown
 * while paused, but only while the service holds this activity's playlist. Track info is fetched
 * by background tasks started from onPrepareDialog, and its fields survive recreation through the
 * saved instance state.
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
import android.content.res.AssetManager;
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
 * List activity from the Sherlock action bar library that is also the click listener for the
 * playback buttons; onClick tells the buttons apart by view id.
 */
public class Radio56641 extends SherlockListActivity implements View.OnClickListener
{
	// Context menu group ids
	private final static int CONTEXT_USE_AS_RINGTONE = 1;
	private final static int CONTEXT_USE_AS_NOTIFICATION = 2;
	private final static int CONTEXT_USE_AS_ALARM = 3;
	private final static int CONTEXT_SHARE_SONG = 4;
	private final static int CONTEXT_TRACK_INFO = 6;
	/**
	 * Dialog ids for showDialog. TRACK_INFO_PROGRESS_DIALOG starts the info lookup in
	 * onPrepareDialog, and the lookup's listener then opens TRACK_INFO_DIALOG with the results.
	 */
	private final static int STREAM_HELP_DIALOG = 0;
	private final static int TRACK_INFO_DIALOG = 2;
	private final static int TRACK_INFO_PROGRESS_DIALOG = 3;

	/**
	 * onCreate parses this value and uses it as the text colour of the track title in the inflated
	 * controls, not as a background.
	 */
	private final static String BACKGROUND_COLOR = "#bebebe";

	/**
	 * Keys in the activity's private preferences. savePlaybackState writes all four, and
	 * refreshList reads LISTINDEX and LISTTOP to restore the scroll position.
	 */
	private final static String LISTTOP = "listTop";
	private final static String LISTINDEX = "listIndex";
	private final static String PLAYER_STATE = "playerState";
	private final static String CURRENT_TRACK = "currentTrack";
	/**
	 * Bundle keys used by onSaveInstanceState and read back in onCreate or onRestoreInstanceState.
	 */
	private final static String STATUS_TEXT_KEY = "StatusText";
	private final static String LISTSTATE_KEY = "listState";
	private final static String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
	
	/**
	 * File name sent to the playlist manager with every load, save and expand request.
	 */
	private final static String PLAYLIST_DATA_SOURCE_PREFSNAME = "Radio56641_playlist.json";

	/**
	 * Folder set on each PlaylistExpander built here, both in onCreate and in
	 * requestPlaylistExpand.
	 */
	private final static String PLAYLIST_ID = "Radio56641/radio_playlist_338311_245803_56641";

	///////////////////////////////////////////////////////////////////////////
	// Member variables
	//
	
	int themeColor = -1;
	
	// These fields are used for restoring information after
	// the activity restarts (possibly due to a configuration change).
	private boolean configRetained;
	/**
	 * List scroll state captured in onSaveInstanceState or onRestoreInstanceState, applied once in
	 * onResume and then cleared.
	 */
	private Parcelable savedListState;
	
	/**
	 * True when a spinner was requested while no refresh menu item existed; onCreateOptionsMenu
	 * shows the spinner once the item is created.
	 */
	private boolean refreshInProgress;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh action or removes it.
	 */
	private boolean needRefreshAction;
	/**
	 * Null whenever the refresh item has been removed from the menu or the menu has not been built
	 * yet.
	 */
	private MenuItem refreshMenuItem;
	
	/**
	 * The activity's own playlist. It can be replaced by the service's playlist on connect, or by
	 * the manager's playlist when a load or expand broadcast arrives.
	 */
	private Playlist playlist;
	private CacheServiceListener cacheListener;
	private PlayerType streamType = PlayerType.STREAM;
	/**
	 * Kept so that showToast reuses a single Toast, which makes a new status message replace the
	 * one on screen.
	 */
	private Toast statusToast = null;
	
	/**
	 * Set by the connection callbacks and cleared in onStop; onStart and playTrack bind only while
	 * it is false.
	 */
	private boolean serviceBound = false;
	private boolean cacheBound;

	private boolean shareProviderEnabled = false;
	/**
	 * Whether the playlist comes from the playlist manager (load, expand, save) rather than
	 * directly from resource arrays.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the next service connection or refreshList starts track 0. onCreate resets it to
	 * false.
	 */
	private boolean pendingPlaylistSync;

	/**
	 * Visibility that the blink timer applies on its next tick; it flips on each tick.
	 */
	private boolean blinkVisible = false;
	private RepeatingTimer blinkController;
	/**
	 * Used to post dialog updates from the track-info failure paths, so that they run after
	 * onPrepareDialog has returned.
	 */
	private final Handler handler = new Handler();
	
	/**
	 * Self-rescheduling runnable that refreshes the seek bar and time text once a second while the
	 * service plays.
	 */
	private Runnable positionUpdater;
	private ImageView backgroundImage;
	/**
	 * Last text passed to setTrackTitle. It is saved in the bundle and compared against the
	 * no_track string when the player stops.
	 */
	private String statusText;
	private TextView trackTitleView;
	private TextView timeCurrentView;

	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;

	private AudioService audioService;
	private CacheSyncTask cacheSyncTask;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	
	private AudioCacheService audioCacheService;

	/**
	 * Item whose info is being fetched. It is set from the context menu, read when the progress
	 * dialog is prepared, and cleared by the lookup listeners; it is also saved so that a lookup
	 * interrupted by recreation is started again.
	 */
	AudioItem pendingTrackInfoItem;
	TrackInfoTask trackInfoTask;
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Scroll offset of the info dialog. onSaveInstanceState reads it from the live dialog and
	 * onPrepareDialog restores it.
	 */
	int trackInfoScrollY;
	/**
	 * Content view of the info dialog. It is inflated in onCreateDialog and filled in by
	 * onPrepareDialog.
	 */
	private View trackInfoView;

	/**
	 * Flags that gate both the context menu entries and their handlers in onContextItemSelected.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;

	/**
	 * True from the bindService call in onStart or playTrack until onStop, so a second onStart
	 * does not bind twice while a connection is pending.
	 */
	private boolean bindingInProgress = false;
	
	/**
	 * Display rotation recorded at the end of onCreate.
	 */
	private int rotation = -1;
	
	private static boolean firstLaunch = true;

	/**
	 * Static helper that supplies the action bar title in onCreate.
	 */
	private static ActivityHelper.TitleProvider sharedHelper = new ActivityHelper.TitleProvider();

	/**
	 * Added to list positions to get playlist indices in the click and context menu handlers. For
	 * example, row 2 with an offset of 0 gives playlist index 2.
	 */
	private int playlistOffset;


	/**
	 * True only when the service and our playlist both exist and the service's playlist matches
	 * ours. Receivers, button updates and the prev/next controls depend on this check.
	 */
	private final boolean isServicePlaylistCurrent()
	{
		if (
			(audioService != null) &&
			(playlist != null) && 
			(playlist.matches(audioService.getPlaylist()))
		)
			return true;
		
		return false;
	}

	// Handlers for the connection to the audio service
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		// Runs asynchronously after bindService. It stores the service, refreshes the controls,
		// restarts the blink if our playlist is paused, and then reconciles the two playlists.
		@Override
		public final void onServiceConnected(final ComponentName name, final IBinder service)
		{
			audioService = (AudioService)((AudioServiceBinder)service).getService();
			serviceBound = true;
			updateNowPlayingUi();

			// onStop stops the blink, so a reconnect after a restart has to start it again when
			// the service is paused on our playlist.
			if ((audioService != null) && (isServicePlaylistCurrent()) && (audioService.getState() == AudioService.State.Paused))
				startBlinking();

			// Check to see if the service's playlist is different from our playlist
			//   and has tracks in it.
			if ((playlist != null) && (audioService != null))
			{
				final Playlist tempPlaylist = audioService.getPlaylist();
				// A null or empty service playlist receives ours. Auto play is switched off so
				// that nothing starts playing merely because of the handover.
				if ((tempPlaylist == null) || (tempPlaylist.size() == 0))
				{
					// Audio service has no active playlist (or an empty one), so give it our tracks
					audioService.setPlaylist(playlist);
					audioService.updatePlaylist();
					audioService.setAutoPlay(false);
				}
				else if (playlist.isReplaceableBy(tempPlaylist))
				{
					// Take over the service's playlist
					playlist = tempPlaylist;

					// After taking over the service's playlist, the adapter is pointed at it so
					// that the rows show the service's current state.
					audioService.updatePlaylist();
					audioService.setAutoPlay(false);

					//  And refresh our list to reflect the current state
					final PlaylistListAdapter adapter = (PlaylistListAdapter)getListAdapter();
					if (adapter != null)
						adapter.setPlaylist(tempPlaylist);
				}

				// If we had queued a sync operation, execute it now that the service is here.
				if (pendingPlaylistSync)
				{
					// playTrack reads the item through the list adapter, so this sync expects the
					// adapter to have been set already.
					playTrack(0);
					pendingPlaylistSync = false;
				}
			} // if we have a playlist
		}

		@Override
		public final void onServiceDisconnected(final ComponentName name)
		{
			// Only the flag is cleared; the audioService reference stays until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Connection for the audio cache service. On connect it stores the service and selects its
	 * data file; on disconnect it clears the flag and cacheListener.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(final ComponentName name, final IBinder service)
		{
			audioCacheService = (AudioCacheService)((AudioServiceBinder)service).getService();
			cacheBound = true;
			// Selects the cache file name; the download and status calls in this class go to this
			// service instance.
			audioCacheService.selectFile("Radio56641_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(final ComponentName name)
		{
			cacheBound = false;
			cacheListener = null;
		}
	};
	
	// Constructor
	public Radio56641()
	{
		// The blink and position runnables are created here so that they exist before any
		// lifecycle callback can start them.
		super();

		// Each tick applies blinkVisible and then flips it. For example, with blinkVisible false
		// the tick hides the time, and the next tick shows it again. Ticks do nothing until
		// timeCurrentView has been looked up.
		blinkController = new RepeatingTimer(
			new Runnable()
			{
				@Override
				public final void run()
				{
					if (timeCurrentView != null)
					{
						if (blinkVisible)
							timeCurrentView.setVisibility(View.VISIBLE);
						else
							timeCurrentView.setVisibility(View.INVISIBLE);
	
						blinkVisible = !blinkVisible;
					}
				}
			}
		);

		// Reads the service position, where -1 means no position, and reposts itself after 1000 ms
		// only while the service is playing, so the loop ends when playback stops or pauses.
		positionUpdater = new Runnable()
		{
			@Override
			public final void run()
			{
				if (audioService != null)
				{
					if (seekBar != null)
					{
						int position = audioService.getPosition();
						if (position != -1)
						{
							seekBar.setProgress(position);
							setTimeText(TimeFormatter.format(position));
						}
						else
						{
							// With no position available the time text is reset to 0:00.
							seekBar.setProgress(position);
							setTimeText("0:00");
						}

						// Repeat once a second
						if (audioService.isPlaying())
							seekBar.postDelayed(positionUpdater, 1000);
					}
					else  // No seek bar
					{
						// Without a seek bar only the time text is updated, and the repost goes
						// through the time view instead.
						int position = audioService.getPosition();
						if (position != -1)
							setTimeText(TimeFormatter.format(position));
						else
							setTimeText("0:00");

						// Repeat once a second
						if (audioService.isPlaying())
							timeCurrentView.postDelayed(positionUpdater, 1000);
					}
				}
			}
		};
	} // ctor

	/** Called when the activity is first created. */
	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		// Sets up the controls, background and action bar, restores track-info and refresh state
		// from the bundle, and then builds or requests the playlist depending on whether the
		// playlist manager is already busy.
		super.onCreate(savedInstanceState);

		// Set the view
		setContentView(R.layout.audio_list);

		// Inflate music controls
		final ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
		// The controls come from a ViewStub; if inflation yields no view the stub is hidden.
		if (controlsStub != null)
		{
			controlsStub.setLayoutResource(R.layout.radio_controls);

			// With View.NO_ID the inflated controls keep their own layout id.
			controlsStub.setInflatedId(View.NO_ID);  // We don't need to refer to this view
			// inflate replaces the stub in the hierarchy, so later lookups of track_title and the
			// buttons find the inflated views.
			final View controlsLayout = controlsStub.inflate();
			if (controlsLayout == null)
				controlsStub.setVisibility(View.GONE);
			else
			{
				final TextView trackTitle = (TextView)controlsLayout.findViewById(R.id.track_title);
				if (trackTitle != null)
				{
					try
					{
						// ColorParser throws IllegalArgumentException for a bad colour string; the
						// title then keeps its layout colour.
						final int titleColor = ColorParser.parseColor(BACKGROUND_COLOR);
						trackTitle.setTextColor(titleColor);
					}
					catch (final IllegalArgumentException e)
					{
						// invalid color
					}
				}
			}
		}

		// Each button is looked up only if it is not already cached, and its clicks are routed to
		// onClick.
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		if (stopButton == null)
			stopButton = (ImageButton)findViewById(R.id.stop);
		if (stopButton != null)
			stopButton.setOnClickListener(this);

		// -1 means that the colour has not been fetched yet; onStart passes the same value to
		// updateActionBar.
		if (themeColor == -1)
			themeColor = ActivityHelper.getActionBarColor(this);

		// Set up the action bar
		final ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
		{
			ActivityHelper.setupActionBar(actionBar, false, sharedHelper.getTitle(this, "list"));
			ActivityHelper.applyActionBarColor(this, actionBar, themeColor);
		}

		final ListView listView = getListView();
		// Long presses on rows open the menu built in onCreateContextMenu.
		registerForContextMenu(listView);

		// Set the background image and frosting
		backgroundImage = (ImageView)findViewById(R.id.background_image);
		if (backgroundImage != null)
			ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.radio56641_background_image);
			
		final View backgroundFrosting = findViewById(R.id.background_frosting);
		if (backgroundFrosting != null)
		{
			// Semi-transparent dark frosting
			final int filterColor = 0x7F333333;
			// 0x7F333333 is an ARGB value with alpha 0x7F, which is roughly half opacity over the
			// image.
			backgroundFrosting.setBackgroundColor(filterColor);
		}

		// True when a track-info lookup was in progress at save time; it forces an immediate
		// reload below.
		boolean restoredTrackInfo = false;
		if (savedInstanceState != null)
		{
			// get back track info dialog after orientation change etc.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			restoredTrackInfo = pendingTrackInfoItem != null;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// Restores the title shown before recreation. setTrackTitle stores it again in
			// statusText.
			statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
			if (statusText != null)
				setTrackTitle(statusText);
			// Restored into refreshInProgress, so onCreateOptionsMenu shows the spinner once the
			// menu exists.
			refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
		}

		// A sync is never carried over from a previous instance.
		pendingPlaylistSync = false;

		// The manager is idle, so this instance decides whether the playlist comes from resource
		// arrays or from the manager.
		if (!Radio56641_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio56641_track_types, R.array.Radio56641_track_files);

			// A non-expandable playlist is built synchronously from the four resource arrays and
			// shown at once, with no manager broadcast involved.
			if (playlistExpandable)
			{
				needRefreshAction = true;

				// Load the playlist; the playlist manager will expand as needed.
				final long ageMillis = ((showingTrackInfo == true) || (restoredTrackInfo == true)) ? 0 : 24L * 60L * 60L * 1000L;

				// The maximum age is 0 while a track-info dialog is showing or pending, which
				// forces a fresh load; otherwise it is 24 * 60 * 60 * 1000 = 86,400,000 ms, one
				// day. The result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
				requestPlaylistLoad(ageMillis);
			}
			else
			{
				// Create the playlist directly from the built-in arrays.
				playlist = new Playlist.PlaylistExpander(this)
					.setFolder(PLAYLIST_ID)
					.setResources(
						this,
						R.array.Radio56641_track_files,
						R.array.Radio56641_track_titles,
						R.array.Radio56641_track_descriptions,
						R.array.Radio56641_track_types
					)
					.setAdvanceMode(Playlist.AdvanceMode.AUTOMATIC)
					.setPlaylistMode(getPlaylistMode())
					.setRepeatMode(Playlist.RepeatMode.OFF)
					.setOwner(getClass().getName())
					.build();

				// Refresh the list with the playlist
				refreshList(listView);
			}
		}
		else
		{
			// The manager is already loading or expanding. On a fresh start the expandable flags
			// are recomputed, after recreation the bundle's values stand, and the spinner is shown
			// if an expand is running; the pending broadcast delivers the playlist.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio56641_track_types, R.array.Radio56641_track_files);
				needRefreshAction = playlistExpandable;
			}

			// Is playlist manager expanding the playlist?
			if (Radio56641_PlaylistManager.isExpanding(this))
			{
				// Show the progress spinner
				showRefreshProgress();
			}
		}

		// Have volume keys control music
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Lifecycle notifications go to LifecycleTracker in each callback of this class, from
		// onCreate through onDestroy.
		LifecycleTracker.onCreate(this);
		StartupHelper.init(this);

		// The default display's rotation is stored in the rotation field.
		final Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			rotation = display.getRotation();
	} // onCreate

	/**
	 * Binds the audio service, registers the three receivers, and then refreshes the controls from
	 * whatever service state is already known.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		LifecycleTracker.onStart(this);

		ActivityHelper.updateActionBar(getSupportActionBar(), themeColor);

		//
		// Ensure player service is running
		//
		streamType = PodcastPreferences.getPlayerType(this);
		// Binding is asynchronous; the result arrives in playerConnection.onServiceConnected.
		if ((serviceBound == false) && (bindingInProgress == false))
		{
			bindingInProgress = true;
			final Intent startIntent = new Intent("com.mivorio.dev245803.app338311.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.mivorio.dev245803.app338311.extra.PLAYER_TYPE", 3);
			// BIND_AUTO_CREATE creates the service if it is not running, so binding alone starts
			// the player service.
			bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Register for player errors and track changes
		if (audioServiceReceiver == null)
		{
			// Each receiver is registered only when its field is null, and onStop unregisters it
			// and nulls the field, so every start pairs with one stop.
			final IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app338311.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev245803.app338311.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev245803.app338311.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev245803.app338311.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev245803.app338311.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				registerReceiver(audioServiceReceiver, filter);
		}

		// Register for ringtone changes
		if (setRingtoneReceiver == null)
		{
			final IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app338311.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev245803.app338311.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				registerReceiver(setRingtoneReceiver, filter);
		}

		// Listen on the playlist manager's channel
		if (playlistManagerReceiver == null)
		{
			// Actions from the playlist manager; PlaylistManagerReceiver turns LOADED and EXPANDED
			// into a new playlist, and NOT_LOADED into an expand request.
			final IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app338311.Radio56641.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev245803.app338311.Radio56641.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev245803.app338311.Radio56641.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev245803.app338311.Radio56641.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev245803.app338311.Radio56641.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				registerReceiver(playlistManagerReceiver, filter);
		}

		// Does nothing until the service is connected and holds our playlist.
		updateNowPlayingUi();
	}

	@Override
	protected void onRestart()
	{
		// For an expandable playlist, re-reads the manager's last status: EXPANDED starts a fresh
		// expand, SAVED reloads with a one-day maximum age, and any other status leaves the
		// playlist as it is.
		super.onRestart();
		
		if (playlistExpandable == true)
		{
			LifecycleTracker.onRestart();
			
			PlaylistStatus result = Radio56641_PlaylistManager.readStatus(this);
			if (result == PlaylistStatus.EXPANDED)
			{
				requestPlaylistExpand();
			}
			else if (result == PlaylistStatus.SAVED)
			{
				requestPlaylistLoad(24L * 60L * 60L * 1000L);
			}
		}
	}  // onRestart

	@Override
	protected void onResume()
	{
		super.onResume();

		// Restore the saved position of the list
		if (savedListState != null)
		{
			// The state is applied once and then dropped, so a later resume does not jump back to
			// an old scroll position.
			getListView().onRestoreInstanceState(savedListState);
			savedListState = null;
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
		// savePlaybackState stores the scroll position that refreshList restores on a later load.
		LifecycleTracker.onPause(this);
		super.onPause();

		savePlaybackState();
		
		// Cleared here; onRetainNonConfigurationInstance sets it when the activity is recreated
		// for a configuration change.
		configRetained = false;
	}

	@Override
	protected void onUserLeaveHint()
	{		
	} // onUserLeaveHint

	@Override
	protected void onStop()
	{		
		// Saves the playlist if needed, cancels the cache task, unbinds the service, stops the
		// blink and unregisters the receivers; onStart redoes the binding and the registrations.
		super.onStop();

		// Save the playlist unless the playlist manager is already saving it
		if (
			(playlistExpandable == true) &&
			(Radio56641_PlaylistManager.isSavingOrExpanding(this) == false)
		)
		{
			// The manager already saves after expanding, so a save is requested only when it is
			// neither saving nor expanding.
			requestPlaylistSave();
		}
		
		if (cacheSyncTask != null)
		{
			// Cancellation is checked once per track by the task's loop, and onPostExecute skips
			// the redraw when the task was cancelled.
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound || bindingInProgress)
		{
			unbindService(playerConnection);
			serviceBound = false;
			// Reset together with serviceBound so the next onStart binds again, and the new
			// connection restarts the blinking if the service is paused.
			bindingInProgress = false;
		}
		// stopBlinking leaves the time view visible, so the display does not stay hidden after a
		// stop.
		stopBlinking();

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

		// Cached views are dropped so that setTrackTitle and the Stopped handler look them up
		// again after a restart.
		trackTitleView = null;
		seekBar = null;

		// Also clears refreshInProgress, so a spinner request does not outlive the stop.
		hideRefreshProgress();
		
		LifecycleTracker.onStop(this);
	} // onStop

	@Override
	protected void onDestroy()
	{
		LifecycleTracker.onDestroy(this);
		
		super.onDestroy();

		if (trackInfoTask != null)
		{
			// Cancelling the AsyncTask stops its result from reaching the listener, so no dialog
			// is shown for this finished activity.
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		
		audioService = null;

		if (backgroundImage != null)
		{
			// Both the image and the background drawables are cleared before the view reference is
			// dropped.
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	} // onDestroy()

	@Override
	public Object onRetainNonConfigurationInstance()
	{
		// Flag read back as false after onPause; the retained object itself comes from the
		// superclass.
		configRetained = true;

		return super.onRetainNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// Saves the list position, the track-info dialog content and scroll, and the refresh and
		// title state that onCreate reads back.
		super.onSaveInstanceState(outState);
		
		// The state is also kept in savedListState, so an onResume of this same instance restores
		// it as well.
		savedListState = getListView().onSaveInstanceState();
		outState.putParcelable(LISTSTATE_KEY, savedListState);
		
		if (pendingTrackInfoItem != null)
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is showing; otherwise the
		// last stored value is saved.
		if ((showingTrackInfo == true) && (trackInfoView != null))
		{
			final View trackInfoScrollView = trackInfoView.findViewById(R.id.scrollview);
			if (trackInfoScrollView != null)
			{
				trackInfoScrollY = trackInfoScrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		// Saved under the key "StartProgressWhenActionReady" and restored into refreshInProgress.
		outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);
		outState.putString(STATUS_TEXT_KEY, statusText);
	}

	// This callback occurs after onStart
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		// Called after onStart, so onResume applies this state.
		savedListState = savedInstanceState.getParcelable(LISTSTATE_KEY);
	}
	
	/**
	 * Builds an empty playlist carrying the folder and modes, hands it to the manager through
	 * setCurrentPlaylist, and starts an EXPAND request with the resource array ids. The result
	 * comes back as a PLAYLIST_EXPANDED or ERROR broadcast.
	 */
	private void requestPlaylistExpand()
	{
		final Intent expandIntent = new Intent(
			"com.mivorio.dev245803.app338311.Radio56641.PlaylistManager.action.EXPAND",
			null,
			getApplicationContext(), 
			Radio56641_PlaylistManager.class 
		);

		final Playlist expandingPlaylist = new Playlist.PlaylistExpander(this)
			.setFolder(PLAYLIST_ID)
			.setAdvanceMode(Playlist.AdvanceMode.AUTOMATIC)
			.setPlaylistMode(getPlaylistMode())
			.setRepeatMode(Playlist.RepeatMode.OFF)
			.setOwner(getClass().getName())
			.build();

		// If the expander returns null, the user gets a toast and the list is redrawn from the
		// current playlist.
		if (expandingPlaylist != null)
		{
			// Hand the playlist to the playlist manager for expanding
			Radio56641_PlaylistManager.setCurrentPlaylist(expandingPlaylist);

			expandIntent.putExtra("com.mivorio.dev245803.app338311.PlaylistManager.extra.FILES_RES_ID", R.array.Radio56641_track_files);
			expandIntent.putExtra("com.mivorio.dev245803.app338311.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio56641_track_titles);
			expandIntent.putExtra("com.mivorio.dev245803.app338311.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio56641_track_descriptions);
			expandIntent.putExtra("com.mivorio.dev245803.app338311.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio56641_track_types);
			expandIntent.putExtra("com.mivorio.dev245803.app338311.PlaylistManager.extra.FILENAME", PLAYLIST_DATA_SOURCE_PREFSNAME);
			// Tells the manager to save after expanding, which is why the PLAYLIST_EXPANDED
			// handler does not request a save itself.
			expandIntent.putExtra("com.mivorio.dev245803.app338311.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

			startService(expandIntent);

			// The spinner is hidden by the PLAYLIST_EXPANDED handler, by an ERROR_EXPANDING
			// status, or by onStop.
			showRefreshProgress();
		}
		else
		{
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();

			refreshList(getListView());
		}
	}  // requestPlaylistExpand

	/**
	 * Creates the adapter the first time and afterwards swaps in the current playlist, restores
	 * the saved scroll position, and then performs any pending sync with the service.
	 */
	private void refreshList(final ListView listView)
	{
		if (listView != null)
		{
			if (getListAdapter() == null)
			{
				final PlaylistListAdapter listAdapter = new PlaylistListAdapter(
					this, 
					playlist,
					R.layout.audio_list_row_radio56641
				);

				setListAdapter(listAdapter);
			}
			else // update adapter with fresh array
			{
				final PlaylistListAdapter listAdapter = (PlaylistListAdapter)getListAdapter();
				if (listAdapter != null)
					listAdapter.setPlaylist(playlist);
			}

			// Restore list position
			final SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null)
			{
				final int listIndex = settings.getInt(LISTINDEX, 0);
				final int listTop = settings.getInt(LISTTOP, 0);
				// For example, a saved index of 12 and top of -30 place row 12 thirty pixels above
				// the list's top edge, as it was when savePlaybackState ran.
				getListView().setSelectionFromTop(listIndex, listTop);
			}
			
			if (
				(pendingPlaylistSync == true) &&
				(playlist != null) && 
				(audioService != null)
			)
			{
				final Playlist theAudioPlaylist = audioService.getPlaylist();

				boolean listsMatch = playlist.matches(theAudioPlaylist);

				// Playback starts from track 0 only when the service is stopped, or when it is
				// paused on a different playlist; a service that is playing our playlist is left
				// alone.
				if ((audioService.isStopped()) || ((audioService.isPaused()) && (!listsMatch)))
				{
					playTrack(0);
				}

				pendingPlaylistSync = false;
			}
		} // if listView
	} // refreshList()

	/**
	 * Sets the playlist's current index, fetches the row item through the list adapter (so the
	 * adapter must exist), pushes the playlist to the service, and sends a play intent carrying
	 * the index.
	 */
	private void playTrack(final int position)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(position);
		}

		// The item is read from the adapter only to confirm that the index maps to a track; the
		// service receives the index itself.
		final AudioItem audioTrack = (AudioItem)getListAdapter().getItem(position);

		if ((audioTrack != null) && (audioService != null))
		{
			audioService.setPlaylist(playlist);
			audioService.updatePlaylist();
			audioService.setAutoPlay(false);

			final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.mivorio.dev245803.app338311.extra.TRACK_INDEX", position);
			startService(playIntent);

			// Clearing the cached title view makes updateNowPlayingUi write the service's
			// now-playing text again.
			trackTitleView = null;

			// If the service is not bound yet, binding with the play intent delivers the
			// connection later; otherwise the controls are refreshed right away.
			if (serviceBound == false)
			{
				bindingInProgress = true;
				bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else
				updateNowPlayingUi();
		}
	} // playTrack()
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		// Negative indices are ignored; for example, with an offset of 0 a tap on row 3 plays
		// playlist index 3.
		final int trackIndex = position + playlistOffset;
		
		if (trackIndex >= 0)
			playTrack(trackIndex);
	
		super.onListItemClick(l, v, position, id);
	} // onListItemClick

	/**
	 * Applies the mode to the service and to our playlist, stores its name under REPEAT_MODE in
	 * shared preferences, and toasts only a non-empty message.
	 */
	private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String statusMessage)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}
		
		if (playlist != null)
			playlist.setRepeatMode(repeatMode);
		
		final SharedPreferences settings = getSharedPreferences("com.mivorio.dev245803.app338311.AudioActivity", MODE_PRIVATE);
		if (settings != null)
		{
			final SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		
		if ((statusMessage != null) && (statusMessage.length() > 0))
			showToast(statusMessage);
	}
	
	/**
	 * Changes our playlist and the service's playlist object separately, because they can be
	 * different objects, then stores the mode under PLAYLIST_MODE.
	 */
	private void setShuffleMode(final Playlist.PlaylistMode playMode, final String statusMessage)
	{
		if (playlist != null)
			playlist.setPlaylistMode(playMode);
		
		Playlist theAudioPlaylist = null;
		if (audioService != null)
			theAudioPlaylist = audioService.getPlaylist();
		if (theAudioPlaylist != null)
			theAudioPlaylist.setPlaylistMode(playMode);

		final SharedPreferences settings = getSharedPreferences("com.mivorio.dev245803.app338311.AudioActivity", MODE_PRIVATE);
		if (settings != null)
		{
			final SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", playMode.name());
				editor.commit();
			}
		}

		if ((statusMessage != null) && (statusMessage.length() > 0))
			showToast(statusMessage);
	}

	/**
	 * Takes the mode from our playlist first, then from the service, and falls back to SEQUENTIAL
	 * when neither exists.
	 */
	private Playlist.PlaylistMode getPlaylistMode()
	{
		Playlist.PlaylistMode result = null;
		
		if (result == null)
		{
			if (playlist != null)
				result = playlist.getPlaylistMode();
			else if (audioService != null)
				result = audioService.getPlaylistMode();
			else
				result = Playlist.PlaylistMode.SEQUENTIAL;
		}
		
		return result;
	}
	
	/**
	 * Stores the first visible row and its pixel offset together with the playlist's state and
	 * index. For example, if row 5 is the first visible row and is scrolled 20 px up, top is -20,
	 * and setSelectionFromTop(5, -20) restores it.
	 */
	private void savePlaybackState()
	{
		// Save current list position
		final int index = getListView().getFirstVisiblePosition();

		final View firstView = getListView().getChildAt(0);
		final int top = (firstView == null) ? 0 : firstView.getTop();

		final SharedPreferences settings = getPreferences(MODE_PRIVATE);
		if (settings != null)
		{
			final SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putInt(LISTINDEX, index);
				editor.putInt(LISTTOP, top);

				if (playlist != null)
				{
					// Only the state name and index are stored; an absent playlist leaves the
					// previous values in place.
					editor.putString(PLAYER_STATE, playlist.getState().name());
					editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
				}

				editor.commit();
			}
		}
	}

	/**
	 * Adds the list menu, then the default menu, and keeps or removes the share and refresh items
	 * according to shareProviderEnabled and needRefreshAction.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu)
	{
		final MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// With the provider disabled the share item is removed from the menu entirely.
		if (shareProviderEnabled)
		{
			final MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null)
			{
				final ShareActionProvider shareActionProvider = (ShareActionProvider)shareMenuItem.getActionProvider();
				if (shareActionProvider != null)
				{
					shareActionProvider.setHistoryFileName("share_history.xml");
					shareActionProvider.setIntent(createShareIntent());
				}
			}
		}
		else
		{
            menu.removeItem(R.id.share);
		}

		inflater.inflate(R.menu.default_options_menu, menu);

		// Only show the refresh action when it is needed
		if (needRefreshAction)
		{
			// Keeping this item lets showRefreshProgress and hideRefreshProgress swap its action
			// view; a spinner requested earlier is applied now.
			refreshMenuItem = menu.findItem(R.id.refresh);

			// active progress spinner if requested
			if (refreshInProgress)
				showRefreshProgress();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
        }

		return super.onCreateOptionsMenu(menu);
	} // onCreateOptionsMenu

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	} // onPrepareOptionsMenu

	/**
	 * Handles playback, refresh, share and mode items here. Items that clear wasHandled are passed
	 * on to ActivityHelper and then to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		boolean wasHandled = true;
		switch (item.getItemId())
		{
			case R.id.stop:
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				break;

			case R.id.refresh:
				savePlaybackState();
				// Saving first records the scroll position that refreshList restores once the
				// expanded playlist arrives.
				requestPlaylistExpand();
				break;

			case R.id.share:
				startActivity(createShareIntent());
				break;
				
			case R.id.shuffle_mode_on:
				// Shuffle items apply the mode here but still report unhandled, so the helper also
				// sees them.
				setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
				wasHandled = false;
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
				wasHandled = false;
				break;

			case R.id.repeat_mode_off:
				// Without a playlist the repeat items are passed on unhandled.
				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				else
					wasHandled = false;
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				else
					wasHandled = false;
				break;

			case R.id.repeat_mode_all:
				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				else
					wasHandled = false;
				break;

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;

			default:
				wasHandled = false;
				break;
		}

		// Let the shared helper and then the superclass handle anything else
		if (wasHandled == false)
			wasHandled = ActivityHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);
                
		return wasHandled;
	} // onOptionsItemSelected

	/**
	 * Builds the long-press menu for a row: a title header, a track-info entry and the sound or
	 * share entries allowed by the flags.
	 */
	@Override
	public void onCreateContextMenu(
		ContextMenu menu,
		View v,
		ContextMenu.ContextMenuInfo menuInfo
	)
	{
		super.onCreateContextMenu(menu, v, menuInfo);

		final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
		// The row position is shifted by playlistOffset to find the playlist item.
		final int index = info.position + playlistOffset;

		if (
			(playlist != null) && 
			(playlist.isValidIndex(index) == true)
		)
		{
			final AudioItem item = playlist.getItem(index);
			if (item != null)
			{
				// Show the item title at the top of the context menu
				menu.setHeaderTitle(item.getTitle());
				
				// Each entry's item id is the row position, and onContextItemSelected adds
				// playlistOffset back to it; the group id selects the action.
				menu.add(CONTEXT_TRACK_INFO, info.position, 0, R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			
			// don't show set-ringtone on a device without telephony
			if ((ringtoneAllowed == true) && (hasTelephony()))
			{
				// A ringtone entry is offered only on a device that reports a phone type.
				menu.add(CONTEXT_USE_AS_RINGTONE, info.position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed == true)
			{
				menu.add(CONTEXT_USE_AS_NOTIFICATION, info.position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed == true)
			{
				menu.add(CONTEXT_USE_AS_ALARM, info.position, 0, R.string.audio_context_menu_alarm_sound);
			} // if alarm sound
			if (shareAllowed == true)
			{
				menu.add(CONTEXT_SHARE_SONG, info.position, 0, R.string.audio_context_menu_share);
			}
		}
	} // onCreateContextMenu

	/**
	 * Dispatches on the group id, using item id + playlistOffset as the playlist index; an item id
	 * of -1 and unknown groups go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(final android.view.MenuItem item)
	{
		int itemId = item.getItemId();
		boolean wasHandled = true;
		if (itemId != -1)
		{
			int position = itemId + playlistOffset;

			switch(item.getGroupId())
			{
				case CONTEXT_USE_AS_ALARM:
				{
					if (alarmAllowed == true)
						setAsSound(position, RingtoneManager.TYPE_ALARM);
					break;
				}
					
				case CONTEXT_USE_AS_RINGTONE:
				{
					if (ringtoneAllowed == true)
						setAsSound(position, RingtoneManager.TYPE_RINGTONE);
					break;
				}
					
				case CONTEXT_USE_AS_NOTIFICATION:
				{
					if (notificationAllowed == true)
						setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				} // CONTEXT_USE_AS_NOTIFICATION
					
				case CONTEXT_SHARE_SONG:
				{
					if (shareAllowed == true)			
					{
						Intent shareIntent = null;
						
						if (playlist != null)
						{
							final AudioItem audioTrack = playlist.getItem(position);
							if (audioTrack != null)
							{
								String nowPlayingText = buildNowPlayingText(audioTrack);
								// Uses the app-name message if the built text comes out empty.
								if (nowPlayingText.length() == 0)
									nowPlayingText = getString(R.string.listening_to, ActivityHelper.getAppName(this, themeColor));

								shareIntent = new Intent(android.content.Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
							}
							else
								Toast.makeText(
									this, 
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG
								).show();
						}
						else
							Toast.makeText(
								this, 
								R.string.error_no_playlist,
								Toast.LENGTH_LONG
							).show();

						if (shareIntent != null)
						{							
							startActivity(shareIntent);
						}
					} // if sharing allowed
					
					break;
				} // CONTEXT_SHARE_SONG
					
				case CONTEXT_TRACK_INFO:
				{
					if (playlist != null)
					{
						final AudioItem audioTrack = playlist.getItem(position);
						if (audioTrack != null)
						{
							// The item is stored before showDialog, because onPrepareDialog reads
							// it to start the lookup.
							pendingTrackInfoItem = audioTrack;
							showDialog(TRACK_INFO_PROGRESS_DIALOG);
						}
					}
					
					break;
				}

				// Groups 14 and 15 both play the selected track.
				case 15:
				{
					playTrack(position);
					break;
				}

				case 14:
				{
					playTrack(position);
					break;
				}
					
				case 16:
				{
					// Group 16 pauses the service only when it holds our playlist and the selected
					// track is the current one.
					if (
						(audioService != null) &&
						(playlist != null) && 
						(
							(playlist.matches(audioService.getPlaylist())) &&
							(playlist.isCurrentIndex(position))
						)
					)
					{					
						audioService.updatePlaylist();
						audioService.setAutoPlay(false);

						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}

					break;
				} // pause
					
				// Group 17 stops the service, guarded the same way as pause.
				case 17:
				{
					if (
						(audioService != null) &&
						(playlist != null) && 
						(
							(playlist.matches(audioService.getPlaylist())) &&
							(playlist.isCurrentIndex(position))
						)
					)
					{
						audioService.updatePlaylist();
						audioService.setAutoPlay(false);

						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}

					break;
				} // stop

				// Group 18 resets the track's stored cache progress to 0. If the track is the
				// current one on our playlist, the player is released first; the rows are redrawn
				// only if something changed.
				case 18:
				{
					if ((audioService != null) && (playlist != null))
					{
						boolean updateList = false;

						if (
							(playlist.matches(audioService.getPlaylist())) &&
							(playlist.isCurrentIndex(position))
						)
						{
							audioService.updatePlaylist();
							audioService.setAutoPlay(false);
							audioService.releasePlayer();
							
							if (audioCacheService != null)
							{
								audioCacheService.setProgress(playlist.getItemUri(position), 0);
							}
							updateList = true;
						}
						else if (audioCacheService != null)
						{
							audioCacheService.setProgress(playlist.getItemUri(position), 0);
							updateList = true;
						}

						if (updateList == true)
						{
							final BaseAdapter adapter = (BaseAdapter)getListAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
					}

					break;
				}
					
				// Group 19 deletes the downloaded file, directly when the cache service is bound
				// and through a DELETE intent otherwise.
				case 19:
				{
					if (playlist != null)
					{
						final AudioItem audioTrack = playlist.getItem(position);
						if (audioTrack != null)
						{
						    if (audioCacheService != null)
                                audioCacheService.deleteCachedFile(audioTrack.getUri());
                            else
                            {
	                            final Intent deleteIntent = new Intent(
	                                "com.mivorio.dev245803.app338311.AudioCache.action.DELETE",
	                                null,
	                                getApplicationContext(),
	                                AudioCacheService.class
	                            );
	
	                            deleteIntent.putExtra("com.mivorio.dev245803.app338311.extra.FROM_URI", audioTrack.getUri());
	                            startService(deleteIntent);
	                        }
						}
					} // if playlist
					break;
				} // delete downloaded track

				// Group 11 downloads the track and then plays it; live streams and tracks that are
				// not downloadable are skipped.
				case 11:
				{
					if (playlist != null)
					{
						final AudioItem audioTrack = playlist.getItem(position);
						if (
							(audioTrack != null) &&
							(
								(audioTrack.isDownloadable()) &&
								(audioTrack.getType().isLiveStream() == false)
							)
						)
						{
							if (audioCacheService != null)
								audioCacheService.download(audioTrack.getUri(), false, true);
							else
							{
								final Intent downloadIntent = new Intent(
									"com.mivorio.dev245803.app338311.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class
								);
		
								downloadIntent.putExtra("com.mivorio.dev245803.app338311.extra.FROM_URI", audioTrack.getUri());
								downloadIntent.putExtra("com.mivorio.dev245803.app338311.extra.AUTOPLAY", true);
								startService(downloadIntent);
							}
						} // if cacheable
					} // if playlist
					break;
				} // download and play track
					
				// Group 12 downloads without playing, under the same checks as group 11.
				case 12:
				{
					if (playlist != null)
					{
						final AudioItem audioTrack = playlist.getItem(position);
						if (
							(audioTrack != null) &&
							(
								(audioTrack.isDownloadable()) &&
								(audioTrack.getType().isLiveStream() == false)
							)
						)
						{
							if (audioCacheService != null)
								audioCacheService.download(audioTrack.getUri(), false, false);
							else
							{
								final Intent downloadIntent = new Intent(
									"com.mivorio.dev245803.app338311.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class
								);
		
								downloadIntent.putExtra("com.mivorio.dev245803.app338311.extra.FROM_URI", audioTrack.getUri());
								downloadIntent.putExtra("com.mivorio.dev245803.app338311.extra.AUTOPLAY", false);
								startService(downloadIntent);
							}
						} // if cacheable
					} // if playlist
					break;
				} // download track

				// Group 13 cancels a download, which is possible only through a bound cache
				// service.
				case 13:
				{
					if ((playlist != null) && (audioCacheService != null))
					{
						final AudioItem audioTrack = playlist.getItem(position);
						if (audioTrack != null)
							audioCacheService.cancelDownload(audioTrack.getUri());
					}
					break;
				}
					
				default:
					wasHandled = super.onContextItemSelected(item);
					break;
			} // switch
		}
		else
			wasHandled = super.onContextItemSelected(item);

		return wasHandled;
	} // onContextItemSelected

	/**
	 * Creates the progress, help and track-info dialogs. showDialog keeps the instance until
	 * removeDialog, so onPrepareDialog fills in the content on each show.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected Dialog onCreateDialog(final int id)
	{
		Dialog result = null;

		switch (id)
		{
			case TRACK_INFO_PROGRESS_DIALOG:
				{
					final ProgressDialog dialog = new ProgressDialog(this);
					
					dialog.setMessage(getString(R.string.getting_track_info));
					dialog.setIndeterminate(true);
					// Cancelling the progress dialog stops the lookup and removes the dialog, so
					// the next request creates a fresh one.
					dialog.setOnCancelListener(
						new DialogInterface.OnCancelListener()
						{
							public void onCancel(DialogInterface dialog)
							{
								if (trackInfoTask != null)
								{
									trackInfoTask.cancel(true);
									trackInfoTask = null;
									pendingTrackInfoItem = null;
									removeDialog(TRACK_INFO_PROGRESS_DIALOG);
								}
							}
						}
					);

					result = dialog;
				}
				break;

			case STREAM_HELP_DIALOG:
				result = DialogFactory.createDialog(this);
				break;

			case TRACK_INFO_DIALOG:
				{
					LayoutInflater inflater = LayoutInflater.from(this);
					
					// Kept in a field so that onPrepareDialog can fill it and onSaveInstanceState
					// can read its scroll position.
					trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

					result = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, 
							new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int whichButton) 
								{
									// Clearing the flag on OK or cancel stops the dialog from
									// being restored after recreation.
									showingTrackInfo = false;
								}
							}
						)
						.setOnCancelListener(
							new DialogInterface.OnCancelListener()
							{
								@Override
								public void onCancel(DialogInterface dialog)
								{
									showingTrackInfo = false;
								}
							}
						)
						.create();
				}
				break;
		
			default:
				result = super.onCreateDialog(id);
				break;
		} // switch
		
		return result;
	} // onCreateDialog

	/**
	 * For TRACK_INFO_DIALOG, fills the five sections from the trackInfo fields. For
	 * TRACK_INFO_PROGRESS_DIALOG, starts the background lookup whose listener later opens the info
	 * dialog.
	 */
	@Override
	protected void onPrepareDialog(int id, final Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		
		if (id == TRACK_INFO_DIALOG)
		{
			if (showingTrackInfo && (trackInfoView != null))
			{
				TextView trackTitle = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (trackTitle != null)
				{
					// An empty or null title shows the track_has_no_title string instead.
					if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
						trackTitle.setText(trackInfoTitle);
					else
						trackTitle.setText(getString(R.string.track_has_no_title));
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artist = (TextView)trackInfoView.findViewById(R.id.artist_text);
				// Each section (heading, divider and text) is shown only when its value is
				// non-empty and hidden with GONE otherwise; album, year, shoutcast and description
				// follow the same pattern.
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (artist != null)
					{
						artist.setText(trackInfoArtist);
						artist.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (artist != null)
						artist.setVisibility(View.GONE);
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView album = (TextView)trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
				{
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if (album != null)
					{
						album.setText(trackInfoAlbum);
						album.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if (albumLine != null)
						albumLine.setVisibility(View.GONE);
					if (album != null)
						album.setVisibility(View.GONE);
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView year = (TextView)trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if (year != null)
					{
						year.setText(trackInfoYear);
						year.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if (yearLine != null)
						yearLine.setVisibility(View.GONE);
					if (year != null)
						year.setVisibility(View.GONE);
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcast = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcast != null)
					{
						shoutcast.setText(trackInfoShoutcast);
						shoutcast.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if (shoutcast != null)
						shoutcast.setVisibility(View.GONE);
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView description = (TextView)trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
				{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if (description != null)
					{
						description.setText(trackInfoDescription);
						description.setVisibility(View.VISIBLE);

						// scroll to stored position
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// post so it runs after the dialog has been laid out
							scrollView.post(
		                        new Runnable()
								{
									public final void run() 
									{
										// Restores the scroll offset that was saved before
										// recreation, or 0 for a new lookup.
										scrollView.scrollTo(0, trackInfoScrollY);
									} 
		                        }
							); 
						}
					}
				}
				else
				{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if (description != null)
						description.setVisibility(View.GONE);
				}
			}
		}
		else if (id == TRACK_INFO_PROGRESS_DIALOG)
		{
			// Captured in a final local so the listeners can still use it after the field is
			// cleared.
			final AudioItem item = pendingTrackInfoItem;
			if (item != null)
			{
				// Live streams are queried for stream metadata; other tracks have their tags read
				// from an asset or from their uri.
				if (item.getType().isLiveStream())  // streaming?
				{
					final TrackInfoLookupTask.Listener metadataListener = new TrackInfoLookupTask.Listener()
					{
						@Override
						public final void onMetadataLoaded(StreamMetadata result)
						{
							// The progress dialog is removed and the pending item cleared before
							// the info dialog opens, so a recreation after this point does not
							// restart the lookup.
							removeDialog(TRACK_INFO_PROGRESS_DIALOG);
							pendingTrackInfoItem = null;

							// With metadata the title gains the current song: a station titled
							// "Radio" playing "Song" becomes "Radio", two line separators, then
							// "Song".
							if ((result != null) && (result != StreamMetadata.empty()))
							{
								String newLine = System.getProperty("line.separator");
								if (result.getSongTitle().length() > 0)
									trackInfoTitle = item.getTitle() + newLine + newLine + result.getSongTitle();
								else
									trackInfoTitle = item.getTitle();

								// A non-zero status selects the online string, followed by current
								// and unique listeners, peak, maximum and bitrate, one per line.
								trackInfoShoutcast = 
									((result.getStatus() != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) +
									newLine + getString(R.string.metadata_current_listeners, result.getCurrentListeners(), result.getUniqueListeners()) +
									newLine + getString(R.string.metadata_peak_listeners, result.getPeakListeners()) +
									newLine + getString(R.string.metadata_max_listeners, result.getMaxListeners()) +
									newLine + getString(R.string.metadata_bitrate, result.getBitrate());
							}
							else
							{
								trackInfoTitle = item.getTitle();
								trackInfoShoutcast = "";
							}

							// Streams have no tag fields, so artist, album and year are emptied
							// and their sections are hidden.
							trackInfoArtist = "";
							trackInfoAlbum = "";
							trackInfoYear = "";
							trackInfoDescription = item.getDescription();

							trackInfoScrollY = 0;

							showingTrackInfo = true;
							trackInfoTask = null;
							showDialog(TRACK_INFO_DIALOG);
						}
					};

					// Stored so that the cancel listener and onDestroy can cancel it.
					final TrackInfoLookupTask task = new TrackInfoLookupTask(metadataListener);

					trackInfoTask = task;

					task.execute(item.getUri());
				}
				else // non-streams read the file's tags
				{
					// Shared by the asset and the uri tasks; a null result leaves artist, album
					// and year empty.
					final TrackInfoCallback tagListener = new TrackInfoCallback()
					{
						@Override
						public final void onTrackInfoLoaded(final ShoutcastInfo result)
						{
							removeDialog(TRACK_INFO_PROGRESS_DIALOG);
							pendingTrackInfoItem = null;

							trackInfoTitle = item.getTitle();
							
							if (result != null)
							{
								trackInfoArtist = result.getArtist();
								trackInfoAlbum = result.getAlbum();
								trackInfoYear = result.getYear();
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
							showDialog(TRACK_INFO_DIALOG);
						}
					};

					// Assets are read through an AssetFileDescriptor, other files by their uri
					if (item.isAsset())
					{
						final CacheDownloadTask task = new CacheDownloadTask(tagListener);
	
						trackInfoTask = task;
	
						try
						{
							final AssetManager assetManager = getAssets(); 
							final String relativePath = item.getUri();
							// A non-empty folder is prefixed to the uri; for example, folder "F"
							// and uri "a.mp3" give "F/a.mp3".
							final String prefixFolder = playlist.getFolder();
	
							String finalPath = relativePath;
							if (
								(prefixFolder != null) && 
								(prefixFolder.equals("") == false)
							)
							{
								finalPath = prefixFolder + "/" + finalPath;
							}
	
							// openFd throws IOException when the asset cannot be opened, which is
							// handled by the fallback below.
							final AssetFileDescriptor fileDescriptor = assetManager.openFd(finalPath);
	
							task.execute(fileDescriptor);
						}
						catch (IOException e)
						{
							e.printStackTrace();
	
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							
							if (handler != null)
							{
								// The fallback shows the dialog with only the title and
								// description. It is posted so that it runs after the current
								// prepare call has returned.
								handler.post
								(
									new Runnable()
									{
					                    public final void run() 
									    {
											removeDialog(TRACK_INFO_PROGRESS_DIALOG);
											pendingTrackInfoItem = null;

											trackInfoTask = null;
											trackInfoTitle = item.getTitle();
											trackInfoArtist = "";
											trackInfoAlbum = "";
											trackInfoYear = "";
											trackInfoShoutcast = "";
											trackInfoDescription = item.getDescription();
											trackInfoScrollY = 0;

											showingTrackInfo = true;
											showDialog(TRACK_INFO_DIALOG);
					                    }
									}
								);
							}
						} // try
					}
					else
					{
						final TrackInfoFetchTask task = new TrackInfoFetchTask(tagListener);
	
						trackInfoTask = task;
	
						task.execute(item.getUri());
					}
				} // if streaming
			} // pendingTrackInfoItem != null
			else if (handler != null)
			{
				// Without an item there is nothing to look up; the posted runnable removes the
				// progress dialog and shows an error toast.
				handler.post
				(
					new Runnable()
	                {
						public final void run() 
	                    {
					    	removeDialog(TRACK_INFO_PROGRESS_DIALOG);
							Toast.makeText(
								Radio56641.this, 
								R.string.unable_to_get_track_info,
								Toast.LENGTH_LONG
							).show();
	                    }
					}
				);
			} // if couldn't fetch info
		} // if progress info dialog
	} // onPrepareDialog

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE returns false.
	 */
	private boolean hasTelephony()
	{
		final TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager == null)
			return true;
		
		if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
			return false;

		return true;
	}

	// Set track position as notification / alarm / ring
	private void setAsSound(final int trackIndex, final int soundType)
	{
		// Requires mounted external storage, a playlist and a valid index. Live streams, and
		// ringtones on a device without telephony, are refused with a toast.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))  // do we have external storage?
		{
			if (playlist != null)
			{
				final AudioItem item = 
					(playlist.isValidIndex(trackIndex)  ? playlist.getItem(trackIndex) : null);

				if (item != null)
				{
					if (item.getType().isLiveStream())
						Toast.makeText(
							this, 
							getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
							Toast.LENGTH_LONG
						).show();
					else if (
						(hasTelephony() == false) &&
						(soundType == RingtoneManager.TYPE_RINGTONE)
					)
						Toast.makeText(
							this, 
							R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG
						).show();
					else
					{
						// SetRingtoneService receives the item, its folder and the RingtoneManager
						// type; its result broadcasts are registered for in onStart.
						final Intent setRingtoneIntent = new Intent(
							this,
							SetRingtoneService.class
						);

						setRingtoneIntent.putExtra("com.mivorio.dev245803.app338311.SetRingtoneService.AUDIO_ITEM", item);
						setRingtoneIntent.putExtra("com.mivorio.dev245803.app338311.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
						setRingtoneIntent.putExtra("com.mivorio.dev245803.app338311.SetRingtoneService.RINGTONE_TYPE", soundType);
	
						startService(setRingtoneIntent);
					}
				}
				else
					Toast.makeText(
						this, 
						R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG
					).show();
			}
			else
				Toast.makeText(
					this, 
					R.string.error_no_playlist,
					Toast.LENGTH_LONG
				).show();
		}
		else
			Toast.makeText(
				this,
				getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
				Toast.LENGTH_LONG
			).show();
	} // setAsSound

	/**
	 * Maps the three RingtoneManager types to display strings and throws IllegalArgumentException
	 * for any other value.
	 */
	private String getSoundTypeName(final int soundType)
	{
		String result = null;

		switch (soundType)
		{
			case RingtoneManager.TYPE_ALARM:
				result = getString(R.string.alarm_sound);
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				result = getString(R.string.notification_sound);
				break;
				
			case RingtoneManager.TYPE_RINGTONE:
				result = getString(R.string.ringtone);
				break;
				
			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		
		return result;
	} // getSoundTypeName
	
	private Intent createShareIntent()
	{
		// Share the player's current song, or the playlist's current track
		//   when the player has none.
		String nowPlayingText = "";
		if (
			(audioService != null) && 
			(audioService.isActive())
		)
		{
			// The service's text is used unless it is empty or equal to the no_track string.
			final String NowPlayingTitle = audioService.getNowPlayingText();
			if (
				(NowPlayingTitle != null) &&
				(NowPlayingTitle.length() > 0) &&
				(NowPlayingTitle.equals(getString(R.string.no_track)) == false)
			)
			{
				nowPlayingText = getString(R.string.listening_to, NowPlayingTitle);
			}

			AudioItem audioItem = audioService.getCurrentItem();
			if (
				(audioItem != null) &&
				(audioItem.hasUrl())
			)
			{
				if (nowPlayingText.length() > 0)
					nowPlayingText += " ";
				
				// The current item's uri is appended after a space when the item has a url.
				nowPlayingText += audioItem.getUri();
			}
		}
		else if (
			(playlist != null) &&
			(playlist.getCurrentIndex() != -1)
		)
			nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());

		// Nothing usable from the service or the playlist gives the app-name message.
		if (nowPlayingText.length() == 0)
			nowPlayingText = getString(R.string.listening_to, ActivityHelper.getAppName(this, themeColor));

		final Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);

		return shareIntent;
	} // createShareIntent
	
	/**
	 * Builds "title (artist, album, year)", leaving out empty parts, appends the uri when the item
	 * has a url, and wraps the result in listening_to. For example, title "Song", artist "Ann", no
	 * album and year "Y" gives "Song (Ann, Y)".
	 */
	private String buildNowPlayingText(final AudioItem item)
	{
		String nowPlayingText = "";
		if (item != null)
		{
			nowPlayingText = item.getTitle();
			if (nowPlayingText != null && nowPlayingText.length() > 0)
			{
				final String artistText = item.getArtist();
				final String albumText = item.getAlbum();
				final String yearText = item.getYear();
				
				boolean haveArtist = artistText != null ? artistText.length() > 0 : false;
				boolean haveAlbum = albumText != null ? albumText.length() > 0 : false;
				boolean haveYear = yearText != null ? yearText.length() > 0 : false;
				
				if (haveArtist || haveAlbum || haveYear )
				{
					nowPlayingText += " (";
					
					if (haveArtist)
					{
						nowPlayingText += artistText;
						
						if (haveAlbum)
							nowPlayingText += ", " + albumText;
						
						if (haveYear)
							nowPlayingText += ", " + yearText;
					}
					else if (haveAlbum)
					{
						nowPlayingText += albumText;
						
						if (haveYear)
							nowPlayingText += ", " + yearText;
					}
					else if (haveYear)
						nowPlayingText += yearText;
						
					nowPlayingText += ")";
				}

				if (item.hasUrl())
				{
					if (nowPlayingText.length() > 0)
						nowPlayingText += " ";
					
					nowPlayingText += item.getUri();
				}
			}
			else
			{
				// With no title, the uri alone is used.
				final String filename = item.getUri();
				if (filename != null && filename.length() > 0)
					nowPlayingText = item.getUri();
				else
					nowPlayingText = "";
			}
		}

		// Wrapping applies in every case, including a null item, which gives listening_to around
		// an empty string.
		nowPlayingText = getString(R.string.listening_to, nowPlayingText);

		return nowPlayingText;
	} // buildNowPlayingText

  	/**
  	 * Dispatches on the view id. Play, pause and stop send intents to the service; prev and next
  	 * go to the service only when it holds our playlist; the indicators toggle shuffle and cycle
  	 * repeat.
  	 */
  	@Override
	public void onClick(final View source)
	{
		if (source != null)
		{
			final int sourceId = source.getId();
			
			if (sourceId == R.id.play)
			{
				if (audioService != null)
				{
					// Play pushes our playlist to the service and sends the current index, or 0
					// when there is no playlist.
					audioService.setPlaylist(playlist);
					audioService.updatePlaylist();

					final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					playIntent.putExtra(
						"com.mivorio.dev245803.app338311.extra.TRACK_INDEX",
						(playlist != null) ? playlist.getCurrentIndex() : 0
					);
					playIntent.putExtra("com.mivorio.dev245803.app338311.extra.PLAYER_TYPE", 3);
					startService(playIntent);
				}
			}
			else if (sourceId == R.id.pause)
			{
				if (audioService != null)
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
			else if (sourceId == R.id.stop)
			{
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			else if (sourceId == R.id.prev)
			{
				// Without the service on our playlist, prev and next move our playlist's own index
				// and redraw the rows.
				if (isServicePlaylistCurrent())
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				else if (playlist != null)
				{
					playlist.previous();

					final BaseAdapter adapter = (BaseAdapter)getListAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(
						Radio56641.this, 
						R.string.error_no_playlist,
						Toast.LENGTH_LONG
					).show();
			}
			else if (sourceId == R.id.next)
			{
				if (isServicePlaylistCurrent())
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				else if (playlist != null)
				{
					playlist.next(Playlist.AdvanceMode.MANUAL);

					final BaseAdapter adapter = (BaseAdapter)getListAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(
						Radio56641.this, 
						R.string.error_no_playlist,
						Toast.LENGTH_LONG
					).show();
			}
			else if (sourceId == R.id.indicator_shuffle_box)
			{
				// Toggles between SEQUENTIAL and SHUFFLE based on the mode that getPlaylistMode
				// reports.
				if (getPlaylistMode() == Playlist.PlaylistMode.SEQUENTIAL)
					setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			else if (sourceId == R.id.indicator_repeat_box)
			{
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; without a playlist
				// the cycle starts from OFF.
				Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.getRepeatMode() : Playlist.RepeatMode.OFF;

				switch(repeatMode)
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
				} // switch
			} // indicator_repeat_box
		} // non-null source
	} // onClick

	/**
	 * With a menu item the spinner is shown at once. Without one, the request is remembered in
	 * refreshInProgress, which onCreateOptionsMenu applies and onSaveInstanceState keeps.
	 */
	private void showRefreshProgress()
	{
		if (refreshMenuItem != null)
		{
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			refreshInProgress = false;
		}
		else
			refreshInProgress = true;
	}

	/**
	 * Removes the spinner if the menu item exists and always clears the pending flag.
	 */
	private void hideRefreshProgress()
	{
		if (refreshMenuItem != null)
			refreshMenuItem.setActionView(null);
		
		refreshInProgress = false;
	}

	/**
	 * Restores visibility after stopping the timer, in case the last tick hid the view.
	 */
	private void stopBlinking()
	{
		if ((blinkController != null) && (timeCurrentView != null))
		{
			blinkController.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	private void startBlinking()
	{
		if (blinkController != null)
			blinkController.start();
	}

	/**
	 * False for a missing service or an empty uri; otherwise it checks whether the file the cache
	 * service maps the uri to exists on disk.
	 */
	private boolean isCachedFileOnDisk(final String uri)
	{
		return (audioCacheService != null) &&
			(uri != null) &&
			(uri.length() > 0) &&
			new File(audioCacheService.getFilePath(uri)).exists();
	}

	// Hands the given playlist to the audio service, keeping the service's current track selected
	private void syncServicePlaylist(final Playlist newPlaylist)
	{
		// If the service's playlist differs from ours and does not match the new one, it returns
		// early and the service keeps its own playlist. Otherwise the new playlist gets the
		// service's current track and state before being handed over.
		if ((audioService != null) && (newPlaylist != null))
		{
			final Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.clearCache();
				if (!servicePlaylist.isIdentical(playlist))
				{
					if (!servicePlaylist.matches(newPlaylist))
						return;

					int index = servicePlaylist.getCurrentIndex();
					// The service's index is trusted only if it still points at the item the
					// service reports as current; otherwise the new playlist is searched by item
					// and then by uri.
					if ((index == -1) || !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						final AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);
							if (index == -1)
								index = newPlaylist.indexOfUri(currentItem.getUri());
						}
						else
							index = -1;
					}

					// An index of -1 or an out-of-range index leaves the new playlist's current
					// index unchanged.
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				// The service's play state is copied whenever a service playlist exists, including
				// when it is identical to ours.
				newPlaylist.setState(audioService.getState());
			}
			audioService.setPlaylist(newPlaylist);
			audioService.updatePlaylist();
		}
	}

	/**
	 * Background pass over our playlist that reconciles cache entries with the files on disk and
	 * with the player's state. It returns Boolean true when any entry changed, so onPostExecute
	 * can redraw the rows.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Radio56641 activity;

		@Override
		protected final Object doInBackground(final Object[] params)
		{
			boolean result = false;

			if (
				(activity.playlist != null) &&
				(activity.audioCacheService != null)
			)
			{
				// connected gates the missing-file check, and wifiConnected (isDownloadAllowed)
				// gates the starting of queued downloads.
				final boolean connected = NetworkState.isConnected();
				final boolean wifiConnected = NetworkState.isDownloadAllowed();
				if (activity.audioService != null)
				{
					final boolean isServicePlaylistCurrent = activity.playlist.matches(activity.audioService.getPlaylist());

					AudioItem currentItem = null;

					// When the service is on another playlist, an empty item is used for
					// comparison, so wasPlaying is false for every track.
					if (isServicePlaylistCurrent)
						currentItem = activity.audioService.getCurrentItem();
					else currentItem = AudioItem.empty();

					final int trackCount = activity.playlist.size();

					// Walk our playlist; check state of each item
					for (int trackNumber = 0; trackNumber < trackCount; trackNumber += 1)
					{
						// Checked on each track so that a cancel from onStop ends the walk early.
						if (isCancelled())
							break;

						final AudioItem audioItem = activity.playlist.getItem(trackNumber);
						if (audioItem != null)
						{
							final String fromUri = audioItem.getUri();

							final boolean wasPlaying = audioItem.matches(currentItem);

							if (activity.audioCacheService.contains(fromUri))
							{
								final CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);

								// Drop downloaded items whose file is missing
								if (
									(cacheItem.isCached()) && 
									(!connected || !activity.isCachedFileOnDisk(fromUri))
								)
								{
									// A downloaded entry is marked not downloaded when the network
									// is down or its file is missing on disk.
									activity.audioCacheService.setDownloaded(fromUri, false);
									result = true;
								}
	
								final CacheItem.Status cacheState = cacheItem.getStatus();
								// Queued entries start downloading only when downloads are
								// allowed, and only for downloadable tracks that are not live
								// streams.
								if (wifiConnected && (cacheState == CacheItem.Status.QUEUED))
								{
									if (
										(audioItem.isDownloadable()) &&
										(audioItem.getType().isLiveStream() == false)
									)
										activity.audioCacheService.download(audioItem.getUri(), false, false);
								}
								else if (
									((cacheState == CacheItem.Status.PLAYING) ||
									(cacheState == CacheItem.Status.STREAMING)) &&
									((!isServicePlaylistCurrent) || (!wasPlaying))
								)
								{	
									// A PLAYING or STREAMING status left on a track that is not
									// the current one is reset to STOPPED.
									activity.audioCacheService.setStatus(fromUri, CacheItem.Status.STOPPED);
									result = true;
								}
							} // if item is already in the cache service

							// The current track's entry records what the service is doing now:
							// STREAMING or PLAYING while playing, PAUSED while paused.
							if (
								(isServicePlaylistCurrent) && 
								(wasPlaying)
							)
							{
								// Record the playback state of the current track in the cache
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.audioCacheService.setStatus(fromUri, CacheItem.Status.STREAMING);
										result = true;
									}
									else
									{
										activity.audioCacheService.setStatus(fromUri, CacheItem.Status.PLAYING);
										result = true;
									}
								}
								else if (activity.audioService.isPaused())
								{
									activity.audioCacheService.setStatus(fromUri, CacheItem.Status.PAUSED);
									result = true;
								}
							}
						} // if have a track
					} // for each track in list
				}
				else // we don't have audio service
				{
					// With no service, only the downloaded-file check is made.
					final int trackCount = activity.playlist.size();

					// Walk our playlist; check state of each item
					for (int trackNumber = 0; trackNumber < trackCount; trackNumber += 1)
					{
						if (isCancelled())
							break;

						final AudioItem audioItem = activity.playlist.getItem(trackNumber);
						if (audioItem != null)
						{
							final String fromUri = audioItem.getUri();

							if (
								(activity.audioCacheService.contains(fromUri)) &&
								(activity.audioCacheService.getItem(fromUri).isCached()) && 
								(!connected || !activity.isCachedFileOnDisk(fromUri))
							)
							{
								activity.audioCacheService.setDownloaded(fromUri, false);
								result = true;
							}
						} // if have a track
					} // for each track in list
				}
			}

			return new Boolean(result);
		} // doInBackground

		@Override
		protected final void onPostExecute(final Object result)
		{
			// Unboxes the Boolean returned by doInBackground.
			final boolean updateDisplay = (Boolean)result;

			if (
				(isCancelled() == false) &&
				(updateDisplay == true)
			)
			{
				final BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		} // onPostExecute

		@Override
		protected final void onCancelled()
		{
		}
	} // Async task class CacheSyncTask

	/** Handles broadcasts from the audio service. */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		/**
		 * Ignores all broadcasts unless the service holds our playlist, so another playlist's
		 * playback does not change these controls.
		 */
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			final String action = intent.getAction();
			if (isServicePlaylistCurrent())
			{
				if ("com.mivorio.dev245803.app338311.broadcast.STATE_CHANGED".equals(action))
				{
					final String newState = intent.getStringExtra("com.mivorio.dev245803.app338311.extra.STATE");
					// valueOf needs the extra to name an AudioService.State constant exactly.
					final AudioService.State playerState = AudioService.State.valueOf(newState);

					switch (playerState)
					{
						case Playing:
							updateNowPlayingUi();
							updatePlayButtons(true);

							stopBlinking();
							break;

						// Paused shows play and starts the time blink; Playing and Preparing stop
						// the blink.
						case Paused:
							updatePlayButtons(false);

							startBlinking();
							break;

						// Preparing shows the new title, shows pause and resets the time to 0:00
						// before playback begins.
						case Preparing:
							if (audioService != null)
								setTrackTitle(audioService.getNowPlayingText());

							updatePlayButtons(true);

							stopBlinking();

							// Clear the seek bar.
							if (seekBar != null)
								seekBar.setProgress(0);

							setTimeText("0:00");
							break;

						// Stopped resets the seek bar and time, shows play, and clears the title
						// unless it already shows the no_track text.
						case Stopped:
							if (seekBar == null)
								seekBar = (SeekBar)findViewById(R.id.seekbar);

							if (seekBar != null)
								seekBar.setProgress(0);

							setTimeText("0:00");
							updatePlayButtons(false);

							stopBlinking();
							
							if (
								(statusText != null) && 
								(statusText.equals(getString(R.string.no_track)) == false)
							)
							{
								setTrackTitle("");
							}
							break;

						default:
							break;
					} // switch audio service state
					
					// Rows are redrawn after any state change so that their per-track indicators
					// follow the player.
					final BaseAdapter adapter = (BaseAdapter)getListAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();

				} // state changed
				else if ("com.mivorio.dev245803.app338311.broadcast.POSITION_CHANGED".equals(action))
				{
					if (seekBar != null)
					{
						// A missing position extra counts as 0.
						final int position = intent.getIntExtra("com.mivorio.dev245803.app338311.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					}
					else
					{
						final int position = intent.getIntExtra("com.mivorio.dev245803.app338311.extra.SEEK_POSITION", 0);
						setTimeText(TimeFormatter.format(position));
					}
				} // position changed
				else if ("com.mivorio.dev245803.app338311.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					// Empty text becomes no_track; while the service is stopped and the title
					// shows something other than no_track, the title is cleared instead.
					String NowPlayingTitle = intent.getStringExtra("com.mivorio.dev245803.app338311.extra.NOW_PLAYING_TEXT");
					if (
						(NowPlayingTitle == null) || 
						(NowPlayingTitle.length() == 0)
					)
					{
						NowPlayingTitle = getString(R.string.no_track);
					}
					else if (audioService != null)
					{
						if (
							(audioService.getState() == AudioService.State.Stopped) &&
							(
								(statusText != null) && 
								(statusText.equals(getString(R.string.no_track)) == false)
							)
						)
						{
							NowPlayingTitle = "";
						}								
					}

					setTrackTitle(NowPlayingTitle);
				} // now playing text changed
				else if ("com.mivorio.dev245803.app338311.broadcast.TRACK_CHANGED".equals(action))
				{
					// nothing to do
				}
				else if ("com.mivorio.dev245803.app338311.broadcast.ERROR".equals(action))
				{
					// Errors replace the title text, and a null message leaves the title
					// unchanged.
					final String errorMessage = intent.getStringExtra("com.mivorio.dev245803.app338311.extra.ERROR_MESSAGE");
					if (errorMessage != null)
						setTrackTitle(errorMessage);
				}
			} // if our playlist is playing
		} // onReceive
	} // class AudioServiceReceiver

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		Radio56641 activity;

		@Override
		public void onReceive(final Context context, final Intent intent)
		{
		}
	} // class AudioCacheServiceReceiver

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			final String action = intent.getAction();
			if ("com.mivorio.dev245803.app338311.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.mivorio.dev245803.app338311.SetRingtoneService.ERROR".equals(action))
			{
			}
		} // onReceive
	} // class SetRingtoneReceiver

	/**
	 * Turns the manager's results into a new playlist. LOADED and EXPANDED install it, NOT_LOADED
	 * starts an expand, and an ERROR_EXPANDING status hides the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			final String action = intent.getAction();
			if ("com.mivorio.dev245803.app338311.Radio56641.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed against the old playlist, before it is replaced, to decide whether the
				// service should be given the new one.
				final boolean synchronizePlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));

				// Repeat is reset to OFF while the shuffle mode carries over from the previous
				// playlist or the service.
				final Playlist.RepeatMode previousRepeatMode = Playlist.RepeatMode.OFF;
				final Playlist.PlaylistMode previousPlaylistMode = getPlaylistMode();

				// The manager publishes its result through this static accessor; if it is null,
				// the current playlist stays as it is.
				final Playlist filePlaylist = Radio56641_PlaylistManager.getCurrentPlaylist();
				if (filePlaylist != null)
				{
					playlist = filePlaylist;

					playlist.setRepeatMode(previousRepeatMode);
					playlist.setPlaylistMode(previousPlaylistMode);

					syncServicePlaylist(playlist);

					refreshList(getListView());

					// A loaded playlist is saved straight back through the manager.
					requestPlaylistSave();

					if (synchronizePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.updatePlaylist();
					}

					updateNowPlayingUi();
					if (
						(audioService != null) && 
						(isServicePlaylistCurrent()) && 
						(audioService.getState() == AudioService.State.Paused)
					)
					{
						startBlinking();
					}
				} // successful loading
			} // broadcast
			else if ("com.mivorio.dev245803.app338311.Radio56641.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// If we can't load the playlist, then it's time to start expanding
				requestPlaylistExpand();
			} // broadcast
			else if ("com.mivorio.dev245803.app338311.Radio56641.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same steps as LOADED but without a save, since the expand request asked the
				// manager to save after expanding.
				final boolean synchronizePlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));

				final Playlist.RepeatMode previousRepeatMode = Playlist.RepeatMode.OFF;
				final Playlist.PlaylistMode previousPlaylistMode = getPlaylistMode();

				final Playlist filePlaylist = Radio56641_PlaylistManager.getCurrentPlaylist();
				if (filePlaylist != null)
				{
					playlist = filePlaylist;

					playlist.setRepeatMode(previousRepeatMode);
					playlist.setPlaylistMode(previousPlaylistMode);

					syncServicePlaylist(playlist);

					refreshList(getListView());

					if (synchronizePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.updatePlaylist();
					}
				} // if there is a new playlist

				// Drop the spinner
				hideRefreshProgress();
			} // broadcast
			else if ("com.mivorio.dev245803.app338311.Radio56641.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				// nothing to do
			}
			else if ("com.mivorio.dev245803.app338311.Radio56641.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The status extra must name a PlaylistStatus constant; only ERROR_EXPANDING acts,
				// by removing the spinner.
				final String errorMessage = intent.getStringExtra("com.mivorio.dev245803.app338311.PlaylistManager.extra.STATUS");
				if (errorMessage != null)
				{
					final PlaylistStatus status = PlaylistStatus.valueOf(errorMessage);

					switch (status)
					{
						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;

						default:
							break;
					}
				} // valid broadcast
			} // problem loading / expanding
		} // onReceive
	} // class PlaylistManagerReceiver

	/**
	 * Empty or null messages are ignored; otherwise the shared toast's text is replaced and it is
	 * shown again.
	 */
	private void showToast(final String message)
	{
		if ((message != null) && (message.length() > 0))
		{
			if (statusToast == null)
				statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

			if (statusToast != null)
			{
				statusToast.setText(message);
				statusToast.show();
			}
		}
	}

	/**
	 * Runs only while the service holds our playlist. It sets the title if the title view is not
	 * cached, shows the position or 0:00, starts the once-a-second updater while playing, and sets
	 * the play/pause buttons.
	 */
	private void updateNowPlayingUi()
	{
		if ((audioService != null) && (isServicePlaylistCurrent()))
		{
			if (audioService.isActive())
			{
				// trackTitleView is null after onStop and after playTrack, which is what makes
				// those paths reload the title from the service.
				if (trackTitleView == null)
					setTrackTitle(audioService.getNowPlayingText());

				final int seek = audioService.getPosition();
				if (seek != -1)
					setTimeText(TimeFormatter.format(seek));
				else
					setTimeText("0:00");

				if ((audioService.isPlaying()) && (timeCurrentView != null))
					timeCurrentView.postDelayed(positionUpdater, 1000);   // every second
			}
			else
				setTimeText("0:00");

			updatePlayButtons(audioService.isPlaying());
		}
	}

	/**
	 * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the
	 * receiver request an expand.
	 */
	private void requestPlaylistLoad(final long maxAgeMillis)
	{
		final Intent loadPlaylist = new Intent(
			"com.mivorio.dev245803.app338311.Radio56641.PlaylistManager.action.LOAD",
			null,
			this, 
			Radio56641_PlaylistManager.class 
		);

		loadPlaylist.putExtra("com.mivorio.dev245803.app338311.PlaylistManager.extra.FILENAME", PLAYLIST_DATA_SOURCE_PREFSNAME);

		loadPlaylist.putExtra("com.mivorio.dev245803.app338311.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		
		startService(loadPlaylist);
	}

	/**
	 * Publishes our playlist through setCurrentPlaylist before starting the SAVE action with the
	 * playlist file name.
	 */
	private void requestPlaylistSave()
	{
		final Intent savePlaylist= new Intent(
			"com.mivorio.dev245803.app338311.Radio56641.PlaylistManager.action.SAVE",
			null,
			this, 
			Radio56641_PlaylistManager.class 
		);

		savePlaylist.putExtra("com.mivorio.dev245803.app338311.PlaylistManager.extra.FILENAME", PLAYLIST_DATA_SOURCE_PREFSNAME);

		Radio56641_PlaylistManager.setCurrentPlaylist(playlist);

		startService(savePlaylist);
	}

	/**
	 * The pause button shows only when playing is true and our playlist is in the service. Otherwise
	 * play shows. Exactly one of the two is visible.
	 */
	private void updatePlayButtons(boolean playing)
	{
		final boolean hide = (playing && isServicePlaylistCurrent());

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
		{
			if (hide)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (hide)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * The time view is looked up lazily, so calls made before the controls exist do nothing.
	 */
	private void setTimeText(final String timePosition)
	{
		if (timeCurrentView == null)
			timeCurrentView = (TextView)findViewById(R.id.time_current);

		if (timeCurrentView != null)
			timeCurrentView.setText(timePosition);
	}

	/**
	 * statusText is updated even when no title view is found, so the text is still saved across
	 * recreation.
	 */
	private void setTrackTitle(String newTitle)
	{
		statusText = newTitle;

		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);

		if (trackTitleView != null)
			trackTitleView.setText(newTitle);
	}
} // class Radio56641
