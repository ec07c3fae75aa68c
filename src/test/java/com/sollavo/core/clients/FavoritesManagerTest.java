/*
 * Checks that likes kept by FavoritesManager outlive the instance that set them, that liking a
 * show twice leaves one entry, and that unliking the show leaves the liked song in place.
 */
package com.sollavo.core.clients;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sollavo.core.models.Rating;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.SongModel;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class FavoritesManagerTest {

    @Test
    public void likedShowAndSongAreKeptUntilUnliked() throws Exception {
        ShowModel show = new ShowModel(new JSONObject().put("id", "s1").put("name", "Morning Show"));
        SongModel song = new SongModel(new JSONObject().put("title", "Song").put("artist", "Artist"));
        // Each call uses a new manager, so the counts below only hold if likes are stored outside
        // the instance.
        new FavoritesManager().manage(show, Rating.LIKE);
        new FavoritesManager().manage(song, Rating.LIKE);
        new FavoritesManager().manage(show, Rating.LIKE);

        ArrayList<ShowModel> shows = new FavoritesManager().getLikedShows();
        ArrayList<SongModel> songs = new FavoritesManager().getLikedSongs();
        assertEquals(1, shows.size());
        assertEquals("Morning Show", shows.get(0).getName());
        assertEquals(1, songs.size());
        assertEquals("Artist", songs.get(0).getArtist());

        // The show read back from the list is unliked, not the object built above.
        new FavoritesManager().manage(shows.get(0), Rating.UNLIKE);
        assertTrue(new FavoritesManager().getLikedShows().isEmpty());
        assertEquals(1, new FavoritesManager().getLikedSongs().size());
    }
}
