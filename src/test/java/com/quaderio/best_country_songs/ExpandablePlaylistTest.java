/*
 * Checks how the Audio622641 playlist manager chooses between a saved JSON playlist and expanding
 * the screen's arrays, and which status it reports. The constructor registers one receiver for the
 * PLAYLIST_NOT_LOADED and ERROR broadcasts and collects each STATUS extra into statuses in arrival
 * order, so an empty list means neither broadcast was sent. writeSaved puts a file in the app's
 * private files with its saved time set back by ageMillis, and status() reads the manager's stored
 * PlaylistStatus.
 */
package com.quaderio.best_country_songs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ExpandablePlaylistTest {
    /**
     * The manager's broadcast and action names are this prefix plus broadcast.* or action.*. The
     * STATUS and FILENAME extra keys have no screen part in them.
     */
    private static final String PREFIX = "com.quaderio.best_country_songs.Audio622641.PlaylistManager.";
    private static final String STATUS = "com.quaderio.best_country_songs.PlaylistManager.extra.STATUS";
    private final AppHost host = new AppHost();
    private final List<String> statuses = new ArrayList<String>();

    /**
     * The receiver is registered before any test body runs, so the broadcasts sent during the
     * first launch are caught.
     */
    public ExpandablePlaylistTest() {
        IntentFilter filter = new IntentFilter(PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(PREFIX + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                statuses.add(intent.getStringExtra(STATUS));
            }
        }, filter);
    }

    private File savedFile() {
        return host.app.getFileStreamPath("Audio622641_playlist.json");
    }

    private void writeSaved(long ageMillis, String tracks) throws Exception {
        FileOutputStream out = new FileOutputStream(savedFile());
        // saved is epoch millis minus ageMillis, so 3600000 makes a file one hour old and 25 *
        // 3600000 makes one 25 hours old.
        out.write(("{\"saved\":" + (System.currentTimeMillis() - ageMillis) + ",\"id\":\"com.quaderio.best_country_songs.Audio622641\","
                + "\"name\":\"Audio622641/playlist_1\",\"tracks\":[" + tracks + "]}").getBytes("UTF-8"));
        out.close();
    }

    private PlaylistStatus status() {
        return Audio622641_PlaylistManager.readStatus(host.app);
    }

    @Test
    public void firstOpenExpandsTheArraysAndSavesThem() throws Exception {
        Audio622641 screen = host.launch(Audio622641.class);
        // A first open finds no file. NOT_FOUND is broadcast, and the arrays are expanded into 5
        // rows and written out, so reading the file back gives county_fair.wav as track 3.
        assertEquals(PlaylistStatus.SAVED, status());
        assertEquals("[NOT_FOUND]", statuses.toString());
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.readHeader(host.app, "Audio622641_playlist.json");
        assertEquals("county_fair.wav", file.read(host.app).getItemUri(3));
        assertEquals(5, AppHost.list(screen).getAdapter().getItemCount());
    }

    @Test
    public void aFileSavedWithinADayIsLoadedAsEdited() throws Exception {
        // One hour old is within a day, so the hand-written single track is shown as it is and
        // nothing is broadcast.
        writeSaved(3600000L, "{\"uri\":\"front_porch.wav\",\"title\":\"Edited By Hand\"}");
        Audio622641 screen = host.launch(Audio622641.class);
        assertEquals(1, AppHost.list(screen).getAdapter().getItemCount());
        assertEquals("Edited By Hand", AppHost.rowTitle(screen, 0));
        assertTrue(statuses.isEmpty());
    }

    @Test
    public void aStaleFileOrRefreshExpandsAgainWithProgress() throws Exception {
        // 25 hours is past a day, so STALE is broadcast and the arrays replace the file, bringing
        // back Harvest Moon at row 2.
        writeSaved(25 * 3600000L, "{\"uri\":\"front_porch.wav\",\"title\":\"Old\"}");
        Audio622641 screen = host.launch(Audio622641.class);
        assertEquals("[STALE]", statuses.toString());
        assertEquals("Harvest Moon", AppHost.rowTitle(screen, 2));

        // Playing row 1 first lets the test check that a refresh hands the service a new Playlist
        // object while the current index stays at 1.
        AppHost.list(screen).getLayoutManager().findViewByPosition(1).performClick();
        host.settle();
        Playlist playing = host.audioService.getPlaylist();

        MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        shadowOf(screen).clickMenuItem(R.id.refresh);
        // The refresh item's action view stays expanded while the expansion runs, and collapses
        // once settle lets it finish.
        assertTrue(refresh.isActionViewExpanded());
        host.settle();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(PlaylistStatus.SAVED, status());
        // The service takes the new list and keeps its place in it.
        assertTrue(playing != host.audioService.getPlaylist());
        assertEquals(1, host.audioService.getPlaylist().getCurrentIndex());
        assertEquals(AudioService.PlayerState.Playing, host.audioService.getState());
    }

    @Test
    public void anUnreadableFileIsReportedAndTheArraysAreExpanded() throws Exception {
        // Text that is not JSON makes loading fail, so ERROR_LOADING is broadcast and the 5 array
        // rows are shown instead.
        FileOutputStream out = new FileOutputStream(savedFile());
        out.write("not a playlist".getBytes("UTF-8"));
        out.close();
        Audio622641 screen = host.launch(Audio622641.class);
        assertEquals("[ERROR_LOADING]", statuses.toString());
        assertEquals(5, AppHost.list(screen).getAdapter().getItemCount());
    }

    @Test
    public void cancelReportsCancelledLoadingAndExpanding() {
        // A current playlist is set first. Each new manager gets CANCEL through onStartCommand
        // before its onHandleIntent, so LOAD and EXPAND both meet the cancel at once.
        Audio622641_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder("id", "Audio622641/playlist_1").build());
        for (String action : new String[]{"LOAD", "EXPAND"}) {
            Audio622641_PlaylistManager manager = Robolectric.buildIntentService(Audio622641_PlaylistManager.class).create().get();
            manager.onStartCommand(new Intent(PREFIX + "action.CANCEL"), 0, 1);
            manager.onHandleIntent(new Intent(PREFIX + "action." + action)
                    .putExtra("com.quaderio.best_country_songs.PlaylistManager.extra.FILENAME", "Audio622641_playlist.json"));
        }
        host.settle();
        // There is one status per action, in order, and the stored status is that of the last
        // action, EXPAND.
        assertEquals("[CANCELLED_LOADING, CANCELLED_EXPANDING]", statuses.toString());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());

        // The Audio622640 manager keeps its own status under its own action names, and is
        // cancelled the same way; its EXPAND intent is given no file name extra.
        Audio622640_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder("id", "Audio622640/playlist_0").build());
        Audio622640_PlaylistManager fixed = Robolectric.buildIntentService(Audio622640_PlaylistManager.class).create().get();
        fixed.onStartCommand(new Intent("com.quaderio.best_country_songs.Audio622640.PlaylistManager.action.CANCEL"), 0, 1);
        fixed.onHandleIntent(new Intent("com.quaderio.best_country_songs.Audio622640.PlaylistManager.action.EXPAND"));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio622640_PlaylistManager.getStatus(host.app));
    }
}
