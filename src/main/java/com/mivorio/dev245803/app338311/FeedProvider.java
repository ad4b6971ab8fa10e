/*
 * Serves the feed tables, channels and items, from a SQLite database that is created on first
 * open. Each operation maps its URI to a table through the matcher, and a URI it does not know
 * throws IllegalArgumentException. Writes notify observers of the URI they were called with, and
 * queries register their cursor for notification on their own URI. Inserting a channel first looks
 * up its link and returns the existing row's URI rather than adding a second row.
 */
package com.mivorio.dev245803.app338311;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Keeps the feeds' channels and items in SQLite. Inserting a channel whose link is already there
 * returns that channel's row.
 */
public class FeedProvider extends ContentProvider {

    private static final int CHANNELS = 1;
    private static final int CHANNEL = 2;
    private static final int ITEMS = 3;
    private static final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        matcher.addURI(FeedContract.AUTHORITY, "channels", CHANNELS);
        // The # matches a numeric segment only, so channels/7 is CHANNEL and channels/abc matches
        // nothing.
        matcher.addURI(FeedContract.AUTHORITY, "channels/#", CHANNEL);
        matcher.addURI(FeedContract.AUTHORITY, "items", ITEMS);
    }

    private SQLiteOpenHelper helper;

    private static final class Helper extends SQLiteOpenHelper {
        Helper(Context context) {
            // The database file is feeds.db, at schema version 1.
            super(context, "feeds.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // The link column is UNIQUE, so insert looks for an existing link before adding a
            // channel.
            db.execSQL("CREATE TABLE channels (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT,"
                    + " link TEXT UNIQUE, last_update TEXT)");
            db.execSQL("CREATE TABLE items (_id INTEGER PRIMARY KEY AUTOINCREMENT, channel_id INTEGER,"
                    + " title TEXT, video_id TEXT, description TEXT, pubdate TEXT, thumb TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    @Override
    public boolean onCreate() {
        helper = new Helper(getContext());
        return true;
    }

    private static String table(Uri uri) {
        switch (matcher.match(uri)) {
        case CHANNELS:
        case CHANNEL:
            return "channels";
        case ITEMS:
            return "items";
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // For a single channel, the caller's selection and arguments are replaced, not combined:
        // channels/7 becomes _id=? with argument 7.
        if (matcher.match(uri) == CHANNEL) {
            selection = "_id=?";
            selectionArgs = new String[] {uri.getLastPathSegment()};
        }
        Cursor cursor = helper.getReadableDatabase().query(table(uri), projection, selection, selectionArgs,
                null, null, sortOrder);
        // A cursor set up this way is told whenever notifyChange is called for this URI.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = helper.getWritableDatabase();
        String table = table(uri);
        if (table.equals("channels")) {
            Cursor existing = db.query("channels", new String[] {"_id"}, "link=?",
                    new String[] {values.getAsString("link")}, null, null, null);
            try {
                if (existing.moveToFirst()) {
                    // When the link exists, no row is written and no change is notified, so the
                    // other values in the request are not stored.
                    return ContentUris.withAppendedId(FeedContract.Channels.URI, existing.getLong(0));
                }
            } finally {
                existing.close();
            }
        }
        long id = db.insert(table, null, values);
        getContext().getContentResolver().notifyChange(uri, null);
        // The new id is appended to the table's base URI. For example, row 12 of items gives
        // .../items/12.
        return ContentUris.withAppendedId(table.equals("channels") ? FeedContract.Channels.URI : FeedContract.RssItems.URI, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // The caller's selection applies to the whole table. A channels/7 URI does not narrow
        // update or delete to row 7.
        int count = helper.getWritableDatabase().update(table(uri), values, selection, selectionArgs);
        // Observers are notified even when no row matched.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = helper.getWritableDatabase().delete(table(uri), selection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        // For items, this gives
        // vnd.android.cursor.dir/vnd.com.mivorio.dev245803.app338311.feed.items. A single channel
        // also gets the dir type.
        return "vnd.android.cursor.dir/vnd." + FeedContract.AUTHORITY + "." + table(uri);
    }
}
