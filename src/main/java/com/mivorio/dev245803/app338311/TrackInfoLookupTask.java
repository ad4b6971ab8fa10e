/*
 * Background task that derives the status page URL from a stream URL, downloads the page, strips
 * its markup and parses seven comma-separated fields into a StreamMetadata, which the listener
 * receives on the main thread. A network or number-parsing failure, or a page with too few fields,
 * yields the shared empty() instance, which callers recognise by identity.
 */
package com.mivorio.dev245803.app338311;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status from its server's status page (/7.html beside the stream):
 * current listeners, stream status, peak, max, unique listeners, bitrate and song title,
 * comma-separated.
 */
public class TrackInfoLookupTask extends TrackInfoTask<String, StreamMetadata> {

    public interface Listener {
        void onMetadataLoaded(StreamMetadata metadata);
    }

    private final Listener listener;

    public TrackInfoLookupTask(Listener listener) {
        this.listener = listener;
    }

    /** The stream's metadata, or StreamMetadata.empty() when the server gave none. */
    @Override
    protected StreamMetadata doInBackground(String... streamUris) {
        try {
            // Resolving an absolute path against the stream URL keeps the scheme, host and port
            // but drops the stream's own path, so a stream under /live on port 8000 gives /7.html
            // on the same host and port.
            String status = new URL(new URL(streamUris[0]), "/7.html").toString();
            HttpURLConnection connection = FileHttpClient.openConnection(status, "text/html", "Mozilla/5.0",
                    15000, 15000);
            StringBuilder page = new StringBuilder();
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                for (String line; (line = reader.readLine()) != null; ) page.append(line);
                reader.close();
            } finally {
                connection.disconnect();
            }
            // Removing every tag leaves only the body text. The limit of 7 keeps any commas in the
            // song title inside the last field, so 5,1,9,100,4,128,Artist, Song gives the title
            // Artist, Song.
            String[] fields = page.toString().replaceAll("<[^>]*>", "").split(",", 7);
            if (fields.length < 7) return StreamMetadata.empty();
            return new StreamMetadata(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6].trim());
        } catch (IOException e) {
            return StreamMetadata.empty();
        } catch (NumberFormatException e) {
            return StreamMetadata.empty();
        }
    }

    @Override
    protected void deliver(StreamMetadata metadata) {
        listener.onMetadataLoaded(metadata);
    }
}
