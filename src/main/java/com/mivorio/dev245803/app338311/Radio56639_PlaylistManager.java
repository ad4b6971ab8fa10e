/*
 * Runs playlist load, expand and save requests as queued intents on the IntentService worker
 * thread and reports each outcome by broadcast. Handling an intent moves the status through values
 * such as LOADING, FRESH, EXPANDED or SAVED. Each status is kept in a volatile field and also
 * committed to private SharedPreferences, so other components can read it through the static
 * helpers. The latest loaded or expanded playlist sits in a static field that later EXPAND and
 * SAVE requests read. A CANCEL intent is handled as soon as it arrives in onStartCommand, on the
 * main thread, so it can stop a load or expansion that the worker is already running.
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

public class Radio56639_PlaylistManager extends IntentService {

	/**
	 * Last status set by setStatus; broadcastError reads it, so every caller sets the status
	 * before broadcasting an error.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set only by a CANCEL intent, from the main thread, and read on the worker thread in
	 * onHandleIntent, hence volatile.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile Playlist.PlaylistLoader playlistLoader;

	/**
	 * Shared by every instance of the service: replaced only after a successful load or expansion,
	 * so a failed request leaves the previous playlist in place.
	 */
	private static Playlist currentPlaylist;

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	public Radio56639_PlaylistManager() {
		super("Radio56639_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// Cancel the Loader if it is still busy, unless a save is in
		// progress.
		if (status != PlaylistStatus.SAVING && null != playlistLoader) {
			if (playlistLoader.isActive() || playlistLoader.isPending()) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}

		}

		// Cancel the Expander if it is still busy.
		if (null != playlistExpander
				&& (playlistExpander.isRunning() || playlistExpander.isDone())) {
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * IntentService calls this on the main thread for each start, before the intent is queued, so
	 * a CANCEL reaches the running loader and expander without waiting behind the work in
	 * progress.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// If this service was cancelled, stop the service.
		if (null != intent) {
			String intentAction = intent.getAction();

			if ("com.mivorio.dev245803.app338311.Radio56639.PlaylistManager.action.CANCEL"
					.equals(intentAction)) {
				cancelled = true;

				// Cancel the Loader.
				if (null != playlistLoader) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				// Cancel the Expander.
				if (null != playlistExpander) {
					playlistExpander.cancel();
				}

				// Stop the service.
				stopSelf();
			}
		}

		// The superclass queues the intent, so CANCEL also arrives later in onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Called on the worker thread, one intent at a time, so LOAD, EXPAND and SAVE never overlap
	 * each other.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		String intentAction = null;

		if (null != intent) {
			intentAction = intent.getAction();

			if ("com.mivorio.dev245803.app338311.Radio56639.PlaylistManager.action.LOAD"
					.equals(intentAction)) {
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra("com.mivorio.dev245803.app338311.PlaylistManager.extra.FILENAME");
				// Defaults to one day.
				long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev245803.app338311.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

				if (null != filename && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

					// loadPlaylist leaves the status at LOADING when the loader is cancelled; this
					// check relabels that case as CANCELLED_LOADING.
					boolean cancelledByPlaylistLoader = null != playlistLoader && playlistLoader.isCancelled();
					boolean cancelledByPlaylistExpander = null != playlistExpander && playlistExpander.isCancelled();

					// Don't broadcast playlist loaded or playlist not loaded
					// notifications if this service, the PlaylistLoader or
					// the PlaylistExpander has been cancelled.
					if (cancelled || cancelledByPlaylistLoader || cancelledByPlaylistExpander) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						// If the playlist was loaded successfully, broadcast a
						// PLAYLIST_LOADED notification.
						if (null != playlist) {
							if (null != playlist) {
								Intent loadedIntent = new Intent();
								loadedIntent.setAction("com.mivorio.dev245803.app338311.Radio56639.PlaylistManager.broadcast.PLAYLIST_LOADED");
								loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								loadedIntent.putExtra("com.mivorio.dev245803.app338311.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(loadedIntent);
							}
						}
						// If the playlist could not be loaded, broadcast a
						// PLAYLIST_NOT_LOADED notification.
						else {
							Intent loadErrorIntent = new Intent();
							loadErrorIntent.setAction("com.mivorio.dev245803.app338311.Radio56639.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							loadErrorIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
							loadErrorIntent.putExtra("com.mivorio.dev245803.app338311.PlaylistManager.extra.STATUS",
											status.name());
							loadErrorIntent.putExtra("com.mivorio.dev245803.app338311.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(loadErrorIntent);
						}
					}
				} else {
					// A missing or empty filename fails here before any loader is created.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}

			} else if ("com.mivorio.dev245803.app338311.Radio56639.PlaylistManager.action.EXPAND".equals(intentAction)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Make sure a playlist is loaded before trying to expand it.
				Playlist playlist = getCurrentPlaylist();

				if (null != playlist) {
					// Captured up front so that error broadcasts can still name the playlist when
					// no expanded playlist is produced.
					String expandedPlaylistId = playlist.getId();

					// Each of the four ids defaults to 0, which is never a valid resource id, so
					// getStringArray throws Resources.NotFoundException unless the caller supplies
					// all of them.
					int filesResId = intent.getIntExtra(
							"com.mivorio.dev245803.app338311.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra(
							"com.mivorio.dev245803.app338311.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra(
							"com.mivorio.dev245803.app338311.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra(
							"com.mivorio.dev245803.app338311.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent
							.getStringExtra("com.mivorio.dev245803.app338311.PlaylistManager.extra.FILENAME");
					// A null filename passes the empty-string test, so only the extra decides;
					// savePlaylist then rejects the null name and reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename)
							&& intent
									.getBooleanExtra(
											"com.mivorio.dev245803.app338311.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
											false);

					Playlist expandedPlaylist = null;

					// Don't expand if the service has been cancelled
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.getId());
					} else if (null != playlist) {
						// Get resources so we can access its embedded resources
						// to expand the playlist.
						Resources resources = getResources();

						if (null == resources) {
							expandedPlaylist = null;
						} else {
							// Expand the playlist with the track arrays from
							// the resources.
							playlistExpander = new Playlist.PlaylistExpander(
									playlist.getId(), playlist.getTitle());
							if (null != playlistExpander) {

								String[] files = resources
										.getStringArray(filesResId);

								String[] titles = resources
										.getStringArray(titlesResId);

								String[] descriptions = resources
										.getStringArray(descriptionsResId);

								String[] trackTypes = resources
										.getStringArray(trackTypesResId);

								expandedPlaylist = playlistExpander
										.withVersion(playlist.getVersion())
										.with(playlist.getTracks())
										.with(playlist.getDescription())
										.withImage(playlist.getImage())
										.withTracks(files, titles, descriptions,
												trackTypes).build();
							}
						}
					}

					boolean cancelledByPlaylistExpander = null != playlistExpander
							&& playlistExpander.isCancelled();

					// Don't broadcast the expanded playlist if the
					// PlaylistExpander was cancelled
					if (cancelledByPlaylistExpander) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, expandedPlaylistId);
					} else {
						// Broadcast the expanded playlist if it was
						// successfully expanded.
						if (null != expandedPlaylist) {
							setStatus(PlaylistStatus.EXPANDED);

							if (null != expandedPlaylist) {
								Intent expandedIntent = new Intent();
								expandedIntent.setAction("com.mivorio.dev245803.app338311.Radio56639.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = expandedPlaylist;
								expandedIntent.putExtra("com.mivorio.dev245803.app338311.PlaylistManager.extra.PLAYLIST_ID",
										expandedPlaylist.getId());
								sendBroadcast(expandedIntent);
							}

							if (saveAfterExpanding) {
								// The status moves from EXPANDED to SAVING and then to SAVED or
								// ERROR_SAVING, and the save sends its own broadcast.
								savePlaylist(expandedPlaylist, filename);
							}
						}

						// Otherwise, unless cancelled, broadcast an error notification.
						else if (!cancelled) {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, expandedPlaylistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.mivorio.dev245803.app338311.Radio56639.PlaylistManager.action.SAVE".equals(intentAction)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.mivorio.dev245803.app338311.PlaylistManager.extra.FILENAME");
				// Saves whatever the static playlist holds, so a SAVE sent before any load ends in
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if ("com.mivorio.dev245803.app338311.Radio56639.PlaylistManager.action.CANCEL".equals(intentAction)) {
				// Intentionally left blank
				// The service was already cancelled in onStartCommand().
			}
		}
	}

	/**
	 * Returns the playlist only when it is found, not cancelled and fresh enough, and returns null
	 * otherwise. The status records why: NOT_FOUND, STALE, ERROR_LOADING, or LOADING left
	 * unchanged on cancellation. A new loader replaces the field each time, so onDestroy and a
	 * CANCEL act on the latest one.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;

		playlistLoader = new Playlist.PlaylistLoader();

		if (null != playlistLoader) {
			try {
				// Capture the current time so we can work out the playlist's
				// age.
				long timestampMillisecs = System.currentTimeMillis();

				playlistLoader.load(this, filename);

				// Determine if loading was cancelled or the playlist was not
				// found.
				boolean cancelled = playlistLoader.isCancelled();
				boolean notFound = playlistLoader.hasFailed();

				// If loading of the playlist was cancelled or it was not
				// found, return null; not found is kept in status.
				if (cancelled || notFound) {
					if (!cancelled) setStatus(PlaylistStatus.NOT_FOUND);
				}
				else {
					// Determine how long ago the playlist was last modified
					// (in milliseconds).
					long ageInMillisecs = timestampMillisecs
							- playlistLoader.lastModified;

					// If the playlist was loaded but is too old, return null.
					if (maxAgeMillisecs > 0
							&& (ageInMillisecs < 0 || ageInMillisecs > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					}
					// If the playlist was loaded but is fresh enough, return
					// it.
					else {
						playlist = playlistLoader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}

			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * On success it broadcasts PLAYLIST_SAVED and returns early. A null playlist, a null or empty
	 * filename, or an IOException all fall through to ERROR_SAVING and an error broadcast carrying
	 * the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (null != playlist && null != filename && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			// Stored in the shared loader field, which is why onDestroy checks for SAVING before
			// cancelling it.
			playlistLoader = new Playlist.PlaylistLoader(playlist);

			if (null == playlistLoader) {
				return;
			}

			try {
				playlistLoader.save(this, filename);

				setStatus(PlaylistStatus.SAVED);

				Intent savedIntent = new Intent();
				savedIntent.setAction("com.mivorio.dev245803.app338311.Radio56639.PlaylistManager.broadcast.PLAYLIST_SAVED");
				savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				savedIntent.putExtra("com.mivorio.dev245803.app338311.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(savedIntent);

				return;
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Uses commit rather than apply so the stored value is written before the caller goes on to
	 * broadcast, and a receiver calling getStatus sees the new status.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences sharedPreferences = getSharedPreferences(
				"com.mivorio.dev245803.app338311.Radio56639.PlaylistManager", Context.MODE_PRIVATE);

		if (null != sharedPreferences) {
			SharedPreferences.Editor editor = sharedPreferences.edit();

			if (null != editor) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when nothing has been stored. Enum.valueOf throws IllegalArgumentException
	 * if the stored name matches no PlaylistStatus constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences sharedPreferences = contextWrapper
				.getSharedPreferences("com.mivorio.dev245803.app338311.Radio56639.PlaylistManager",
						Context.MODE_PRIVATE);

		if (null != sharedPreferences
				&& sharedPreferences.contains("STATUS")) {
			String statusName = sharedPreferences.getString(
					"STATUS",
					PlaylistStatus.UNKNOWN.name());

			status = PlaylistStatus.valueOf(statusName);
		}

		return status;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Reads the stored status, so it answers from any component that has a context, not just from
	 * inside the service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);

		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);

		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * The STATUS extra comes from the current field, and FILENAME and PLAYLIST_ID are added only
	 * when they are non-null, so receivers have to allow for either one being absent.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction("com.mivorio.dev245803.app338311.Radio56639.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.mivorio.dev245803.app338311.PlaylistManager.extra.STATUS", status.name());

		if (null != filename) {
			errorIntent.putExtra("com.mivorio.dev245803.app338311.PlaylistManager.extra.FILENAME", filename);
		}

		if (null != playlistId) {
			errorIntent.putExtra("com.mivorio.dev245803.app338311.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}

		sendBroadcast(errorIntent);
	}

}
