/*
 * Checks that a cancel made before any work is honoured: a cancelled expander still reports
 * cancelled after addTracks and builds with no tracks, and a loader in the CANCELLED state throws
 * IOException on save.
 */
package com.garnotia.life_goes_on_bts_song_offline;

import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.IOException;

/** A cancel that reaches Playlist's expander or loader before it starts. */
public class PlaylistTest {
    @Test
    public void cancelledExpansionStaysCancelledAndCancelledSaveFails() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "name");
        expander.cancel();
        String[] one = {"track"};
        assertTrue(expander.addTracks(one, one, one, one).isCancelled());
        assertTrue(expander.build().tracks.isEmpty());

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader(new Playlist("id", "name"));
        // The state is set directly rather than through a cancel call.
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        assertThrows(IOException.class, () -> loader.save(null, "saved.json"));
    }
}
