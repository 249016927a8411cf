/*
 * Tests the track info dialog, dialog 2, which item 6 of a row's long-press menu opens on either
 * playlist screen. Asset tags are faked through ShadowMediaMetadataRetriever, keyed by a
 * DataSource built from the asset's descriptor and start offset. A local HttpServer serves the
 * stats page for the live stream row and counts how often it is asked for. Most tests launch a
 * screen through the shared AppHost and destroy it before launching the next one. tearDown clears
 * the descriptor transform and stops the server.
 */
package com.quaderio.best_country_songs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private final AppHost host = new AppHost();
    /**
     * Counts requests for /7.html, so a test can show that the app asks for the stats page only
     * once.
     */
    private final AtomicInteger statsRequests = new AtomicInteger();
    private HttpServer server;

    @After
    public void tearDown() {
        // Clears the descriptor transform set by tag, so it does not carry over into later tests.
        DataSource.reset();
        if (server != null) {
            server.stop(0);
        }
    }

    /**
     * Chooses "track info" on a row, as the long-press menu offers it, and returns the dialog then showing.
     */
    private Dialog trackInfo(Activity screen, int row) {
        // Chooses item 6 for the given row, then settles the host before the dialog is read.
        screen.onContextItemSelected(AppHost.contextItem(screen, row, 6));
        host.settle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // If no dialog was created, getLatestDialog gives null and this line throws instead of
        // failing the assertion.
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /**
     * The text of a section of dialog 2, or null when the section is hidden.
     */
    private static String section(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // A hidden section gives null, so the tests can tell a missing tag apart from an empty one
        // with assertNull.
        return (view.getVisibility() == View.VISIBLE) ? view.getText().toString() : null;
    }

    /**
     * Tags of an asset as the device reads them from its bytes, which sit at the asset's own offset in the package.
     */
    private void tag(String asset, String title, String artist, String album, String year) throws IOException {
        // All assets share the package's descriptor, so the key is built from the start offset.
        // Each asset then gets its own metadata, and the key matches only when the app opens the
        // same asset range.
        DataSource.setFileDescriptorTransform((fd, offset) -> "package@" + offset);
        AssetFileDescriptor fd = host.app.getAssets().openFd(asset);
        DataSource source = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        fd.close();
        // A null title leaves the title tag unset, which tests the fallback to the playlist title.
        if (title != null) {
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, title);
        }
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
    }

    /**
     * Serves this page as /7.html on 127.0.0.1 and points the screen's live stream (row 3) at the server.
     */
    private void serveStats(Audio622640 screen, String page) throws IOException {
        // Port 0 lets the system pick a free port, which is read back from getAddress when the uri
        // is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            // The request is counted before the reply is written, so every request counts, even
            // one whose reply fails.
            statsRequests.incrementAndGet();
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        TrackListAdapter adapter = (TrackListAdapter) AppHost.list(screen).getAdapter();
        // The row's uri points to /stream on this server, and the tests expect the stats to be
        // read from /7.html on the same host and port.
        adapter.getItem(3).uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }

    @Test
    public void assetTrackShowsItsTagsOnEitherScreen() throws IOException {
        tag("Audio622640/playlist_0/open_road.wav", "Open Road (live)", "Hank Miles", "Highway Songs", "1998");
        tag("Audio622641/playlist_1/river_bend.wav", "River Bend (1952 take)", "June Carver", "Creek Side", "2004");
        tag("Audio622641/playlist_1/front_porch.wav", null, "Ida Fenn", "Porch Tunes", "1961");
        // Audio622640 shows the playlist title; Audio622641 the title tag, or the playlist title without one.
        Dialog dialog = trackInfo(host.launch(Audio622640.class), 0);
        // Audio622640 keeps the playlist title, so the "Open Road (live)" tag does not show here.
        assertEquals("Open Road", section(dialog, R.id.title_text));
        assertEquals("Hank Miles", section(dialog, R.id.artist_text));
        assertEquals("Highway Songs", section(dialog, R.id.album_text));
        assertEquals("1998", section(dialog, R.id.year_text));
        assertEquals("A long drive with the windows down.", section(dialog, R.id.description_text));
        // An asset track has no stream stats section.
        assertNull(section(dialog, R.id.shoutcast_text));
        dialog.dismiss();
        // The screen is torn down before the next launch on the same host.
        host.controller.pause().stop().destroy();

        dialog = trackInfo(host.launch(Audio622641.class), 1);
        assertEquals("River Bend (1952 take)", section(dialog, R.id.title_text));
        assertEquals("June Carver", section(dialog, R.id.artist_text));
        assertEquals("Creek Side", section(dialog, R.id.album_text));
        assertEquals("2004", section(dialog, R.id.year_text));
        dialog.dismiss();
        host.controller.pause().stop().destroy();

        // Robolectric prepares a dialog only when it creates it, so the next row gets a fresh screen.
        dialog = trackInfo(host.launch(Audio622641.class), 0);
        // front_porch.wav has no title tag, so the playlist title is shown.
        assertEquals("Front Porch Swing", section(dialog, R.id.title_text));
        assertEquals("Ida Fenn", section(dialog, R.id.artist_text));
    }

    @Test
    public void liveStreamShowsItsListenerStats() throws IOException {
        Audio622640 screen = host.launch(Audio622640.class);
        // The fields map as the expected text shows: 12 listeners, status 1 (online), peak 30,
        // maximum 100, 9 unique listeners, bitrate 128, then the current song.
        serveStats(screen, "<html><body>12,1,30,100,9,128,Honky Tonk Hour</body></html>");
        Dialog dialog = trackInfo(screen, 3);
        // The station title and the current song are joined by a blank line.
        assertEquals("Country Radio Live\n\nHonky Tonk Hour", section(dialog, R.id.title_text));
        assertEquals("The stream is online.\nListeners: 12 (9 unique)\nPeak listeners: 30\nMaximum listeners: 100\nBitrate: 128 kbps",
                section(dialog, R.id.shoutcast_text));
        // A stream row shows no tag sections.
        assertNull(section(dialog, R.id.artist_text));
    }

    @Test
    public void pageThatIsNot7HtmlLeavesTheSectionEmptyAndIsNotAskedAgain() throws IOException {
        Audio622640 screen = host.launch(Audio622640.class);
        // A body without the comma-separated fields does not count as a stats page.
        serveStats(screen, "<html><body>Welcome to the radio</body></html>");
        Dialog dialog = trackInfo(screen, 3);
        assertEquals("Country Radio Live", section(dialog, R.id.title_text));
        assertNull(section(dialog, R.id.shoutcast_text));
        // Only one request was made.
        assertEquals(1, statsRequests.get());
        dialog.dismiss();

        // The bad uri is kept across a recreation of the screen.
        host.controller.recreate();
        host.settle();
        // Recreation replaces the activity, so the new screen is taken from the controller.
        screen = (Audio622640) host.controller.get();
        ((TrackListAdapter) AppHost.list(screen).getAdapter()).getItem(3).uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
        assertNull(section(trackInfo(screen, 3), R.id.shoutcast_text));
        assertEquals(1, statsRequests.get());
    }

    @Test
    public void untaggedOrMissingAssetShowsOnlyTitleAndDescription() {
        Dialog dialog = trackInfo(host.launch(Audio622640.class), 1);
        assertEquals("Dusty Boots", section(dialog, R.id.title_text));
        assertNull(section(dialog, R.id.artist_text));
        host.controller.pause().stop().destroy();

        for (Class<? extends Activity> type : new Class[]{Audio622640.class, Audio622641.class}) {
            Activity screen = host.launch(type);
            AudioItem item = ((TrackListAdapter) AppHost.list(screen).getAdapter()).getItem(1);
            // A uri that names no asset leaves only the row's own title and description in the
            // dialog.
            item.uri = "missing.wav";
            dialog = trackInfo(screen, 1);
            // The expected text comes from the item itself, so the check works for both screens
            // without knowing their rows.
            assertEquals(item.title, section(dialog, R.id.title_text));
            assertEquals(item.description, section(dialog, R.id.description_text));
            assertNull(section(dialog, R.id.artist_text));
            assertNull(section(dialog, R.id.album_text));
            assertNull(section(dialog, R.id.year_text));
            assertNull(section(dialog, R.id.shoutcast_text));
            host.controller.pause().stop().destroy();
        }
    }

    @Test
    public void rotationWhileTheInfoDialogShowsKeepsIt() throws IOException {
        // Row 0 is open_road.wav on Audio622640 and front_porch.wav on Audio622641; only the
        // second has a title tag.
        tag("Audio622640/playlist_0/open_road.wav", null, "Hank Miles", "Highway Songs", "1998");
        tag("Audio622641/playlist_1/front_porch.wav", "Front Porch Swing (demo)", "June Carver", "Creek Side", "2004");
        for (Class<? extends Activity> type : new Class[]{Audio622640.class, Audio622641.class}) {
            Dialog before = trackInfo(host.launch(type), 0);
            host.controller.recreate();
            host.settle();
            // The framework shows a saved dialog again through onCreateDialog and onPrepareDialog; Robolectric's
            // activity shadow keeps no dialogs across a recreation, so the test asks for it as the framework would.
            host.controller.get().showDialog(2);
            Dialog after = ShadowDialog.getLatestDialog();
            // A new dialog instance must be built, and it must show the same text as the one
            // before recreation.
            assertNotSame(before, after);
            assertEquals(section(before, R.id.title_text), section(after, R.id.title_text));
            assertEquals(section(before, R.id.artist_text), section(after, R.id.artist_text));
            assertEquals(section(before, R.id.year_text), section(after, R.id.year_text));
            assertEquals(section(before, R.id.description_text), section(after, R.id.description_text));
            host.controller.pause().stop().destroy();
        }
    }
}
