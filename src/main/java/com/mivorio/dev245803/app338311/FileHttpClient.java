package com.mivorio.dev245803.app338311;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Opens HTTP connections and streams their bodies into files for FileDownloader.
 */
public final class FileHttpClient {

    /** Receives the size of a download and its progress; onProgress returns true to stop it. */
    public interface DownloadProgressListener {
        void addBytes(long count);

        boolean onProgress(long bytesRead);
    }

    /**
     * Opens a GET connection with the given Accept header (none when null) and timeouts in
     * milliseconds. The user agent is left to the platform when null.
     */
    public static HttpURLConnection openConnection(String uri, String acceptHeader, String userAgent,
                                                   int connectTimeout, int readTimeout) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        connection.setInstanceFollowRedirects(true);
        if (acceptHeader != null) {
            connection.setRequestProperty("Accept", acceptHeader);
        }
        if (userAgent != null) {
            connection.setRequestProperty("User-Agent", userAgent);
        }
        return connection;
    }

    /** Tests whether the response's content type (without its parameters) is one of the given. */
    public static boolean hasUnacceptableContentType(HttpURLConnection connection,
                                                     Collection<String> unacceptableMimeTypes) {
        String contentType = connection.getContentType();
        if (contentType == null) return false;
        String mimeType = contentType.split(";")[0].trim();
        for (String unacceptable : unacceptableMimeTypes) {
            if (mimeType.equalsIgnoreCase(unacceptable)) return true;
        }
        return false;
    }

    /**
     * Streams the response body into the file, telling the listener the expected size first and
     * the bytes read so far after each block. Stops early when the listener asks.
     */
    public static void download(HttpURLConnection connection, File file,
                                DownloadProgressListener listener) throws IOException {
        try {
            int code = connection.getResponseCode();
            if (code >= 400) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            long length = connection.getContentLength();
            if (length > 0) {
                listener.addBytes(length);
            }
            InputStream in = new BufferedInputStream(connection.getInputStream());
            // Written beside the file and renamed when complete, so a stopped or failed transfer
            // leaves nothing at the destination.
            File part = new File(file.getPath() + ".part");
            OutputStream out = new FileOutputStream(part);
            boolean complete = false;
            try {
                byte[] buffer = new byte[8192];
                long bytesRead = 0;
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    bytesRead += count;
                    if (listener.onProgress(bytesRead)) break;
                }
                complete = count == -1;
            } finally {
                out.close();
                in.close();
                if (!complete || !part.renameTo(file)) part.delete();
            }
        } finally {
            connection.disconnect();
        }
    }
}
