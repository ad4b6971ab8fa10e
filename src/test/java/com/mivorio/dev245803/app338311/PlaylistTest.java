/*
 * Checks Playlist behaviour under Robolectric, building each list through the PlaylistExpander
 * builder from one station's resource arrays. The tests move the current index with
 * setCurrentIndex and next, where -1 means no current track. They also compare lists built from
 * the same folder with and without tracks, and check isExpandable against two stations' type and
 * file arrays.
 */
package com.mivorio.dev245803.app338311;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Robolectric's application resolves the R.array resources that the builder reads.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Builds the list from four parallel arrays of files, titles, descriptions and types. Only the
     * advance mode differs between callers, so two calls give lists with the same folder and the
     * same tracks.
     */
    private Playlist station56640(Playlist.AdvanceMode advanceMode) {
        return new Playlist.PlaylistExpander(context).setFolder("Radio56640/folder")
                .setResources(context, R.array.Radio56640_track_files, R.array.Radio56640_track_titles,
                        R.array.Radio56640_track_descriptions, R.array.Radio56640_track_types)
                .setAdvanceMode(advanceMode).build();
    }

    @Test
    public void nextFollowsTheRepeatAndAdvanceModes() {
        Playlist playlist = station56640(Playlist.AdvanceMode.AUTOMATIC);
        // On a list built for automatic advance, a manual step is expected to leave index 1 where
        // it is. An automatic step from 1 ends at -1, with no current track.
        playlist.setCurrentIndex(1);
        playlist.next(Playlist.AdvanceMode.MANUAL);
        assertEquals(1, playlist.getCurrentIndex());
        playlist.next(Playlist.AdvanceMode.AUTOMATIC);
        assertEquals(-1, playlist.getCurrentIndex());

        Playlist manual = station56640(Playlist.AdvanceMode.MANUAL);
        // The reverse holds on a manual list: an automatic step from 0 ends at -1, while a manual
        // step moves on to 1.
        manual.setCurrentIndex(0);
        manual.next(Playlist.AdvanceMode.AUTOMATIC);
        assertEquals(-1, manual.getCurrentIndex());
        manual.setCurrentIndex(0);
        manual.next(Playlist.AdvanceMode.MANUAL);
        assertEquals(1, manual.getCurrentIndex());
    }

    @Test
    public void shuffleAlwaysMovesToAnotherTrack() {
        Playlist playlist = station56640(Playlist.AdvanceMode.AUTOMATIC);
        playlist.setPlaylistMode(Playlist.PlaylistMode.SHUFFLE);
        playlist.setCurrentIndex(0);
        // Runs ten automatic steps in shuffle mode. Each step must land on a different index from
        // the one before, so shuffle never replays the current track.
        for (int i = 0; i < 10; i++) {
            int before = playlist.getCurrentIndex();
            playlist.next(Playlist.AdvanceMode.AUTOMATIC);
            assertNotEquals(before, playlist.getCurrentIndex());
        }
        // From no current track, the first track may come too.
        boolean first = false;
        // Shuffle is random, so this retries up to 50 times from -1 until index 0 comes up.
        // Resetting to -1 each round keeps the starting point the same. If index 0 could never
        // follow -1, the loop would end with first still false.
        for (int i = 0; i < 50 && !first; i++) {
            playlist.setCurrentIndex(-1);
            playlist.next(Playlist.AdvanceMode.AUTOMATIC);
            first = playlist.getCurrentIndex() == 0;
        }
        assertTrue(first);
    }

    @Test
    public void onlyAStationWithARemotePlaylistIsExpandable() {
        // Station 56639's arrays are expected to expand, and station 56640's are not.
        assertTrue(Playlist.isExpandable(context, R.array.Radio56639_track_types, R.array.Radio56639_track_files));
        assertFalse(Playlist.isExpandable(context, R.array.Radio56640_track_types, R.array.Radio56640_track_files));
    }

    @Test
    public void listsAreComparedByIdAndTracks() {
        Playlist playlist = station56640(Playlist.AdvanceMode.AUTOMATIC);
        Playlist same = station56640(Playlist.AdvanceMode.AUTOMATIC);
        // This list has the same folder as station56640 but no tracks, so it matches by id without
        // being identical. The other folder gives a different id.
        Playlist empty = new Playlist.PlaylistExpander(context).setFolder("Radio56640/folder").build();
        Playlist other = new Playlist.PlaylistExpander(context).setFolder("Radio56641/folder").build();
        // isIdentical needs both id and tracks to agree, while matches needs only the id. An empty
        // list is replaceable by the full one, but not the other way round.
        assertTrue(playlist.isIdentical(same));
        assertTrue(playlist.matches(empty));
        assertFalse(playlist.isIdentical(empty));
        assertFalse(playlist.matches(other));
        assertTrue(empty.isReplaceableBy(playlist));
        assertFalse(playlist.isReplaceableBy(empty));

        // URI lookups are cached per list.
        String uri = playlist.getItemUri(1);
        // indexOfUri maps the URI back to its position in this list, and gives -1 in a list that
        // lacks it.
        assertEquals(1, playlist.indexOfUri(uri));
        assertEquals(-1, empty.indexOfUri(uri));
        // isSameTrack holds for equal tracks taken from two separately built lists, and fails
        // against the empty item.
        assertTrue(AudioItem.isSameTrack(playlist.getItem(0), same.getItem(0)));
        assertFalse(AudioItem.isSameTrack(playlist.getItem(0), AudioItem.empty()));
    }
}
