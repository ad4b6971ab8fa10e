package com.mivorio.dev245803.app338311;

import android.net.Uri;

/**
 * The feed provider's tables: the channels (one per feed URL) and their items.
 */
public final class FeedContract {

    public static final String AUTHORITY = "com.mivorio.dev245803.app338311.feed";

    /** _id, title, link (unique), last_update. */
    public static final class Channels {
        public static final Uri URI = Uri.parse("content://" + AUTHORITY + "/channels");
    }

    /** _id, channel_id, title, video_id, description, pubdate, thumb. */
    public static final class RssItems {
        public static final Uri URI = Uri.parse("content://" + AUTHORITY + "/items");
    }
}
