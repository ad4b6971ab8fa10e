/*
 * Robolectric tests of the feed screen, run against local servers. setUp copies feed.xml and
 * Radio56639.m3u into a temporary folder and starts StubServers on it, so a test can rewrite the
 * feed and see the change on refresh. Each test launches screens through Host and drives them by
 * menu selection, direct updateFeed calls or list clicks. It then checks the rows, the started
 * services and activities, and the FEED_PROCESSED broadcasts. tearDown stops the servers so the
 * fixed ports are free for the next test.
 */
package com.mivorio.dev245803.app338311;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import com.mivorio.dev245803.app338311.stubs.StubServers;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class YouTubeActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * A fresh temporary copy per test, so rewriting feed.xml here never touches stubs/files or
     * leaks into other tests.
     */
    private File files;
    private StubServers servers;
    private Host host;

    @Before
    public void setUp() throws IOException {
        files = folder.newFolder("files");
        for (String name : new String[] {"feed.xml", "Radio56639.m3u"}) {
            // The source path is relative to the working directory; Files.copy throws if
            // stubs/files is not found there.
            Files.copy(new File("stubs/files", name).toPath(), new File(files, name).toPath());
        }
        // Fixed ports 8000 and 8001. A port already in use makes server creation throw, so two
        // runs at once clash.
        servers = StubServers.start(files, StubServers.STREAM_PORT, StubServers.FILE_PORT);
        host = new Host();
    }

    @After
    public void tearDown() {
        // The failure test stops the servers itself and clears this field, so the null check
        // avoids a second stop.
        if (servers != null) servers.stop();
    }

    /**
     * Builds each row through the adapter with no convertView and reads android.R.id.text1. This
     * works before the ListView has laid out any children, but the row layout must carry that id.
     */
    private static List<String> rows(YouTubeActivity screen) {
        ListView list = screen.getListView();
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.add(String.valueOf(((TextView) list.getAdapter().getView(i, null, list)
                    .findViewById(android.R.id.text1)).getText()));
        }
        return titles;
    }

    /**
     * The tests read the list only after host.run returns, so whatever the refresh item starts
     * must be done by then for new rows to show.
     */
    private void refresh(YouTubeActivity screen) {
        screen.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(R.id.refresh));
        host.run();
    }

    @Test
    public void listsTheFeedsVideosAndRefreshShowsNewOnes() throws IOException {
        YouTubeActivity screen = host.launch(YouTubeActivity.class);
        assertEquals("[Night Owls live in the studio, A morning at the station]", rows(screen).toString());

        String feed = new String(Files.readAllBytes(new File(files, "feed.xml").toPath()), StandardCharsets.UTF_8);
        // Inserts a third entry just before the closing feed tag with a new video id, title and
        // published time. The test expects it listed after the two existing rows.
        Files.write(new File(files, "feed.xml").toPath(), feed.replace("</feed>", " <entry>\n  <yt:videoId>mivorio0003</yt:videoId>"
                + "<title>The late show</title><published>2026-12-01T22:00:00+00:00</published>\n </entry>\n</feed>")
                .getBytes(StandardCharsets.UTF_8));
        refresh(screen);
        assertEquals("[Night Owls live in the studio, A morning at the station, The late show]", rows(screen).toString());
    }

    /** A second feed screen, as another subclass of the base would be. */
    public static class OtherFeedActivity extends YouTubeActivity {
        @Override
        protected String getFeedUrl() {
            // The test never lets this screen fetch. It only needs a second subclass launched with
            // a different feed URL.
            return "http://localhost:8001/other.xml";
        }
    }

    @Test
    public void eachFeedScreenKeepsItsOwnFeed() {
        YouTubeActivity screen = host.launch(YouTubeActivity.class);
        host.launch(OtherFeedActivity.class);
        // The forced update must still send this screen's own youtube_feed_url as the URL extra,
        // even though the other subclass was launched after it. State shared by all subclasses
        // would make this fail.
        screen.updateFeed(true);
        assertEquals(screen.getString(R.string.youtube_feed_url), shadowOf(host.app).getNextStartedService().getStringExtra("URL"));
    }

    @Test
    public void updatesAreThrottledToOnceInFiveMinutesUnlessForced() {
        YouTubeActivity screen = host.launch(YouTubeActivity.class);
        // No service start is expected here, which relies on the launch having left a last update
        // less than five minutes old.
        screen.updateFeed(false);
        assertNull(shadowOf(host.app).getNextStartedService());

        Calendar sixMinutesAgo = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        sixMinutesAgo.add(Calendar.MINUTE, -6);
        ContentValues values = new ContentValues();
        // Because the calendar is in UTC, the string holds UTC fields. If it is 12:10:00 UTC now,
        // it writes 12:04:00 on the same day, one minute past the five-minute window.
        values.put("last_update", String.format("%1$tY-%1$tm-%1$td %1$tH:%1$tM:%1$tS", sixMinutesAgo));
        screen.getContentResolver().update(FeedContract.Channels.URI, values, null, null);
        screen.updateFeed(false);
        // peek leaves the service intent queued, unlike getNextStartedService.
        assertEquals(YouTubeService.class.getName(), shadowOf(host.app).peekNextStartedService().getComponent().getClassName());
        host.run();

        refresh(screen);
        assertEquals(2, rows(screen).size());
        int processed = 0;
        for (Intent intent : shadowOf(host.app).getBroadcastIntents()) {
            if (YouTubeService.FEED_PROCESSED.equals(intent.getAction())) processed++;
        }
        // Counts every FEED_PROCESSED broadcast since launch; one feed pass more or less changes
        // the expected three.
        assertEquals(3, processed);
    }

    @Test
    public void aFailedFeedKeepsTheListAndEndsTheUpdate() {
        YouTubeActivity screen = host.launch(YouTubeActivity.class);
        // With the servers gone the feed fetch cannot connect. Clearing the field keeps tearDown
        // from stopping them again.
        servers.stop();
        servers = null;
        refresh(screen);
        // A failed fetch must leave the two rows loaded at launch in place.
        assertEquals(2, rows(screen).size());
        Intent last = shadowOf(host.app).getBroadcastIntents().get(shadowOf(host.app).getBroadcastIntents().size() - 1);
        assertEquals(YouTubeService.FEED_PROCESSED, last.getAction());
        // The update finished, so another forced refresh starts at once.
        refresh(screen);
        assertEquals(YouTubeService.FEED_PROCESSED, shadowOf(host.app).getBroadcastIntents()
                .get(shadowOf(host.app).getBroadcastIntents().size() - 1).getAction());
    }

    @Test
    public void aRowOpensItsVideoAndALongPressSharesIt() {
        YouTubeActivity screen = host.launch(YouTubeActivity.class);
        ListView list = screen.getListView();
        // With no handler for vnd.youtube links, the first row is expected to open the web watch
        // address.
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertEquals(Uri.parse("http://www.youtube.com/watch?v=mivorio0001"), shadowOf(screen).getNextStartedActivity().getData());

        // With an app that plays vnd.youtube: links installed, the video opens there.
        Intent player = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:mivorio0002"));
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new android.content.pm.ActivityInfo();
        info.activityInfo.packageName = "com.example.player";
        info.activityInfo.name = "Player";
        // Registering a resolver makes the package manager report a handler, so the second row
        // should open the vnd.youtube link and pass its id as VIDEO_ID.
        shadowOf(screen.getPackageManager()).addResolveInfoForIntent(player, info);
        list.performItemClick(list.getChildAt(1), 1, 1);
        Intent opened = shadowOf(screen).getNextStartedActivity();
        assertEquals("vnd.youtube:mivorio0002", opened.getDataString());
        assertEquals("mivorio0002", opened.getStringExtra("VIDEO_ID"));

        // The long press is sent straight to the listener. The result is a chooser that wraps the
        // share intent in EXTRA_INTENT.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The expected share text is the watch address followed by a colon and a space, with
        // nothing after it.
        assertEquals("http://www.youtube.com/watch?v=mivorio0001: ", share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
