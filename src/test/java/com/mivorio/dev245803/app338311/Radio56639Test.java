/*
 * Drives the Radio56639 screen end to end under Robolectric against stub stream and file servers,
 * started before each test and stopped after it. Host launches the screen, and each test calls
 * host.run after an action before checking results. The static helpers read list rows, text views
 * and the latest track info dialog, and feed menu choices; RadioStationsTest reuses them. The
 * tests cover playlist expansion and saving, playback controls, mode preferences, sharing, track
 * info and the screen without its servers.
 */
package com.mivorio.dev245803.app338311;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import com.mivorio.dev245803.app338311.stubs.StubServers;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Radio56639Test {
    private StubServers servers;
    private Host host;

    @Before
    public void setUp() throws Exception {
        // The servers serve the stubs/files folder on fixed stream and file ports, and the
        // addresses expected in the assertions depend on those ports.
        servers = StubServers.start(new File("stubs/files"), StubServers.STREAM_PORT, StubServers.FILE_PORT);
        host = new Host();
    }

    @After
    public void tearDown() {
        // A test that stops the servers itself sets this field to null, so they are not stopped
        // twice.
        if (servers != null) servers.stop();
    }

    /**
     * Collects the title of each AudioItem in the list adapter, in order. With no adapter the
     * result is empty and prints as [].
     */
    static List<String> rows(android.app.Activity screen) {
        ListView list = (ListView) screen.findViewById(android.R.id.list);
        List<String> titles = new ArrayList<String>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            titles.add(((AudioItem) list.getAdapter().getItem(i)).getTitle());
        }
        return titles;
    }

    static String text(View root, int id) {
        return String.valueOf(((TextView) root.findViewById(id)).getText());
    }

    /**
     * Feeds an options menu choice straight to the screen, as if it were picked from the options
     * panel.
     */
    static void select(android.app.Activity screen, int itemId) {
        screen.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(itemId));
    }

    /**
     * Feeds a context menu choice, where the group picks the action and the row position goes in
     * as the item id. For example, group Menu.FIRST + 3 with position 1 shares the second row.
     */
    static void contextItem(android.app.Activity screen, int group, int position) {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
    }

    /** The sections the track info dialog shows, as "heading: text". */
    static String trackInfo() {
        // Reads the most recent dialog and skips headings that are not visible, so only filled
        // sections appear. Line breaks become " / " so each section fits on one line; for example,
        // a two-line text gives "a / b".
        Dialog dialog = ShadowDialog.getLatestDialog();
        View content = dialog.findViewById(R.id.scrollview);
        StringBuilder shown = new StringBuilder(text(content, R.id.title_text));
        int[][] sections = {{R.id.artist_heading, R.id.artist_text}, {R.id.album_heading, R.id.album_text},
                {R.id.year_heading, R.id.year_text}, {R.id.shoutcast_heading, R.id.shoutcast_text},
                {R.id.description_heading, R.id.description_text}};
        for (int[] section : sections) {
            if (content.findViewById(section[0]).getVisibility() == View.VISIBLE) {
                shown.append(" | ").append(text(content, section[0])).append(": ").append(text(content, section[1]));
            }
        }
        return shown.toString().replace(System.getProperty("line.separator"), " / ");
    }

    /**
     * Advances the main looper clock by the given time, running any delayed posts that fall due,
     * then lets host.run pick up the work they started.
     */
    private void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.run();
    }

    @Test
    public void opensWithItsTracksExpandedOnceThenLoadedAndRefreshed() {
        // The first launch expands the remote playlist into four rows and saves it to the app's
        // files as Radio56639_playlist.json.
        Radio56639 screen = host.launch(Radio56639.class);
        assertEquals("[Live stream, First Song, Second Song, Morning jingle]", rows(screen).toString());
        assertTrue(screen.getFileStreamPath("Radio56639_playlist.json").exists());

        // A second Host launches a fresh screen, which must show the same rows as the first.
        Radio56639 again = new Host().launch(Radio56639.class);
        assertEquals(rows(screen), rows(again));
        List<String> managerReplies = new ArrayList<String>();
        for (Intent intent : shadowOf(host.app).getBroadcastIntents()) {
            // Keeps only the part after the last dot of each playlist manager broadcast, so an
            // action ending in .PLAYLIST_SAVED gives PLAYLIST_SAVED.
            if (intent.getAction().contains("PlaylistManager")) managerReplies.add(intent.getAction().replaceAll(".*\\.", ""));
        }
        // Each loaded list is saved again right away.
        assertEquals("[PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED, PLAYLIST_SAVED, PLAYLIST_LOADED, PLAYLIST_SAVED]",
                managerReplies.subList(0, 5).toString());

        // Refresh must add broadcasts beyond those counted so far, and must end in SAVED with the
        // rows unchanged.
        select(again, R.id.refresh);
        host.run();
        assertTrue(managerReplies.size() < shadowOf(host.app).getBroadcastIntents().size());
        assertEquals(PlaylistStatus.SAVED, Radio56639_PlaylistManager.getStatus(again));
        assertEquals(rows(screen), rows(again));
    }

    @Test
    public void aTappedRowPlaysAndTheControlsFollow() {
        Radio56639 screen = host.launch(Radio56639.class);
        ListView list = (ListView) screen.findViewById(android.R.id.list);
        // Clicks the second row, First Song, passing 1 as its position and as its id.
        list.performItemClick(list.getChildAt(1), 1, 1);
        host.run();
        assertEquals("First Song", text(screen.getWindow().getDecorView(), R.id.track_title));
        // After 2.2 seconds the player is playing and the elapsed time shows whole seconds, 0:02.
        idle(2200);
        assertTrue(host.audioService.isPlaying());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals("0:02", text(screen.getWindow().getDecorView(), R.id.time_current));

        // Pause swaps the pause control for play, and stop clears the title to "No track".
        screen.findViewById(R.id.pause).performClick();
        host.run();
        assertTrue(host.audioService.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        screen.findViewById(R.id.stop).performClick();
        host.run();
        assertTrue(host.audioService.isStopped());
        assertEquals("No track", text(screen.getWindow().getDecorView(), R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatSetTheModesAndKeepThemInPreferences() {
        Radio56639 screen = host.launch(Radio56639.class);
        // The activity keeps its modes in preferences named after AudioActivity.
        SharedPreferences preferences = screen.getSharedPreferences("com.mivorio.dev245803.app338311.AudioActivity",
                Context.MODE_PRIVATE);
        select(screen, R.id.repeat_mode_all);
        select(screen, R.id.shuffle_mode_on);
        assertEquals("ALL_TRACKS", preferences.getString("REPEAT_MODE", null));
        assertEquals("SHUFFLE", preferences.getString("PLAYLIST_MODE", null));

        // The indicators step on from the playlist's current modes.
        View repeat = new View(screen);
        repeat.setId(R.id.indicator_repeat_box);
        screen.onClick(repeat);
        // Starting from ALL_TRACKS set above, one repeat click gives OFF with a matching toast.
        // One shuffle click turns SHUFFLE into SEQUENTIAL.
        assertEquals("OFF", preferences.getString("REPEAT_MODE", null));
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        View shuffle = new View(screen);
        shuffle.setId(R.id.indicator_shuffle_box);
        screen.onClick(shuffle);
        assertEquals("SEQUENTIAL", preferences.getString("PLAYLIST_MODE", null));
    }

    @Test
    public void aTrackIsSharedWithItsTagsAndAddress() {
        Radio56639 screen = host.launch(Radio56639.class);
        // Group Menu.FIRST + 3 is the share action. The shared text holds the row's title, its
        // artist in brackets and the track's address.
        contextItem(screen, android.view.Menu.FIRST + 3, 1);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals("text/plain", share.getType());
        assertEquals("Listening to First Song (Night Owls) http://localhost:8001/audio/first.mp3",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoShowsTheStreamServersStatusOrTheTracksTags() throws Exception {
        Radio56639 screen = host.launch(Radio56639.class);
        // A connection that has read from the stream counts as one listener while track info is
        // requested. Closing it in finally frees the socket even if the dialog fails.
        InputStream listener = new URL("http://localhost:8000/stream").openStream();
        try {
            listener.read(new byte[4096]);
            // Group Menu.FIRST + 5 opens track info. Row 0, the live stream, shows the server's
            // status in place of tags.
            contextItem(screen, android.view.Menu.FIRST + 5, 0);
            host.run();
        } finally {
            listener.close();
        }
        assertEquals("Live stream /  / Night Owls - First Song | Stream: The stream is online / Listeners: 1 (1 unique)"
                + " / Peak listeners: 1 / Maximum listeners: 32 / Bitrate: 128 kbps | Description: The station live",
                trackInfo());

        // Robolectric prepares a managed dialog only when it creates it; Android prepares it on
        // every showing. Removing it makes the next showing prepare it as Android would.
        screen.removeDialog(2);
        // Row 3, the jingle, shows artist, album and year tags.
        contextItem(screen, android.view.Menu.FIRST + 5, 3);
        host.run();
        assertEquals("Morning jingle | Artist: Mivorio Radio | Album: Station Jingles | Year: 2024"
                + " | Description: The station's jingle", trackInfo());
        screen.removeDialog(2);
        // Row 2 shows the second song's tags in the same layout.
        contextItem(screen, android.view.Menu.FIRST + 5, 2);
        host.run();
        assertEquals("Second Song | Artist: The Late Band | Album: Late Show | Year: 2022"
                + " | Description: Tracks from the station's playlist", trackInfo());
    }

    @Test
    public void withoutItsServersTheScreenShowsTheCodesMessages() {
        // Stopping the servers first makes expansion fail: the list stays empty, the status is
        // ERROR_EXPANDING, and next shows a toast. Setting the field to null keeps tearDown from
        // stopping them again.
        servers.stop();
        servers = null;
        Radio56639 screen = host.launch(Radio56639.class);
        assertEquals("[]", rows(screen).toString());
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Radio56639_PlaylistManager.getStatus(screen));
        View next = new View(screen);
        next.setId(R.id.next);
        screen.onClick(next);
        assertEquals("There is no playlist", ShadowToast.getTextOfLatestToast());
    }
}
