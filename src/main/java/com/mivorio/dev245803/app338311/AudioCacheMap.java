/*
 * Keeps one CacheItem per source URI, in insertion order, and answers the CacheServiceListener
 * queries about status, progress, download flag and file paths. Reads through getItem never add an
 * entry, while every setter goes through item(), which creates the entry on first use. A status
 * that actually changes is reported to the single Callback. The map also derives the cache file
 * name for a URI and travels between components as a Parcelable, written in iteration order so the
 * creator rebuilds the same order.
 */
package com.mivorio.dev245803.app338311;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.URLUtil;

import java.io.File;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache: a record per URI, kept in memory and carried in intents to the saver and from
 * the loader.
 */
public class AudioCacheMap implements CacheServiceListener, Parcelable {

    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * A LinkedHashMap keeps insertion order, which writeToParcel walks. The field is
     * package-private so AudioCacheSaver can read the entries directly.
     */
    final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
    private String directory;
    private Callback listener;

    public AudioCacheMap() {
        Context context = applicationContext();
        // Without a running application the directory is left as an empty string.
        directory = context != null ? new File(context.getFilesDir(), "audio_cache").getPath() : "";
    }

    /** The running application, for a map made without a Context. */
    static Context applicationContext() {
        try {
            // Asks the framework's ActivityThread for the current Application through reflection.
            // Any failure, such as running outside Android, returns null.
            return (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Get-or-create: every setter uses it, so writing to an unknown URI adds a fresh CacheItem.
     */
    private CacheItem item(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = CacheItem.create();
            items.put(fromUri, item);
        }
        return item;
    }

    @Override
    public String cacheDirectory() {
        return directory;
    }

    @Override
    public CacheItem getItem(String fileName) {
        CacheItem item = items.get(fileName);
        // An unknown URI yields a fresh item that isn't stored, so reads never grow the map and
        // never return null.
        return item != null ? item : CacheItem.create();
    }

    @Override
    public boolean contains(String fromUri) {
        return items.containsKey(fromUri);
    }

    @Override
    public boolean isCached(String fromUri) {
        return getItem(fromUri).isCached();
    }

    @Override
    public void setDownloaded(String fromUri, boolean downloaded) {
        item(fromUri).downloaded = downloaded;
    }

    @Override
    public void setProgress(String fromUri, int progress) {
        item(fromUri).progress = progress;
    }

    @Override
    public CacheItem.Status getStatus(String fromUri) {
        return getItem(fromUri).status;
    }

    @Override
    public void setStatus(String fromUri, CacheItem.Status status) {
        CacheItem item = item(fromUri);
        // The listener hears only real transitions; setting the same status again is silent.
        if (item.status != status) {
            item.status = status;
            if (listener != null) {
                listener.onStatusChanged(fromUri, status);
            }
        }
    }

    @Override
    public void setStatus(String fromUri, int progress, CacheItem.Status status) {
        // Progress is set before the status, so a listener told of the change already sees the new
        // progress.
        setProgress(fromUri, progress);
        setStatus(fromUri, status);
    }

    @Override
    public void setFilePath(String fromUri, String path) {
        item(fromUri).filePath = path;
    }

    @Override
    public String getFilePath(String fromUri) {
        return getItem(fromUri).filePath;
    }

    @Override
    public String getTempPath(String fromUri) {
        return generatePath(fromUri) + ".part";
    }

    /** A file in the cache directory named by a digest of the URI, keeping the URI's file name. */
    @Override
    public String generatePath(String fromUri) {
        String digest;
        try {
            // Example: the 20-byte SHA-1 is printed as 40 hex digits. %040x pads with zeros
            // because BigInteger drops leading ones. A URI ending in /a/song.mp3 gives
            // <directory>/<40 hex digits>_song.mp3.
            byte[] hash = MessageDigest.getInstance("SHA-1").digest(fromUri.getBytes("UTF-8"));
            digest = String.format("%040x", new BigInteger(1, hash));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-1 and UTF-8, so these branches only turn
            // checked exceptions into unchecked ones.
            throw new IllegalStateException(e);
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return new File(directory, digest + "_" + URLUtil.guessFileName(fromUri, null, null)).getPath();
    }

    @Override
    public void setListener(Callback listener) {
        this.listener = listener;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order must match createFromParcel exactly: the directory and the count, then
        // for each entry its key, status name, progress, downloaded as 1 or 0, and path.
        out.writeString(directory);
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeString(entry.getKey());
            out.writeString(item.status.name());
            out.writeInt(item.progress);
            out.writeInt(item.downloaded ? 1 : 0);
            out.writeString(item.filePath);
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            AudioCacheMap map = new AudioCacheMap();
            // The parceled directory replaces the one the constructor derived.
            map.directory = in.readString();
            for (int count = in.readInt(); count > 0; count--) {
                // item() adds each key in turn, so the sender's order is restored.
                CacheItem item = map.item(in.readString());
                item.status = CacheItem.Status.valueOf(in.readString());
                item.progress = in.readInt();
                item.downloaded = in.readInt() != 0;
                item.filePath = in.readString();
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
