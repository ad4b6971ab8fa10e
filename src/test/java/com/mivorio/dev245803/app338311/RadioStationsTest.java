/*
 * Exercises the Radio56639, Radio56640 and Radio56641 screens with the same stub servers and the
 * helpers from Radio56639Test. play taps a list row and runs the host. tap feeds indicator clicks
 * and reads the mode kept in preferences after each one. The tests cover the time display while
 * paused, stepping through modes, and each station's rows, playback and track info.
 */
package com.mivorio.dev245803.app338311;

import static com.mivorio.dev245803.app338311.Radio56639Test.contextItem;
import static com.mivorio.dev245803.app338311.Radio56639Test.rows;
import static com.mivorio.dev245803.app338311.Radio56639Test.text;
import static com.mivorio.dev245803.app338311.Radio56639Test.trackInfo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.mivorio.dev245803.app338311.stubs.StubServers;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RadioStationsTest {
    private StubServers servers;
    private Host host;

    @Before
    public void setUp() throws Exception {
        servers = StubServers.start(new File("stubs/files"), StubServers.STREAM_PORT, StubServers.FILE_PORT);
        host = new Host();
    }

    @After
    public void tearDown() {
        // No test here stops the servers early, so unlike Radio56639Test no null check is made.
        servers.stop();
    }

    /**
     * Clicks the row using the same number as view index, position and id, then runs the host so
     * the choice takes effect before any assertion.
     */
    private void play(Activity screen, int row) {
        ListView list = (ListView) screen.findViewById(android.R.id.list);
        list.performItemClick(list.getChildAt(row), row, row);
        host.run();
    }

    @Test
    public void aPausedScreenStopsBlinkingTheTimeWhenItStops() {
        // Runs the same check on two screen types, with a fresh Host for each so their players
        // stay apart.
        for (Class<? extends Activity> type : new Class[] {Radio56639.class, Radio56640.class}) {
            host = new Host();
            Activity screen = host.launch(type);
            play(screen, 1);
            // Plays for one second before pausing, so there is elapsed time to show.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
            screen.findViewById(R.id.pause).performClick();
            host.run();
            assertTrue(host.audioService.isPaused());
            // Takes the activity through pause and stop. After that, three half-second idles must
            // all find the time view VISIBLE (0), so no blinking goes on after the screen stops.
            host.controller.pause().stop();
            View time = screen.findViewById(R.id.time_current);
            List<Integer> shown = new ArrayList<Integer>();
            for (int i = 0; i < 3; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
                shown.add(time.getVisibility());
            }
            // The type name labels any failure with the screen that kept blinking.
            assertEquals(type.getSimpleName(), "[0, 0, 0]", shown.toString());
        }
    }

    /** Taps the indicator a number of times and lists the mode kept after each tap. */
    private static List<String> tap(Activity screen, int indicator, String key, int times) {
        SharedPreferences preferences = screen.getSharedPreferences("com.mivorio.dev245803.app338311.AudioActivity",
                Context.MODE_PRIVATE);
        View view = new View(screen);
        view.setId(indicator);
        List<String> modes = new ArrayList<String>();
        for (int i = 0; i < times; i++) {
            ((View.OnClickListener) screen).onClick(view);
            modes.add(preferences.getString(key, null));
        }
        return modes;
    }

    @Test
    public void theIndicatorsOf56640And56641StepOnFromThePlaylistsModes() {
        // Each screen comes from its own Host. Three repeat taps must give three distinct modes
        // and two shuffle taps two distinct modes, so no tap leaves the mode where it was.
        for (Activity screen : new Activity[] {host.launch(Radio56640.class), new Host().launch(Radio56641.class)}) {
            List<String> repeats = tap(screen, R.id.indicator_repeat_box, "REPEAT_MODE", 3);
            assertEquals(repeats.toString(), 3, new HashSet<String>(repeats).size());
            List<String> shuffles = tap(screen, R.id.indicator_shuffle_box, "PLAYLIST_MODE", 2);
            assertEquals(shuffles.toString(), 2, new HashSet<String>(shuffles).size());
        }
    }

    @Test
    public void radio56640PlaysARowAndShowsAnAssetsTags() {
        Radio56640 screen = host.launch(Radio56640.class);
        // Radio56640 lists two rows, and playing row 1 uses the file server's night track.
        assertEquals("[Evening jingle, Night music]", rows(screen).toString());
        play(screen, 1);
        assertEquals("Night music", text(screen.getWindow().getDecorView(), R.id.track_title));
        assertEquals("http://localhost:8001/audio/night.mp3", host.audioService.getCurrentItem().getUri());

        // Group 6 equals Menu.FIRST + 5, the track info action. Row 0 here is the jingle, which
        // shows its tags.
        contextItem(screen, 6, 0);
        host.run();
        assertEquals("Evening jingle | Artist: Mivorio Radio | Album: Station Jingles | Year: 2025"
                + " | Description: The evening show's jingle", trackInfo());
    }

    @Test
    public void radio56641PlaysItsStreamAndShowsTheServersStatus() {
        Radio56641 screen = host.launch(Radio56641.class);
        assertEquals("[Live stream, Night music]", rows(screen).toString());
        play(screen, 0);
        assertEquals("Live stream", text(screen.getWindow().getDecorView(), R.id.track_title));
        // Row 0 plays as a live stream.
        assertTrue(host.audioService.getCurrentItem().getType().isLiveStream());

        contextItem(screen, 6, 0);
        host.run();
        // Only the start and the bitrate are checked, and trackInfo is passed as the failure
        // message so the whole text shows.
        assertTrue(trackInfo(), trackInfo().startsWith("Live stream | Stream: The stream is online / Listeners: 0 (0 unique)"));
        assertTrue(trackInfo(), trackInfo().contains("Bitrate: 128 kbps"));
    }
}
