/*
 * Adapts AudioService for the soundboard, with fixed notification ids, soundboard action strings
 * and empty status, progress and playback hooks. onStartCommand maps each incoming action onto a
 * base playback method. onBind returns a binder wrapping this service. Restarting playback seeks
 * to the start first when a clip is already playing, and onPrepared sets the Playing state, shows
 * the track name in the notification and goes to the foreground.
 */
package com.mivorio.dev245803.app338311;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService extends AudioService {

	@Override
	final int getNotificationId() {
		// Differs from the error notification id 2, so the playback and error notifications keep
		// separate ids.
		return 1;
	}

	@Override
	final int getErrorNotificationId() {
		return 2;
	}

	@Override
	protected final void onPlaybackReset() {
		// nothing to do for soundboard
	}

	@Override
	protected final void onPlaybackError() {
		// nothing to do for soundboard
	}

	@Override
	protected final void clearStatus(String link) {
		// nothing to do for soundboard
	}

	@Override
	protected final void clearProgress(String link, long totalTime) {
		// nothing to do for soundboard
	}

	@Override
	protected final void onPlaybackStart() {
		// nothing to do for soundboard
	}

	@Override
	protected final void onPlaybackComplete() {
		// nothing to do for soundboard
	}

	@Override
	public final String getPlayAction() {
		return "com.mivorio.dev245803.app338311.soundboard.action.PLAY";
	}

	@Override
	public final String getPauseAction() {
		return "com.mivorio.dev245803.app338311.soundboard.action.PAUSE";
	}

	@Override
	public final String getStopAction() {
		return "com.mivorio.dev245803.app338311.soundboard.action.STOP";
	}

	@Override
	public final String getSkipAction() {
		return "com.mivorio.dev245803.app338311.soundboard.action.SKIP";
	}

	@Override
	public final String getRewindAction() {
		return "com.mivorio.dev245803.app338311.soundboard.action.REWIND";
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent is ignored, and so is any action that matches none of the branches below.
		if (intent != null) {
			final String action = intent.getAction();
			if (getPlayAction().equals(action)) {
				restartPlayback(intent);
			} else if (getPauseAction().equals(action)) {
				pausePlayback(true);
			} else if (getSkipAction().equals(action)) {
				skip();
			} else if (getStopAction().equals(action)) {
				stop();
			} else if (getRewindAction().equals(action)) {
				rewind();
			} else if ("com.mivorio.dev245803.app338311.soundboard.action.URL".equals(action)) {
				playUrl(intent);
			} else if ("com.mivorio.dev245803.app338311.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
				pauseIfPlaying();
			} else if ("com.mivorio.dev245803.app338311.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
				playIfPaused(intent);
			}
		}

		// START_NOT_STICKY means the system does not recreate the service after killing it unless
		// a new start arrives.
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new AudioServiceBinder<SoundboardService>(this);
	}

	@Override
	final void restartPlayback(Intent intent) {
		// When a clip is already playing and the player can seek, it rewinds to 0 so that a
		// repeated play starts from the beginning; the base restart runs in every case.
		if (playbackState == State.Playing && player != null
				&& player.supports(Player.PlayerCapability.SEEK_TO)) {
			player.seekTo(0);
		}

		super.restartPlayback(intent);
	}

	@Override
	final void requestFocus() {
		// Focus is only requested when it is not already held and a helper exists. The state
		// becomes Focused only if the request is granted, so a refused request lets a later call
		// try again.
		if (audioFocus != FocusState.Focused && focusHelper != null) {
			if (focusHelper.request(AudioManager.STREAM_MUSIC)) {
				audioFocus = FocusState.Focused;
			}
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// Once the player is prepared, the service marks itself playing, sets the notification to
		// the track name followed by the localized playing label in parentheses, then enters the
		// foreground.
		setPlaybackState(State.Playing);
		updateNotification(getTrackName() + " ("
				+ getString(R.string.audio_notification_playing) + ")");
		startForeground();
	}

}
