package com.mivorio.dev245803.app338311;

import android.os.AsyncTask;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The track info lookups: each runs off the main thread and hands its result to its listener on
 * the main thread, unless it was cancelled.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    protected abstract void deliver(Result result);

    @Override
    protected final void onPostExecute(Result result) {
        deliver(result);
    }

    /**
     * Reads the artist, album and year of an ID3v2.3 or 2.4 tag at the start of the stream; null
     * when there is no such tag.
     */
    static ShoutcastInfo readTags(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        byte[] header = new byte[10];
        in.readFully(header);
        int version = header[3];
        if (header[0] != 'I' || header[1] != 'D' || header[2] != '3' || (version != 3 && version != 4)) {
            return null;
        }
        byte[] tag = new byte[syncsafe(header, 6)];
        in.readFully(tag);
        String artist = "", album = "", year = "";
        for (int at = 0; at + 10 <= tag.length && tag[at] != 0; ) {
            String id = new String(tag, at, 4, "ISO-8859-1");
            int size = version == 4 ? syncsafe(tag, at + 4)
                    : (tag[at + 4] & 0xff) << 24 | (tag[at + 5] & 0xff) << 16 | (tag[at + 6] & 0xff) << 8 | (tag[at + 7] & 0xff);
            if (size <= 0 || at + 10 + size > tag.length) break;
            if (id.equals("TPE1")) artist = text(tag, at + 10, size);
            if (id.equals("TALB")) album = text(tag, at + 10, size);
            if (id.equals("TYER") || id.equals("TDRC")) year = text(tag, at + 10, size);
            at += 10 + size;
        }
        if (year.length() > 4) year = year.substring(0, 4);
        return new ShoutcastInfo(artist, album, year);
    }

    private static int syncsafe(byte[] bytes, int at) {
        return (bytes[at] & 0x7f) << 21 | (bytes[at + 1] & 0x7f) << 14 | (bytes[at + 2] & 0x7f) << 7 | (bytes[at + 3] & 0x7f);
    }

    /** A text frame's body: its encoding byte, then the text. */
    private static String text(byte[] bytes, int at, int size) throws IOException {
        String[] charsets = {"ISO-8859-1", "UTF-16", "UTF-16BE", "UTF-8"};
        int encoding = bytes[at];
        String charset = encoding >= 0 && encoding < charsets.length ? charsets[encoding] : charsets[0];
        return new String(bytes, at + 1, size - 1, charset).replace("\u0000", "").trim();
    }
}
