/*
 * Runs one MediaPlayer at a time for the current AudioItem of a Playlist. Commands arrive as
 * intents through onStartCommand or as direct calls from bound clients. play() builds the player,
 * and the asynchronous onPrepared, onCompletion and onError callbacks move it on: completion
 * advances the playlist and plays the next item or stops. setPlaybackState is the only writer of
 * the state and keeps the MediaPlayer, the playlist and listeners in step through STATE_CHANGED.
 * Audio focus is requested when a track starts or resumes, and a foreground notification is shown
 * once a track is prepared.
 */
package com.mivorio.dev245803.app338311;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Plays the current track of the Playlist it is given through a MediaPlayer, commanded by intents
 * and bound clients. next/previous, repeat and shuffle follow the Playlist. It holds audio focus
 * while playing, shows a notification, and broadcasts its state, now-playing text, position,
 * track changes and errors.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from play() until onPrepared or a failure. The MediaPlayer isn't asked for
     * its position or duration during it.
     */
    public enum State {
        Preparing, Playing, Paused, Stopped
    }

    public enum FocusState {
        NoFocus, Focused
    }

    /** Requests and gives up audio focus; a loss of focus pauses playback. */
    class FocusHelper implements AudioManager.OnAudioFocusChangeListener {
        private final AudioManager audioManager;

        FocusHelper(AudioManager audioManager) {
            this.audioManager = audioManager;
        }

        boolean request(int streamType) {
            return audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN)
                    == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        void abandon() {
            audioManager.abandonAudioFocus(this);
        }

        @Override
        public void onAudioFocusChange(int focusChange) {
            // Every audio-focus loss value is negative, whether transient or not, so each kind of
            // loss pauses playback.
            if (focusChange < 0) {
                audioFocus = FocusState.NoFocus;
                // Focus is already gone and marked NoFocus, so false skips abandoning it.
                pausePlayback(false);
            }
        }
    }

    static final String ACTION_PREFIX = "com.mivorio.dev245803.app338311.audio.action.";
    static final String BROADCAST_PREFIX = "com.mivorio.dev245803.app338311.broadcast.";
    static final String STATE_CHANGED = BROADCAST_PREFIX + "STATE_CHANGED";
    static final String NOW_PLAYING_TEXT_CHANGED = BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED";
    static final String POSITION_CHANGED = BROADCAST_PREFIX + "POSITION_CHANGED";
    static final String TRACK_CHANGED = BROADCAST_PREFIX + "TRACK_CHANGED";
    static final String ERROR = BROADCAST_PREFIX + "ERROR";
    static final String EXTRA_PREFIX = "com.mivorio.dev245803.app338311.extra.";
    static final String EXTRA_TRACK_INDEX = EXTRA_PREFIX + "TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = EXTRA_PREFIX + "PLAYER_TYPE";
    static final String EXTRA_STATE = EXTRA_PREFIX + "STATE";
    static final String EXTRA_NOW_PLAYING_TEXT = EXTRA_PREFIX + "NOW_PLAYING_TEXT";
    static final String EXTRA_SEEK_POSITION = EXTRA_PREFIX + "SEEK_POSITION";
    static final String EXTRA_ERROR_MESSAGE = EXTRA_PREFIX + "ERROR_MESSAGE";
    static final String EXTRA_URL = EXTRA_PREFIX + "URL";
    static final String EXTRA_TITLE = EXTRA_PREFIX + "TITLE";
    /**
     * The one channel used for all the service's notifications on Android 8 and later.
     */
    private static final String CHANNEL_ID = "playback";

    /**
     * Assigned only in setPlaybackState, which also broadcasts each change.
     */
    State playbackState = State.Stopped;
    Player player;
    FocusState audioFocus = FocusState.NoFocus;
    FocusHelper focusHelper;

    private Playlist playlist;
    private AudioItem currentItem;
    /**
     * When set, updatePlaylist starts the list's current track if nothing is active.
     */
    private boolean autoPlay;
    /**
     * The last player type an intent supplied; every STATE_CHANGED broadcast echoes it.
     */
    private int playerType;
    private Notification notification;
    private String lastError;

    @Override
    public void onCreate() {
        super.onCreate();
        focusHelper = new FocusHelper((AudioManager) getSystemService(Context.AUDIO_SERVICE));
    }

    @Override
    public void onDestroy() {
        stop();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new AudioServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // A command without the extra keeps the previous player type.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            String action = intent.getAction();
            if (getPlayAction().equals(action)) {
                restartPlayback(intent);
            } else if (getPauseAction().equals(action)) {
                pausePlayback(true);
            } else if (getStopAction().equals(action)) {
                stop();
            } else if (getNextAction().equals(action) || getSkipAction().equals(action)) {
                // NEXT and SKIP both make the same manual advance.
                skip();
            } else if (getPreviousAction().equals(action)) {
                previous();
            } else if (getRewindAction().equals(action)) {
                rewind();
            }
        }
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return ACTION_PREFIX + "PLAY";
    }

    public String getPauseAction() {
        return ACTION_PREFIX + "PAUSE";
    }

    public String getStopAction() {
        return ACTION_PREFIX + "STOP";
    }

    public String getNextAction() {
        return ACTION_PREFIX + "NEXT";
    }

    public String getPreviousAction() {
        return ACTION_PREFIX + "PREVIOUS";
    }

    public String getSkipAction() {
        return ACTION_PREFIX + "SKIP";
    }

    public String getRewindAction() {
        return ACTION_PREFIX + "REWIND";
    }

    int getNotificationId() {
        return 101;
    }

    int getErrorNotificationId() {
        return 102;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * Commits the playlist given to setPlaylist: a list holding the track being played points at
     * it, and with autoplay set a stopped service starts the list's current track.
     */
    public void updatePlaylist() {
        if (playlist == null) return;
        // While a track is active, a new list only has its index moved to that track, so replacing
        // the list doesn't interrupt playback. A track the new list lacks leaves its index alone.
        if (currentItem != null && playbackState != State.Stopped) {
            int index = playlist.indexOf(currentItem);
            if (index != -1) playlist.setCurrentIndex(index);
        } else if (autoPlay && playlist.getCurrentItem() != null) {
            play(playlist.getCurrentItem());
        }
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public Playlist.PlaylistMode getPlaylistMode() {
        // With no playlist the mode reads as SEQUENTIAL.
        return playlist != null ? playlist.getPlaylistMode() : Playlist.PlaylistMode.SEQUENTIAL;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) playlist.setRepeatMode(repeatMode);
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public State getState() {
        return playbackState;
    }

    public String getNowPlayingText() {
        return currentItem != null && playbackState != State.Stopped ? getTrackName() : "";
    }

    String getTrackName() {
        // The title, or the URI when the title is null; an empty string when there is no track.
        return currentItem == null ? "" : currentItem.getTitle() != null ? currentItem.getTitle() : currentItem.getUri();
    }

    /** The position in the current track in milliseconds; -1 without a prepared track. */
    public int getPosition() {
        // Position isn't read during Preparing, so that state gives -1 just as having no player
        // does.
        if (player == null || playbackState == State.Preparing) return -1;
        return player.mediaPlayer.getCurrentPosition();
    }

    /** There is a track that is playing, preparing or paused. */
    public boolean isActive() {
        return currentItem != null && playbackState != State.Stopped;
    }

    public boolean isPlaying() {
        return playbackState == State.Playing;
    }

    public boolean isPaused() {
        return playbackState == State.Paused;
    }

    public boolean isStopped() {
        return playbackState == State.Stopped;
    }

    public boolean isStreaming() {
        return isActive() && currentItem.getType().isLiveStream();
    }

    /** Plays the track the intent's TRACK_INDEX names, or resumes the current one when it is paused. */
    void restartPlayback(Intent intent) {
        if (playlist == null) return;
        // A missing extra reads as -1. An index that isValidIndex accepts selects that track.
        // Otherwise the current track is kept, or track 0 is chosen when there is none.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        if (playlist.isValidIndex(index)) {
            playlist.setCurrentIndex(index);
        } else if (playlist.getCurrentItem() == null) {
            playlist.setCurrentIndex(0);
        }
        AudioItem item = playlist.getCurrentItem();
        if (item == null) return;
        // When the same track is still loaded, it is resumed only from Paused and otherwise left
        // as it is rather than restarted.
        if (player != null && item.matches(currentItem) && playbackState != State.Stopped) {
            if (playbackState == State.Paused) {
                requestFocus();
                setPlaybackState(State.Playing);
            }
        } else {
            play(item);
        }
    }

    /** Plays the sound at the intent's URL extra, titled by its TITLE extra. */
    void playUrl(Intent intent) {
        String url = intent.getStringExtra(EXTRA_URL);
        if (url == null) return;
        String title = intent.getStringExtra(EXTRA_TITLE);
        AudioItem item = new AudioItem(url, title != null ? title : url.substring(url.lastIndexOf('/') + 1), "",
                AudioItem.TrackType.URL);
        // Replaces the current playlist with a one-track list built from the URL.
        playlist = new Playlist(url, new ArrayList<AudioItem>(Collections.singletonList(item)));
        playlist.setCurrentIndex(0);
        play(item);
    }

    void playIfPaused(Intent intent) {
        if (playbackState == State.Paused) restartPlayback(intent);
    }

    void pauseIfPlaying() {
        if (playbackState == State.Playing) pausePlayback(true);
    }

    /** Pauses a playing track; a pause the listener asked for also gives up audio focus. */
    void pausePlayback(boolean releaseFocus) {
        if (playbackState == State.Playing) {
            setPlaybackState(State.Paused);
            // false takes the service out of the foreground but keeps the notification while
            // paused.
            stopForeground(false);
        }
        // Focus is released even when nothing was playing.
        if (releaseFocus) abandonFocus();
    }

    private void abandonFocus() {
        if (audioFocus == FocusState.Focused && focusHelper != null) {
            focusHelper.abandon();
            audioFocus = FocusState.NoFocus;
        }
    }

    /** Moves on to the playlist's next track, as the listener asked. */
    void skip() {
        if (playlist == null) return;
        // MANUAL marks a listener's skip, unlike the AUTOMATIC advance that onCompletion uses.
        playlist.next(Playlist.AdvanceMode.MANUAL);
        // When the playlist gives no next item, playback stops.
        playOrStop(playlist.getCurrentItem());
    }

    void previous() {
        if (playlist == null) return;
        playlist.previous();
        playOrStop(playlist.getCurrentItem());
    }

    /** Winds the current track back to its beginning. */
    public void rewind() {
        // Seeking is skipped while preparing and for players that don't support SEEK_TO.
        if (player != null && player.supports(Player.PlayerCapability.SEEK_TO)
                && playbackState != State.Preparing) {
            player.seekTo(0);
            broadcast(new Intent(POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, 0));
        }
    }

    void stop() {
        AudioItem item = currentItem;
        // Duration is read before releasePlayer frees the MediaPlayer; during Preparing it isn't
        // asked and 0 is used.
        int duration = player != null && playbackState != State.Preparing ? player.mediaPlayer.getDuration() : 0;
        releasePlayer();
        // Removes any error notification left by an earlier failure.
        onPlaybackReset();
        if (item != null) {
            clearStatus(item.getUri());
            clearProgress(item.getUri(), duration);
        }
        // true also removes the playback notification.
        stopForeground(true);
        abandonFocus();
    }

    /** Frees the MediaPlayer; the service is stopped until a track is played again. */
    public void releasePlayer() {
        releaseMediaPlayer();
        // Skips a duplicate STATE_CHANGED broadcast when already stopped.
        if (playbackState != State.Stopped) setPlaybackState(State.Stopped);
    }

    private void releaseMediaPlayer() {
        if (player != null) {
            player.mediaPlayer.release();
            player = null;
        }
    }

    private void playOrStop(AudioItem item) {
        if (item != null) {
            play(item);
        } else {
            stop();
        }
    }

    private void play(AudioItem item) {
        // The previous player is freed first so only one MediaPlayer exists at a time.
        releaseMediaPlayer();
        currentItem = item;
        MediaPlayer mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        player = new Player(mediaPlayer, item.getType().isLiveStream());
        try {
            if (item.isAsset()) {
                // Asset paths are relative to the playlist's folder: folder rock and URI a.mp3
                // give rock/a.mp3. The descriptor's offset and length pick the file out of the
                // APK.
                AssetFileDescriptor fd = getAssets().openFd(playlist.getFolder() + "/" + item.getUri());
                mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // The data source is already set from the descriptor, so it can be closed right
                // away.
                fd.close();
            } else {
                mediaPlayer.setDataSource(item.getUri());
            }
            // Preparing is set before prepareAsync, so getPosition, rewind and stop leave the
            // player alone until onPrepared.
            setPlaybackState(State.Preparing);
            broadcast(new Intent(NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText()));
            requestFocus();
            // Preparation runs in the background and ends in onPrepared or onError.
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            fail(e.getMessage());
        } catch (RuntimeException e) {
            // setDataSource can also throw IllegalArgumentException, IllegalStateException or
            // SecurityException, all RuntimeExceptions, and each ends in fail.
            fail(e.getMessage());
        }
    }

    void requestFocus() {
        // Focus is marked as held only when the system grants it; a refused request leaves
        // NoFocus, and preparation still continues.
        if (focusHelper != null && focusHelper.request(AudioManager.STREAM_MUSIC)) {
            audioFocus = FocusState.Focused;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Playing makes setPlaybackState start the MediaPlayer.
        setPlaybackState(State.Playing);
        updateNotification(getTrackName());
        // The notification is refreshed with the track name before the service goes foreground
        // with it.
        startForeground();
        onPlaybackStart();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Progress is cleared while the player still exists to report its duration.
        onPlaybackComplete();
        if (playlist == null) {
            stop();
        } else {
            // The playlist decides what comes next; a null item stops playback.
            playlist.next(Playlist.AdvanceMode.AUTOMATIC);
            playOrStop(playlist.getCurrentItem());
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail("Playback error (" + what + ", " + extra + ")");
        // Returning true marks the error as handled, so MediaPlayer doesn't call onCompletion
        // after it.
        return true;
    }

    private void fail(String message) {
        // A null exception message still gives a readable error.
        lastError = message != null ? message : "Playback error";
        // Stopped goes out first, so the error is the last word the screens show.
        releasePlayer();
        broadcast(new Intent(ERROR).putExtra(EXTRA_ERROR_MESSAGE, lastError));
        onPlaybackError();
        stopForeground(true);
    }

    /** Sets the state, starting or pausing the player to match, and broadcasts it. */
    void setPlaybackState(State state) {
        if (player != null) {
            // The MediaPlayer is started or paused only when its own state differs, so repeated
            // calls don't restart it.
            if (state == State.Playing && !player.mediaPlayer.isPlaying()) {
                player.mediaPlayer.start();
            } else if (state == State.Paused && player.mediaPlayer.isPlaying()) {
                player.mediaPlayer.pause();
            }
        }
        playbackState = state;
        // The playlist mirrors each state the service takes.
        if (playlist != null) playlist.setState(state);
        broadcast(new Intent(STATE_CHANGED).putExtra(EXTRA_STATE, state.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType));
    }

    /** Shows the text in the service's notification. */
    void updateNotification(String text) {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notification = buildNotification(text, android.R.drawable.ic_media_play);
        manager.notify(getNotificationId(), notification);
    }

    /** Keeps the service in the foreground with its notification while it plays. */
    void startForeground() {
        if (notification == null) notification = buildNotification(getTrackName(), android.R.drawable.ic_media_play);
        startForeground(getNotificationId(), notification);
    }

    @SuppressWarnings("deprecation")
    private Notification buildNotification(String text, int icon) {
        Notification.Builder builder;
        // Android 8 and later require a channel; creating the same channel id again doesn't add
        // another channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        // getNotification is the older name for build, which is why the deprecation warning is
        // suppressed.
        return builder.setSmallIcon(icon).setContentTitle(getString(R.string.app_name))
                .setContentText(text).getNotification();
    }

    /** A new track has started: listeners are told. */
    protected void onPlaybackStart() {
        // Sent once per prepared track, after the STATE_CHANGED broadcast for Playing.
        broadcast(new Intent(TRACK_CHANGED));
    }

    /** The track has played to its end: its progress is cleared. */
    protected void onPlaybackComplete() {
        if (currentItem != null && player != null) {
            // getDuration is in milliseconds.
            clearProgress(currentItem.getUri(), player.mediaPlayer.getDuration());
        }
    }

    /** The player was reset: a notice of an earlier error is taken away. */
    protected void onPlaybackReset() {
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(getErrorNotificationId());
    }

    /** Playback failed: the error is shown in its own notification. */
    protected void onPlaybackError() {
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE))
                .notify(getErrorNotificationId(), buildNotification(lastError, android.R.drawable.stat_notify_error));
    }

    /** The track's now-playing status is cleared for the listeners. */
    protected void clearStatus(String link) {
        broadcast(new Intent(NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, ""));
    }

    /** The track's shown progress goes back to its start. */
    protected void clearProgress(String link, long totalTime) {
        broadcast(new Intent(POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, 0));
    }

    private void broadcast(Intent intent) {
        // Every broadcast from the service carries the DEFAULT category, as the loader's and
        // saver's replies do.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(intent);
    }
}
