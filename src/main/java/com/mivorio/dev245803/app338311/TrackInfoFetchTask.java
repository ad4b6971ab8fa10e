/*
 * Background task that opens the URL passed as its first parameter, reads the ID3v2 tags at the
 * start of the response with readTags and delivers the artist, album and year to the callback on
 * the main thread.
 */
package com.mivorio.dev245803.app338311;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * Reads the tags at the start of the audio file at a URL.
 */
public class TrackInfoFetchTask extends TrackInfoTask<String, ShoutcastInfo> {

    private final TrackInfoCallback callback;

    public TrackInfoFetchTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... uris) {
        try {
            // Only the first URI is used. An IOException from connecting, reading (including a
            // response shorter than the tag header) or closing becomes a null result, the same
            // value readTags returns when there is no tag.
            HttpURLConnection connection = FileHttpClient.openConnection(uris[0], "audio/*", null, 15000, 15000);
            try {
                InputStream in = connection.getInputStream();
                try {
                    return readTags(in);
                } finally {
                    in.close();
                }
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    protected void deliver(ShoutcastInfo info) {
        callback.onTrackInfoLoaded(info);
    }
}
