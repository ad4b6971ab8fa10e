/*
 * Immutable holder for a track's artist, album and year, built by the tag reader and handed to
 * TrackInfoCallback; the getters return the values as given, with no null or empty checks.
 */
package com.mivorio.dev245803.app338311;

/**
 * A track's tags: artist, album and year.
 */
public class ShoutcastInfo {

    private final String artist;
    private final String album;
    private final String year;

    public ShoutcastInfo(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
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
}
