/*
 * Launches each playlist screen through AppHost and checks what it shows right after start: the
 * action bar title, the number of rows and one row's title. The fixed screen is also checked for a
 * visible play button and a seek bar.
 */
package com.quaderio.best_country_songs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.support.v7.app.AppCompatActivity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreenStartTest {
    @Test
    public void fixedPlaylistScreenShowsItsTracksAndControls() {
        AppHost host = new AppHost();
        Audio622640 screen = host.launch(Audio622640.class);
        assertEquals("Country Classics", ((AppCompatActivity) screen).getSupportActionBar().getTitle().toString());
        // Audio622640 lists four fixed tracks.
        assertEquals(4, AppHost.list(screen).getAdapter().getItemCount());
        assertEquals("Open Road", AppHost.rowTitle(screen, 0));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertNotNull(screen.findViewById(R.id.seekbar));
    }

    @Test
    public void expandablePlaylistScreenShowsTheExpandedTracks() {
        AppHost host = new AppHost();
        Audio622641 screen = host.launch(Audio622641.class);
        assertEquals("Back Porch Favorites", screen.getSupportActionBar().getTitle().toString());
        // Two clips, the two tracks of more_songs.m3u, and the remote track.
        assertEquals(5, AppHost.list(screen).getAdapter().getItemCount());
        // Index 2 is the first of the m3u tracks, because the two clips take rows 0 and 1.
        assertEquals("Harvest Moon", AppHost.rowTitle(screen, 2));
    }
}
