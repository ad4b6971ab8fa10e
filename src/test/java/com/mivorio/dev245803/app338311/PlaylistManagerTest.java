/*
 * Tests the per-station PlaylistManager intent services for stations 56639, 56640 and 56641.
 * Action and extra names are built from string templates, and each manager is driven by calling
 * onHandleIntent directly, or onStartCommand for a cancel. A server on localhost:8001 serves a
 * two-entry M3U. Its handler can hold the response so a cancel can land mid-fetch. setUp clears
 * each station's static current playlist, which is shared by every instance. broadcasts() reduces
 * every recorded broadcast to the last segment of its action plus its STATUS extra.
 */
package com.mivorio.dev245803.app338311;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * For station "39", the template gives
     * "com.mivorio.dev245803.app338311.Radio56639.PlaylistManager.".
     */
    private static final String PM = "com.mivorio.dev245803.app338311.Radio566%s.PlaylistManager.";
    private static final String EXTRA = "com.mivorio.dev245803.app338311.PlaylistManager.extra.";
    /**
     * Two entries: a 12-second track titled "Night Owls - First Song" at a relative path, and a
     * stream with length -1 at an absolute URL.
     */
    private static final String M3U = "#EXTM3U\n#EXTINF:12,Night Owls - First Song\naudio/first.ogg\n"
            + "#EXTINF:-1,Late Show\nhttp://localhost:8000/stream\n";

    private Application app;
    private TestHttpServer server;
    /**
     * requested tells the test the playlist was asked for; release lets a held response go on, but
     * only when holdPlaylist is set.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private final CountDownLatch requested = new CountDownLatch(1);
    private boolean holdPlaylist;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        // The current playlists are static, so clearing them keeps one test's playlist from
        // reaching the next.
        Radio56639_PlaylistManager.setCurrentPlaylist(null);
        Radio56640_PlaylistManager.setCurrentPlaylist(null);
        Radio56641_PlaylistManager.setCurrentPlaylist(null);
        // Radio56639's remote playlist entry names the file server on localhost:8001.
        server = new TestHttpServer(new InetSocketAddress("localhost", 8001));
        server.server.createContext("/Radio56639.m3u", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // Counted down before any hold, so the test can send its cancel while the fetch is
                // still waiting.
                requested.countDown();
                try {
                    // The wait is bounded at 10 s, so a missing release delays the test but does
                    // not hang it.
                    if (holdPlaylist) release.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
                byte[] body = M3U.getBytes("UTF-8");
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static Intent intent(String station, String action) {
        // For example, intent("40", "LOAD") names the action
        // "com.mivorio.dev245803.app338311.Radio56640.PlaylistManager.action.LOAD".
        return new Intent(String.format(PM, station) + "action." + action);
    }

    private Intent expand(String station, int files, int titles, int descriptions, int types) {
        Intent intent = intent(station, "EXPAND");
        intent.putExtra(EXTRA + "FILES_RES_ID", files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", types);
        intent.putExtra(EXTRA + "FILENAME", "Radio566" + station + "_playlist.json");
        // Saving after expansion is why each expand also records a PLAYLIST_SAVED broadcast.
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        return intent;
    }

    private static Playlist stationList(String folder) {
        return new Playlist.PlaylistExpander(RuntimeEnvironment.getApplication()).setFolder(folder).build();
    }

    private <T extends IntentService> T manager(Class<T> type) {
        // Built without an intent; each test passes its intent to onHandleIntent itself.
        return Robolectric.buildIntentService(type).create().get();
    }

    private List<String> broadcasts(String extra) {
        List<String> seen = new ArrayList<String>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            String action = intent.getAction();
            // Keeps the text after the last '.', e.g. "PLAYLIST_NOT_LOADED STALE", or "null" when
            // the broadcast has no STATUS extra.
            seen.add(action.substring(action.lastIndexOf('.') + 1) + " " + intent.getStringExtra(EXTRA + extra));
        }
        return seen;
    }

    private static List<String> titles(Playlist playlist) {
        List<String> titles = new ArrayList<String>();
        for (AudioItem item : playlist.getTracks()) titles.add(item.getTitle());
        return titles;
    }

    @Test
    public void expandReadsArtistsAndLiveStreamsFromTheRemotePlaylist() {
        Radio56639_PlaylistManager.setCurrentPlaylist(stationList("Radio56639/folder"));
        manager(Radio56639_PlaylistManager.class).onHandleIntent(expand("39", R.array.Radio56639_track_files,
                R.array.Radio56639_track_titles, R.array.Radio56639_track_descriptions, R.array.Radio56639_track_types));

        Playlist expanded = Radio56639_PlaylistManager.getCurrentPlaylist();
        // The artist is the part of the M3U title before " - ", and the -1 length marks item 2 as
        // a live stream.
        assertEquals("Night Owls", expanded.getItem(1).getArtist());
        assertTrue(expanded.getItem(2).getType().isLiveStream());
    }

    @Test
    public void loadAcceptsAFreshFileAndRefusesAStaleOrMissingOne() {
        Radio56640_PlaylistManager.setCurrentPlaylist(stationList("Radio56640/folder"));
        manager(Radio56640_PlaylistManager.class).onHandleIntent(expand("40", R.array.Radio56640_track_files,
                R.array.Radio56640_track_titles, R.array.Radio56640_track_descriptions, R.array.Radio56640_track_types));
        // Clearing the playlist after expand-and-save forces the following LOAD to read it back
        // from the file.
        Radio56640_PlaylistManager.setCurrentPlaylist(null);

        Intent load = intent("40", "LOAD");
        load.putExtra(EXTRA + "FILENAME", "Radio56640_playlist.json");
        manager(Radio56640_PlaylistManager.class).onHandleIntent(load);
        Playlist loaded = Radio56640_PlaylistManager.getCurrentPlaylist();
        assertEquals("[Evening jingle, Night music]", titles(loaded).toString());
        assertTrue(loaded.getItem(0).isAsset());
        assertEquals("Radio56640/folder", loaded.getFolder());

        // Backdates the file by 90,000,000 ms, which is 25 hours. The next load with the default
        // age limit reports STALE, the one with MAX_AGE_MILLISECS 0 loads it, and the missing file
        // gives NOT_FOUND.
        assertTrue(app.getFileStreamPath("Radio56640_playlist.json")
                .setLastModified(System.currentTimeMillis() - 90000000L));
        manager(Radio56640_PlaylistManager.class).onHandleIntent(load);
        load.putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L);
        manager(Radio56640_PlaylistManager.class).onHandleIntent(load);
        load.putExtra(EXTRA + "FILENAME", "missing.json");
        manager(Radio56640_PlaylistManager.class).onHandleIntent(load);
        assertEquals("[PLAYLIST_EXPANDED null, PLAYLIST_SAVED null, PLAYLIST_LOADED null, "
                + "PLAYLIST_NOT_LOADED STALE, PLAYLIST_LOADED null, PLAYLIST_NOT_LOADED NOT_FOUND]",
                broadcasts("STATUS").toString());
    }

    @Test
    public void saveWithoutAPlaylistAndCancelledWorkReportErrors() throws Exception {
        Intent save = intent("41", "SAVE");
        save.putExtra(EXTRA + "FILENAME", "Radio56641_playlist.json");
        // setUp cleared station 41's playlist, so this save has nothing to write and reports
        // ERROR_SAVING.
        manager(Radio56641_PlaylistManager.class).onHandleIntent(save);

        Radio56641_PlaylistManager cancelled = manager(Radio56641_PlaylistManager.class);
        // The cancel reaches the instance before its LOAD is handled, so the load reports
        // CANCELLED_LOADING.
        cancelled.onStartCommand(intent("41", "CANCEL"), 0, 1);
        Intent load = intent("41", "LOAD");
        load.putExtra(EXTRA + "FILENAME", "Radio56641_playlist.json");
        cancelled.onHandleIntent(load);
        assertEquals("[ERROR ERROR_SAVING, ERROR CANCELLED_LOADING]", broadcasts("STATUS").toString());

        // A cancel that arrives while the remote playlist is being fetched stops the expansion.
        holdPlaylist = true;
        Radio56639_PlaylistManager.setCurrentPlaylist(stationList("Radio56639/folder"));
        final Radio56639_PlaylistManager expanding = manager(Radio56639_PlaylistManager.class);
        final Intent expand = expand("39", R.array.Radio56639_track_files, R.array.Radio56639_track_titles,
                R.array.Radio56639_track_descriptions, R.array.Radio56639_track_types);
        // The expansion blocks on the held response, so it runs on a worker thread while the test
        // sends the cancel.
        Thread worker = new Thread() {
            @Override
            public void run() {
                expanding.onHandleIntent(expand);
            }
        };
        worker.start();
        assertTrue(requested.await(10, TimeUnit.SECONDS));
        // The cancel is sent first and only then is the response released, so the expansion sees
        // it after the fetch.
        expanding.onStartCommand(intent("39", "CANCEL"), 0, 1);
        release.countDown();
        worker.join(10000);
        // Index 2 follows the two errors recorded earlier in this test.
        assertEquals("ERROR CANCELLED_EXPANDING", broadcasts("STATUS").get(2));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Radio56639_PlaylistManager.getStatus(app));
        // Cancelling the expansion leaves the station's current playlist set.
        assertNotNull(Radio56639_PlaylistManager.getCurrentPlaylist());
    }
}
