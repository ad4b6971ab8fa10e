package com.mivorio.dev245803.app338311;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * A station's list of tracks with its current track, repeat and shuffle modes, shared by the
 * station screens, their PlaylistManagers and AudioService.
 */
public class Playlist {

    public enum RepeatMode {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    public enum PlaylistMode {
        SEQUENTIAL, SHUFFLE
    }

    /**
     * As a playlist's setting: whether playback goes on to the next track by itself. As the
     * argument of next(): whether the move comes from a finished track or from the listener.
     */
    public enum AdvanceMode {
        AUTOMATIC, MANUAL
    }

    /** Index lookups by URI, keyed by the list itself and URI; cleared before lists are synced. */
    private static final Map<List<Object>, Integer> uriIndexCache = new HashMap<List<Object>, Integer>();
    private static final Random random = new Random();

    private final String id;
    private String title;
    private String owner;
    private int version;
    private String description;
    private String image;
    private String type;
    private String source;
    private int flags;
    private final List<AudioItem> tracks;
    private int currentIndex = -1;
    private RepeatMode repeatMode = RepeatMode.OFF;
    private PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
    private AdvanceMode advanceMode = AdvanceMode.AUTOMATIC;
    private AudioService.State state = AudioService.State.Stopped;

    Playlist(String id, List<AudioItem> tracks) {
        this.id = id;
        this.tracks = tracks;
    }

    public static void clearCache() {
        synchronized (uriIndexCache) {
            uriIndexCache.clear();
        }
    }

    /** Whether any entry of the station's arrays is a remote playlist to expand. */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesResId);
        String[] files = res.getStringArray(filesResId);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.fromName(types[i]) == AudioItem.TrackType.PLAYLIST
                    && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    public String getId() {
        return id;
    }

    /** Assets of the playlist's tracks live in the folder named by its id. */
    public String getFolder() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public int getVersion() {
        return version;
    }

    public String getDescription() {
        return description;
    }

    public String getImage() {
        return image;
    }

    public String getType() {
        return type;
    }

    public String getSource() {
        return source;
    }

    public int getFlags() {
        return flags;
    }

    public List<AudioItem> getTracks() {
        return tracks;
    }

    public int size() {
        return tracks.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < tracks.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? tracks.get(index) : null;
    }

    public String getItemUri(int index) {
        return isValidIndex(index) ? tracks.get(index).getUri() : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < tracks.size(); i++) {
            if (tracks.get(i).matches(item)) return i;
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        List<Object> key = Arrays.<Object>asList(this, uri);
        synchronized (uriIndexCache) {
            Integer cached = uriIndexCache.get(key);
            if (cached != null) return cached;
        }
        int index = -1;
        for (int i = 0; i < tracks.size() && index == -1; i++) {
            if (tracks.get(i).getUri().equals(uri)) index = i;
        }
        synchronized (uriIndexCache) {
            uriIndexCache.put(key, index);
        }
        return index;
    }

    public RepeatMode getRepeatMode() {
        return repeatMode;
    }

    public void setRepeatMode(RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
    }

    public PlaylistMode getPlaylistMode() {
        return playlistMode;
    }

    public void setPlaylistMode(PlaylistMode playlistMode) {
        this.playlistMode = playlistMode;
    }

    /** The player's state for this list's current track. */
    public AudioService.State getState() {
        return state;
    }

    public void setState(AudioService.State state) {
        this.state = state;
    }

    /** The same station's list: the ids are equal. */
    public boolean matches(Playlist other) {
        return other != null && (id == null ? other.id == null : id.equals(other.id));
    }

    /** The same list with the same tracks in the same order. */
    public boolean isIdentical(Object other) {
        if (other == this) return true;
        if (!(other instanceof Playlist) || !matches((Playlist) other)) return false;
        List<AudioItem> otherTracks = ((Playlist) other).tracks;
        if (otherTracks.size() != tracks.size()) return false;
        for (int i = 0; i < tracks.size(); i++) {
            if (!tracks.get(i).matches(otherTracks.get(i))) return false;
        }
        return true;
    }

