/*
 * Each request runs on the IntentService worker thread. It announces the start with FEED_STARTING,
 * downloads and parses the Atom feed into one ContentValues row per entry, upserts each row into
 * the items table for the channel, and then sends FEED_PROCESSED. Both broadcasts carry the URL
 * and a STARTING flag. Network and parse failures are logged and still end with FEED_PROCESSED;
 * only a stop while rows are being stored skips it.
 */
package com.mivorio.dev245803.app338311;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

/**
 * Fetches a video feed (Atom entries with yt:videoId, title, published, media:description and
 * media:thumbnail), stores its entries as the channel's items and tells the screens through
 * FEED_STARTING and FEED_PROCESSED broadcasts that carry the feed's URL.
 */
public class YouTubeService extends IntentService {

    static final String FEED_STARTING = "com.mivorio.dev245803.app338311.intent.action.FEED_STARTING";
    static final String FEED_PROCESSED = "com.mivorio.dev245803.app338311.intent.action.FEED_PROCESSED";

    /**
     * Set on the main thread in onDestroy and read on the worker thread, hence volatile.
     */
    private volatile boolean stopped;

    public YouTubeService() {
        super("YouTubeService");
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String url = intent.getStringExtra("URL");
        // -1 when the extra is missing, and the rows are then stored under channel -1.
        long channelId = intent.getLongExtra("CHANNEL_ID", -1);
        broadcast(FEED_STARTING, url, true);
        try {
            List<ContentValues> entries = fetch(url);
            ContentResolver resolver = getContentResolver();
            for (ContentValues entry : entries) {
                // A stop mid-loop keeps the rows stored so far and returns before FEED_PROCESSED
                // is sent.
                if (stopped) return;
                String videoId = entry.getAsString("video_id");
                entry.put("channel_id", channelId);
                String[] args = {String.valueOf(channelId), videoId};
                // Update first, insert only when no row matched: a video already stored for this
                // channel is refreshed in place rather than duplicated, keyed by channel id and
                // video id.
                if (resolver.update(FeedContract.RssItems.URI, entry, "channel_id=? AND video_id=?", args) == 0) {
                    resolver.insert(FeedContract.RssItems.URI, entry);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        }
        broadcast(FEED_PROCESSED, url, false);
    }

    private void broadcast(String action, String url, boolean starting) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("URL", url);
        intent.putExtra("STARTING", starting);
        sendBroadcast(intent);
    }

    /** The feed's entries as item rows: title, video_id, description, pubdate, thumb. */
    private static List<ContentValues> fetch(String url) throws IOException, XmlPullParserException {
        HttpURLConnection connection = FileHttpClient.openConnection(url, "application/atom+xml", null, 30000, 60000);
        List<ContentValues> entries = new ArrayList<ContentValues>();
        try {
            // An error status becomes an IOException, which onHandleIntent logs before it still
            // sends FEED_PROCESSED.
            if (connection.getResponseCode() >= 400) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
            }
            InputStream in = connection.getInputStream();
            XmlPullParser parser = Xml.newPullParser();
            // Tags are matched with their prefixes, as the feed writes them.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            // A null encoding makes the parser detect the encoding from the document itself.
            parser.setInput(in, null);
            ContentValues entry = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                // getName is null for text events, so each name comparison below is made only
                // after the event type has been checked.
                String name = parser.getName();
                if (event == XmlPullParser.START_TAG) {
                    // Tags before the first entry, such as the feed's own title, are ignored
                    // because entry is still null at that point.
                    if (name.equals("entry")) {
                        entry = new ContentValues();
                    } else if (entry != null && name.equals("media:thumbnail")) {
                        entry.put("thumb", parser.getAttributeValue(null, "url"));
                    } else if (entry != null) {
                        String column = name.equals("title") ? "title" : name.equals("yt:videoId") ? "video_id"
                                : name.equals("media:description") ? "description"
                                : name.equals("published") ? "pubdate" : null;
                        // nextText consumes the element up to its end tag, so the loop resumes
                        // after that element.
                        if (column != null) entry.put(column, parser.nextText());
                    }
                } else if (event == XmlPullParser.END_TAG && name.equals("entry")) {
                    // Entries without a yt:videoId are dropped, because stored rows are matched by
                    // video id.
                    if (entry.getAsString("video_id") != null) entries.add(entry);
                    entry = null;
                }
            }
            in.close();
        } finally {
            connection.disconnect();
        }
        return entries;
    }
}
