/*
 * Robolectric tests of AudioService and SoundboardService playback. ShadowMediaPlayer supplies
 * fake media: setUp registers each URL with a duration and a 100 ms preparation delay. The tests
 * advance the paused main looper's clock with idle, so preparation, playback position and track
 * completion happen at known times. Commands are explicit intents fed to onStartCommand. Results
 * are read through the service's state getters and the values of the STATE_CHANGED broadcasts.
 */
package com.mivorio.dev245803.app338311;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * These URLs are never fetched; they are only the keys under which the fake media info is
     * registered.
     */
    private static final String STREAM = "http://localhost:8000/stream";
    private static final String NIGHT = "http://localhost:8001/audio/night.mp3";
    private static final String SOUND = "http://localhost:8001/audio/bell.mp3";

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The host's part: the media the players will be given.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM), new ShadowMediaPlayer.MediaInfo(3000, 100));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(NIGHT), new ShadowMediaPlayer.MediaInfo(4000, 100));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SOUND), new ShadowMediaPlayer.MediaInfo(5000, 100));
    }

    /**
     * idleFor moves the looper clock forward and runs what falls due. For example, idle(200)
     * passes the 100 ms preparation, so playback has begun.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private List<String> states() {
        List<String> states = new ArrayList<String>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (AudioService.STATE_CHANGED.equals(intent.getAction())) {
                states.add(intent.getStringExtra(AudioService.EXTRA_STATE));
            }
        }
        return states;
    }

    private static Intent command(AudioService service, String action) {
        // Targets the runtime class of the service, so the same helper serves SoundboardService.
        return new Intent(action, null, RuntimeEnvironment.getApplication(), service.getClass());
    }

    /**
     * Builds Radio56641's playlist from its folder and resource arrays. In it, index 0 is the
     * stream and index 1 the night track, as the tests assert.
     */
    private AudioService stationService() {
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        Playlist playlist = new Playlist.PlaylistExpander(app).setFolder("Radio56641/folder")
                .setResources(app, R.array.Radio56641_track_files, R.array.Radio56641_track_titles,
                        R.array.Radio56641_track_descriptions, R.array.Radio56641_track_types)
                .build();
        service.setPlaylist(playlist);
        service.updatePlaylist();
        return service;
    }

    @Test
    public void playsPausesAndStopsTheChosenTrack() {
        AudioService service = stationService();
        service.onStartCommand(command(service, service.getPlayAction()).putExtra(AudioService.EXTRA_TRACK_INDEX, 1), 0, 1);
        // The now-playing text is set as soon as the command is handled, before preparation ends.
        assertEquals("Night music", service.getNowPlayingText());
        idle(200);
        assertTrue(service.isPlaying());
        idle(1000);
        // After 200 ms and then 1000 ms more, with 100 ms of it spent preparing, the position must
        // have reached at least 1000.
        assertTrue(service.getPosition() >= 1000);

        service.onStartCommand(command(service, service.getPauseAction()), 0, 2);
        assertTrue(service.isPaused());
        service.onStartCommand(command(service, service.getStopAction()), 0, 3);
        assertEquals("[Preparing, Playing, Paused, Stopped]", states().toString());
        // Stopping clears the now-playing text to an empty string.
        assertEquals("", service.getNowPlayingText());
    }

    @Test
    public void nextPreviousAndCompletionFollowThePlaylist() {
        AudioService service = stationService();
        Playlist playlist = service.getPlaylist();
        service.onStartCommand(command(service, service.getPlayAction()).putExtra(AudioService.EXTRA_TRACK_INDEX, 0), 0, 1);
        idle(200);
        assertTrue(service.isStreaming());

        // The stream's 3 s end: playback moves on to the next track by itself.
        idle(3000);
        // The 3000 ms stream started after 100 ms of preparation, so the extra 3000 ms passes its
        // end.
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(NIGHT, service.getCurrentItem().getUri());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        service.onStartCommand(command(service, service.getNextAction()), 0, 2);
        // With ALL_TRACKS, next from index 1 wraps to 0, and previous from 0 wraps back to 1, so
        // index 1 is the last track. With ONE_TRACK, next stays on index 1.
        assertEquals(0, playlist.getCurrentIndex());
        service.onStartCommand(command(service, service.getPreviousAction()), 0, 3);
        assertEquals(1, playlist.getCurrentIndex());
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        service.onStartCommand(command(service, service.getNextAction()), 0, 4);
        assertEquals(1, playlist.getCurrentIndex());

        // With repeat off, the last track's end stops playback.
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // 5000 ms passes the end of the 4000 ms night track. With repeat off, completion leaves
        // the index at -1.
        idle(5000);
        assertTrue(service.isStopped());
        assertEquals(-1, playlist.getCurrentIndex());
    }

    @Test
    public void aFailingSourceBroadcastsTheErrorAndStops() {
        // addException makes setting NIGHT as the data source throw. The error broadcast is
        // already the last one sent by the time onStartCommand returns, with no idle in between.
        ShadowMediaPlayer.addException(DataSource.toDataSource(NIGHT), new IOException("No route to the server"));
        AudioService service = stationService();
        service.onStartCommand(command(service, service.getPlayAction()).putExtra(AudioService.EXTRA_TRACK_INDEX, 1), 0, 1);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent error = sent.get(sent.size() - 1);
        assertEquals(AudioService.ERROR, error.getAction());
        assertEquals("No route to the server", error.getStringExtra(AudioService.EXTRA_ERROR_MESSAGE));
        assertTrue(service.isStopped());
    }

    @Test
    public void soundboardPlaysAUrlAndActsOnlyInTheRightState() {
        SoundboardService service = Robolectric.buildService(SoundboardService.class).create().get();
        // PLAY_IF_PAUSED while stopped changes nothing.
        service.onStartCommand(command(service, "com.mivorio.dev245803.app338311.soundboard.action.PLAY_IF_PAUSED"), 0, 1);
        assertTrue(service.isStopped());

        service.onStartCommand(command(service, "com.mivorio.dev245803.app338311.soundboard.action.URL")
                .putExtra(AudioService.EXTRA_URL, SOUND), 0, 2);
        idle(200);
        assertTrue(service.isPlaying());
        // The now-playing text for a bare URL is the last segment of its path.
        assertEquals("bell.mp3", service.getNowPlayingText());
        idle(1000);
        service.onStartCommand(command(service, service.getPlayAction()), 0, 3);
        idle(0);
        // Play while already playing restarts the sound: after 1000 ms of playback, the position
        // drops back under 100.
        assertTrue(service.getPosition() < 100);
        assertTrue(service.isPlaying());

        service.onStartCommand(command(service, "com.mivorio.dev245803.app338311.soundboard.action.PAUSE_IF_PLAYING"), 0, 4);
        assertTrue(service.isPaused());
        // A second PAUSE_IF_PLAYING while paused leaves it paused, and PLAY_IF_PAUSED then resumes
        // playback.
        service.onStartCommand(command(service, "com.mivorio.dev245803.app338311.soundboard.action.PAUSE_IF_PLAYING"), 0, 5);
        assertTrue(service.isPaused());
        service.onStartCommand(command(service, "com.mivorio.dev245803.app338311.soundboard.action.PLAY_IF_PAUSED"), 0, 6);
        assertTrue(service.isPlaying());
        service.onStartCommand(command(service, service.getStopAction()), 0, 7);
        assertTrue(service.isStopped());
    }
}