    /** The other list is this station's list, with tracks of its own, so it may take this one's place. */
    public boolean isReplaceableBy(Playlist other) {
        return matches(other) && other.size() > 0;
    }

    /**
     * Moves to the next track. Repeat one stays on the current track. A finished track moves on
     * only when the playlist advances automatically; past the end, repeat all wraps to the first
     * track, while repeat off ends playback (index -1) after a finished track and stays on the last
     * track after a skip. Shuffle picks another track at random.
     */
    public void next(AdvanceMode trigger) {
        if (tracks.isEmpty() || repeatMode == RepeatMode.ONE_TRACK) return;
        if (trigger == AdvanceMode.AUTOMATIC && advanceMode == AdvanceMode.MANUAL) {
            currentIndex = -1;
        } else if (playlistMode == PlaylistMode.SHUFFLE && tracks.size() > 1) {
            int index = random.nextInt(currentIndex == -1 ? tracks.size() : tracks.size() - 1);
            currentIndex = currentIndex != -1 && index >= currentIndex ? index + 1 : index;
        } else if (currentIndex + 1 < tracks.size()) {
            currentIndex++;
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = 0;
        } else if (trigger == AdvanceMode.AUTOMATIC) {
            currentIndex = -1;
        }
    }

    /** Moves to the previous track; before the first, repeat all wraps to the last. */
    public void previous() {
        if (tracks.isEmpty() || repeatMode == RepeatMode.ONE_TRACK) return;
        if (currentIndex > 0) {
            currentIndex--;
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = tracks.size() - 1;
        } else {
            currentIndex = 0;
        }
    }

    /**
     * Builds playlists. From a Context it is the screens' builder, taking the tracks from the
     * station's resource arrays as they are. From an id and title it is the PlaylistManager's
     * expander: build() turns each remote playlist entry into the tracks it lists, fetching it, and
     * can be cancelled from another thread.
     */
    public static class PlaylistExpander {
        private enum State { IDLE, EXPANDING, WRITING, DONE }

        private String id;
        private String title;
        private String owner;
        private int version;
        private String description;
        private String image;
        private String type;
        private String source;
        private int flags;
        private List<AudioItem> tracks = new ArrayList<AudioItem>();
        private String[][] entries;
        private RepeatMode repeatMode = RepeatMode.OFF;
        private PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
        private AdvanceMode advanceMode = AdvanceMode.AUTOMATIC;
        private volatile State state = State.IDLE;
        private volatile boolean cancelled;

        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public PlaylistExpander setFolder(String folder) {
            id = folder;
            return this;
        }

        /** Takes the tracks from the four resource arrays, one entry per index. */
        public PlaylistExpander setResources(Context context, int filesResId, int titlesResId,
                                             int descriptionsResId, int typesResId) {
            Resources res = context.getResources();
            String[] files = res.getStringArray(filesResId);
            String[] titles = res.getStringArray(titlesResId);
            String[] descriptions = res.getStringArray(descriptionsResId);
            String[] types = res.getStringArray(typesResId);
            tracks = new ArrayList<AudioItem>();
            for (int i = 0; i < files.length; i++) {
                tracks.add(new AudioItem(files[i], titles[i], descriptions[i],
                        AudioItem.TrackType.fromName(types[i])));
            }
            return this;
        }

        public PlaylistExpander setAdvanceMode(AdvanceMode advanceMode) {
            this.advanceMode = advanceMode;
            return this;
        }

        public PlaylistExpander setPlaylistMode(PlaylistMode playlistMode) {
            this.playlistMode = playlistMode;
            return this;
        }

        public PlaylistExpander setRepeatMode(RepeatMode repeatMode) {
            this.repeatMode = repeatMode;
            return this;
        }

        public PlaylistExpander setOwner(String owner) {
            this.owner = owner;
            return this;
        }

