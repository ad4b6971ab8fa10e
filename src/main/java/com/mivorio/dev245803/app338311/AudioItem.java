package com.mivorio.dev245803.app338311;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: where it plays from, what it is called, and what kind of source it is.
 */
public class AudioItem implements Parcelable {

    /** The kinds of entry the stations' track_types arrays name. */
    public enum TrackType {
        /** A live stream from a stream server. */
        STREAM("stream"),
        /** A remote playlist file that expanding turns into its tracks. */
        PLAYLIST("playlist"),
        /** An audio file in the app's assets, under the playlist's folder. */
        ASSET("asset"),
        /** An audio file at a URL. */
        URL("url");

        final String name;

        TrackType(String name) {
            this.name = name;
        }

        /** The type a track_types entry names; an unknown name is a file at a URL. */
        static TrackType fromName(String name) {
            for (TrackType type : values()) {
                if (type.name.equalsIgnoreCase(name)) return type;
            }
            return URL;
        }

        public boolean isLiveStream() {
            return this == STREAM;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.URL);

    private final String uri;
    private final String title;
    private final String description;
    private final TrackType type;
    String artist;
    String album;
    String year;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public String getUri() {
        return uri;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public TrackType getType() {
        return type;
    }

    public String getArtist() {
        return artist;
    }

    public String getAlbum() {
        return album;
    }

    public String getYear() {
        return year;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** Only files at a URL can be downloaded into the cache. */
    public boolean isDownloadable() {
        return type == TrackType.URL && hasUrl();
    }

    /** Whether the track's address is a web URL that others can open. */
    public boolean hasUrl() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /** The same track: same address and title. */
    public boolean matches(AudioItem other) {
        return other != null && equal(uri, other.uri) && equal(title, other.title);
    }

    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        return a == null ? b == null : a.matches(b);
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    TrackType.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