        public PlaylistExpander withVersion(int version) {
            this.version = version;
            return this;
        }

        public PlaylistExpander with(List<AudioItem> tracks) {
            this.tracks = new ArrayList<AudioItem>(tracks);
            return this;
        }

        public PlaylistExpander with(String description) {
            this.description = description;
            return this;
        }

        public PlaylistExpander withImage(String image) {
            this.image = image;
            return this;
        }

        public PlaylistExpander withType(String type) {
            this.type = type;
            return this;
        }

        public PlaylistExpander withSource(String source) {
            this.source = source;
            return this;
        }

        public PlaylistExpander withFlags(int flags) {
            this.flags = flags;
            return this;
        }

        /** The station's resource arrays; build() expands them into the tracks, replacing any given. */
        public PlaylistExpander withTracks(String[] files, String[] titles, String[] descriptions,
                                           String[] types) {
            entries = new String[][] {files, titles, descriptions, types};
            return this;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /** True while the entries are being expanded. */
        public boolean isRunning() {
            return state == State.EXPANDING;
        }

        /** True once the entries are expanded, while the playlist is being put together. */
        public boolean isDone() {
            return state == State.WRITING;
        }

        /** The playlist; null when a remote playlist could not be fetched or the expansion was cancelled. */
        public Playlist build() {
            List<AudioItem> built = tracks;
            if (entries != null) {
                state = State.EXPANDING;
                try {
                    built = expand(entries[0], entries[1], entries[2], entries[3]);
                } catch (IOException e) {
                    e.printStackTrace();
                    built = null;
                }
            }
            if (built == null || cancelled) {
                state = State.DONE;
                return null;
            }
            state = State.WRITING;
            Playlist playlist = new Playlist(id, built);
            playlist.title = title;
            playlist.owner = owner;
            playlist.version = version;
            playlist.description = description;
            playlist.image = image;
            playlist.type = type;
            playlist.source = source;
            playlist.flags = flags;
            playlist.repeatMode = repeatMode;
            playlist.playlistMode = playlistMode;
            playlist.advanceMode = advanceMode;
            state = State.DONE;
            return playlist;
        }

        private List<AudioItem> expand(String[] files, String[] titles, String[] descriptions,
                                       String[] types) throws IOException {
            List<AudioItem> expanded = new ArrayList<AudioItem>();
            for (int i = 0; i < files.length && !cancelled; i++) {
                AudioItem.TrackType trackType = AudioItem.TrackType.fromName(types[i]);
                if (trackType == AudioItem.TrackType.PLAYLIST) {
                    expanded.addAll(fetchM3u(files[i], descriptions[i]));
                } else {
                    expanded.add(new AudioItem(files[i], titles[i], descriptions[i], trackType));
                }
            }
            return expanded;
        }

        /**
         * Reads an M3U playlist: each address line is a track, titled by the #EXTINF line before
         * it ("length,Artist - Title"); a negative length marks a live stream.
         */
        private List<AudioItem> fetchM3u(String uri, String description) throws IOException {
            List<AudioItem> items = new ArrayList<AudioItem>();
            HttpURLConnection connection = FileHttpClient.openConnection(uri, null, null, 30000, 60000);
            try {
                if (connection.getResponseCode() >= 400) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + uri);
                }
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(connection.getInputStream(), "UTF-8"));
                String info = null;
                for (String line; (line = reader.readLine()) != null && !cancelled; ) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        info = line.substring(8);
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        String address = new URL(new URL(uri), line).toString();
                        String name = address.substring(address.lastIndexOf('/') + 1);
                        String artist = null;
                        boolean live = false;
                        if (info != null && info.indexOf(',') >= 0) {
                            live = info.startsWith("-");
                            name = info.substring(info.indexOf(',') + 1).trim();
                            int dash = name.indexOf(" - ");
                            if (dash > 0) {
                                artist = name.substring(0, dash);
                                name = name.substring(dash + 3);
                            }
                        }
                        AudioItem item = new AudioItem(address, name, description,
                                live ? AudioItem.TrackType.STREAM : AudioItem.TrackType.URL);
                        item.artist = artist;
                        items.add(item);
                        info = null;
                    }
                }
                reader.close();
            } finally {
                connection.disconnect();
            }
            return items;
        }
    }

    /**
     * Loads a playlist from, and saves it to, a JSON file in the app's files. Its state can be set
     * to CANCELLED from another thread to stop a load.
     */
    public static class PlaylistLoader {
        public enum LoaderState { IDLE, READING, WRITING, DONE, NOT_FOUND, CANCELLED }

        public volatile LoaderState state = LoaderState.IDLE;
        /** When the loaded file was last written, in milliseconds since the epoch. */
        public long lastModified;
        private Playlist playlist;
        private String json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isActive() {
            return state == LoaderState.READING;
        }

        public boolean isPending() {
            return state == LoaderState.WRITING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.NOT_FOUND;
        }

        /** Reads the file; throws FileNotFoundException when there is none. */
        public void load(Context context, String filename) throws IOException {
            if (isCancelled()) return;
            state = LoaderState.READING;
            File file = context.getFileStreamPath(filename);
            InputStream in;
            try {
                in = context.openFileInput(filename);
            } catch (FileNotFoundException e) {
                state = LoaderState.NOT_FOUND;
                throw e;
            }
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int count; (count = in.read(buffer)) != -1 && !isCancelled(); ) {
                    bytes.write(buffer, 0, count);
                }
                json = bytes.toString("UTF-8");
                lastModified = file.lastModified();
            } finally {
                in.close();
            }
            if (!isCancelled()) state = LoaderState.DONE;
        }

        /** The loaded playlist; null before a load or when the file does not hold one. */
        public Playlist toPlaylist(Context context) {
            if (json == null) return null;
            try {
                JSONObject object = new JSONObject(json);
                List<AudioItem> tracks = new ArrayList<AudioItem>();
                JSONArray array = object.getJSONArray("tracks");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject track = array.getJSONObject(i);
                    AudioItem item = new AudioItem(track.getString("uri"), track.optString("title", null),
                            track.optString("description", null),
                            AudioItem.TrackType.valueOf(track.getString("type")));
                    item.artist = track.optString("artist", null);
                    item.album = track.optString("album", null);
                    item.year = track.optString("year", null);
                    tracks.add(item);
                }
                Playlist loaded = new Playlist(object.optString("id", null), tracks);
                loaded.title = object.optString("title", null);
                loaded.version = object.optInt("version");
                loaded.description = object.optString("description", null);
                loaded.image = object.optString("image", null);
                loaded.type = object.optString("type", null);
                loaded.source = object.optString("source", null);
                loaded.flags = object.optInt("flags");
                loaded.setCurrentIndex(object.optInt("currentIndex", -1));
                return loaded;
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }

        /** Writes the playlist given to the constructor. */
        public void save(Context context, String filename) throws IOException {
            state = LoaderState.WRITING;
            try {
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.tracks) {
                    array.put(new JSONObject().put("uri", item.getUri()).put("title", item.getTitle())
                            .put("description", item.getDescription()).put("type", item.getType().name())
                            .put("artist", item.getArtist()).put("album", item.getAlbum())
                            .put("year", item.getYear()));
                }
                JSONObject object = new JSONObject().put("id", playlist.id).put("title", playlist.title)
                        .put("version", playlist.version).put("description", playlist.description)
                        .put("image", playlist.image).put("type", playlist.type)
                        .put("source", playlist.source).put("flags", playlist.flags)
                        .put("currentIndex", playlist.currentIndex).put("tracks", array);
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(object.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
            } catch (JSONException e) {
                throw new IOException(e.toString());
            } finally {
                state = LoaderState.DONE;
            }
        }
    }
}
