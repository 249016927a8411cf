/*
 * Drives the download cache end to end, using a JDK HttpServer on a free loopback port that serves
 * fixed responses. A launched screen has its row 2 track pointed at that server, and context-menu
 * entries are then chosen to start, cancel, play or delete a download. Results are read back from
 * the cache service state, the files on disk, local broadcasts and the shown notification. Each
 * test gets a new server from startServer and loses it in stopServer, so URLs built by url() hold
 * only within that test. A restart is mimicked by destroying the activity and the cache service,
 * then building a new AppHost.
 */
package com.quaderio.best_country_songs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The download cache tried from the screens' context menus against a local server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadCacheTest {
    /**
     * Prefix of the app's local broadcast actions and extras; listen() prepends it to short action
     * names.
     */
    private static final String PREFIX = "com.quaderio.best_country_songs.";
    /**
     * 40000 bytes, set to 7 in startServer, so that a cached file can be compared byte for byte
     * with what was served.
     */
    private static final byte[] SONG = new byte[40000];
    private final AppHost host = new AppHost();
    private HttpServer server;

    // song.mp3 is audio, page.mp3 an HTML page, slow.mp3 audio sent 1 KiB every 25 ms for 10 s.
    @Before
    public void startServer() throws IOException {
        Arrays.fill(SONG, (byte) 7);
        // Port 0 lets the system pick a free port, and url() reads the chosen one back, so no
        // fixed port is assumed.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            boolean slow = path.equals("/slow.mp3");
            // Only the Content-Type differs for page.mp3; its body is still SONG, so a refusal can
            // only come from the type.
            exchange.getResponseHeaders().set("Content-Type", path.equals("/page.mp3") ? "text/html" : "audio/mpeg");
            // The declared length matches what is written: 400 blocks of 1024 bytes (409600) for
            // slow.mp3, otherwise the 40000-byte SONG.
            exchange.sendResponseHeaders(200, slow ? 400 * 1024 : SONG.length);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int i = 0; i < (slow ? 400 : 1); ++i) {
                    out.write(slow ? new byte[1024] : SONG);
                    out.flush();
                    // Ordinary files sleep 0. For slow.mp3 the 25 ms pauses add up to 400 * 25 =
                    // 10000 ms, long enough for a cancel to arrive mid-download.
                    Thread.sleep(slow ? 25 : 0);
                }
            } catch (IOException | InterruptedException e) {
                // The client went away.
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    // Audio622640 with its remote track (row 2) pointed at the server.
    private Audio622640 screenWith(String name) {
        Audio622640 screen = host.launch(Audio622640.class);
        ((TrackListAdapter) AppHost.list(screen).getAdapter()).getItem(2).uri = url(name);
        return screen;
    }

    private static void choose(Activity screen, int row, int group) {
        MenuItem item = AppHost.contextItem(screen, row, group);
        assertNotNull("menu entry " + group, item);
        screen.onContextItemSelected(item);
    }

    private void listen(String action, BroadcastReceiver receiver) {
        IntentFilter filter = new IntentFilter(PREFIX + action);
        // An intent matches only if the filter lists every category the intent carries. Adding
        // CATEGORY_DEFAULT lets intents with that category through, and intents with no category
        // match either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(receiver, filter);
    }

    @Test
    public void downloadShowsProgressLandsInTheCacheAndSurvivesARestart() throws IOException {
        Audio622640 screen = screenWith("song.mp3");
        String uri = url("song.mp3");
        final NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        final List<Integer> shown = new ArrayList<>();
        // The notification as the cache service shows it for each PROGRESS report.
        listen("FileDownloader.broadcast.PROGRESS", new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The receiver runs at each delivered report, so it records the notification as it
                // stands at that moment.
                Notification notification = shadowOf(notifications).getNotification(R.id.audio_download_notification);
                shown.add(notification.extras.getInt(Notification.EXTRA_PROGRESS));
                shown.add(notification.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
            }
        });

        choose(screen, 2, 12);
        host.settle();
        // Exactly one pair is expected, progress 40000 of a maximum of 40000, which is a single
        // report for the whole body.
        assertEquals(Arrays.asList(SONG.length, SONG.length), shown);
        File file = new File(host.cacheService.getFilePath(uri));
        assertEquals(host.cacheService.getCacheDirectory(), file.getParent());
        assertArrayEquals(SONG, Files.readAllBytes(file.toPath()));
        assertEquals(CacheItem.CacheState.DOWNLOADED, host.cacheService.getCacheItem(uri).state);
        assertTrue(host.cacheService.hasFile(uri));
        // Once the download is finished, the notification must be gone.
        assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));

        // The app ends and starts again: a new process with a new cache service reads the saved cache.
        host.controller.pause().stop().destroy();
        host.cacheService.onDestroy();
        host.settle();
        AppHost next = new AppHost();
        // url() changed only the first screen's adapter, so the new screen's row 2 is pointed at
        // the same URL before the cache is looked up.
        Audio622640 again = next.launch(Audio622640.class);
        ((TrackListAdapter) AppHost.list(again).getAdapter()).getItem(2).uri = uri;
        assertEquals(CacheItem.CacheState.DOWNLOADED, next.cacheService.getCacheItem(uri).state);
        // Entry 19, the one deleteRemovesTheDownloadedFile uses to delete, is offered for row 2
        // once the new process sees the cached file.
        assertNotNull(AppHost.contextItem(again, 2, 19));
        // Asked again, the cached file is reported at once and the notification goes again.
        next.cacheService.downloadFile(uri);
        assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
    }

    @Test
    public void downloadAndPlayPlaysTheCachedFileWhenDoneThoughAnotherListPlays() throws Exception {
        // Audio622641's saved playlist, its second track on the server.
        String uri = url("song.mp3");
        // The saved time is now, and ExpandablePlaylistTest shows that a file saved within a day
        // is loaded as it is, so the second track keeps the server URL.
        String json = "{\"saved\":" + System.currentTimeMillis() + ",\"id\":\"" + Audio622641.class.getName() + "\",\"name\":\"Audio622641/playlist_1\",\"tracks\":["
                + "{\"uri\":\"front_porch.wav\",\"title\":\"Front Porch Swing\"},{\"uri\":\"" + uri + "\",\"title\":\"Long Way Home\"}]}";
        Files.write(new File(host.app.getFilesDir(), "Audio622641_playlist.json").toPath(), json.getBytes("UTF-8"));
        final List<DataSource> played = new ArrayList<>();
        // Every data source handed to a media player is recorded and reports TRACK_MILLIS as its
        // duration, so the last entry shows what the service played.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(AppHost.TRACK_MILLIS, 0);
        });
        Audio622640 fixed = host.launch(Audio622640.class);
        // Playing row 0 of the fixed list first means the later choice has to switch the service
        // away from a playing list.
        AppHost.list(fixed).getLayoutManager().findViewByPosition(0).performClick();
        host.settle();
        host.controller.pause().stop();

        // Entry 11 on row 1 of the saved list downloads and then plays the track. Playback must
        // read the cached file path, not the URL.
        choose(host.launch(Audio622641.class), 1, 11);
        host.settle();
        assertEquals(AudioService.PlayerState.Playing, host.audioService.getState());
        assertEquals("Long Way Home", host.audioService.getNowPlayingText());
        assertEquals(DataSource.toDataSource(host.cacheService.getFilePath(uri)), played.get(played.size() - 1));

        // And back to the fixed list's remote track while Audio622641's list plays.
        host.controller.pause().stop();
        // other.mp3 has no cached copy yet. After settling, the fixed list's track must play from
        // its cache path, with the service switched back to this list.
        choose(screenWith("other.mp3"), 2, 11);
        host.settle();
        assertEquals(AudioService.PlayerState.Playing, host.audioService.getState());
        assertEquals("Back Forty Blues", host.audioService.getNowPlayingText());
        assertEquals(DataSource.toDataSource(host.cacheService.getFilePath(url("other.mp3"))), played.get(played.size() - 1));
    }

    @Test
    public void offlineTheDownloadDoesNotStartAndLeavesNoNotification() {
        Audio622640 screen = screenWith("song.mp3");
        // With no active network, the choice must end with neither a cached file nor a
        // notification.
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        choose(screen, 2, 12);
        host.settle();
        assertFalse(host.cacheService.hasFile(url("song.mp3")));
        assertNull(shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(R.id.audio_download_notification));
    }

    @Test
    public void cancelStopsTheRunningDownload() throws InterruptedException {
        Audio622640 screen = screenWith("slow.mp3");
        String uri = url("slow.mp3");
        choose(screen, 2, 12);
        // The downloader works on its own thread; CANCEL reaches the same instance as a start command.
        final Intent download = shadowOf(host.app).getNextStartedService();
        IntentServiceController<FileDownloader> controller = Robolectric.buildIntentService(FileDownloader.class, download).create();
        final FileDownloader downloader = controller.get();
        Thread worker = new Thread(() -> downloader.onHandleIntent(download));
        worker.start();
        // Polls up to 500 times at 10 ms each (5 s), idling the main looper each time so that
        // posted work runs, until the item reads DOWNLOADING.
        for (int i = 0; (i < 500) && (host.cacheService.getCacheItem(uri).state != CacheItem.CacheState.DOWNLOADING); ++i) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }

        choose(screen, 2, 13);
        // The intent from entry 13 goes straight to onStartCommand of the running instance, with
        // start id 2 after the first command, while the worker is still inside onHandleIntent.
        downloader.onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 2);
        // Waits at most 5 s, while the slow body takes 10 s to send, so a thread still alive
        // afterwards means the cancel had no effect.
        worker.join(5000);
        assertFalse("download still running", worker.isAlive());
        host.settle();
        controller.destroy();
        assertEquals(CacheItem.CacheState.CANCELLED, host.cacheService.getCacheItem(uri).state);
        // Neither the final file nor the temp file may remain, and entry 12 must be offered again
        // so that the track can be downloaded anew.
        assertFalse(new File(host.cacheService.getFilePath(uri)).exists());
        assertFalse(new File(host.cacheService.getTempPath(uri)).exists());
        assertNotNull(AppHost.contextItem(screen, 2, 12));
    }

    @Test
    public void deleteRemovesTheDownloadedFile() {
        Audio622640 screen = screenWith("song.mp3");
        String uri = url("song.mp3");
        choose(screen, 2, 12);
        host.settle();
        File file = new File(host.cacheService.getFilePath(uri));
        assertTrue(file.exists());

        // Entry 19 deletes the downloaded copy. After that the file and the cache's record of it
        // are gone, and entry 12 returns.
        choose(screen, 2, 19);
        host.settle();
        assertFalse(file.exists());
        assertFalse(host.cacheService.hasFile(uri));
        assertNotNull(AppHost.contextItem(screen, 2, 12));
    }

    @Test
    public void htmlAnswerIsRefusedWithAnError() {
        Audio622640 screen = screenWith("page.mp3");
        String uri = url("page.mp3");
        final List<String> errors = new ArrayList<>();
        // Error broadcasts from the cache carry their text in the PREFIX + extra.ERROR_MESSAGE
        // extra.
        listen("AudioCache.broadcast.ERROR", new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                errors.add(intent.getStringExtra(PREFIX + "extra.ERROR_MESSAGE"));
            }
        });
        choose(screen, 2, 12);
        host.settle();
        assertEquals(CacheItem.CacheState.ERROR, host.cacheService.getCacheItem(uri).state);
        assertFalse(new File(host.cacheService.getFilePath(uri)).exists());
        // Exactly one error is expected, and its text must name the text/html type the server
        // sent; errors.toString() serves as the failure message.
        assertTrue(errors.toString(), (errors.size() == 1) && errors.get(0).contains("text/html"));
    }

    @Test
    public void oldScreenCacheFileIsMergedIntoTheSharedOneAndDeleted() throws IOException {
        String uri = "http://example.com/audio/back_forty_blues.mp3";
        // A map with one complete, DOWNLOADED entry is written to Audio622640_cache.dat, and its
        // audio file is placed at the path that map gives.
        AudioCacheMap old = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        old.setItemComplete(uri, true);
        old.setItemState(uri, CacheItem.CacheState.DOWNLOADED);
        File oldFile = new File(host.app.getFilesDir(), "Audio622640_cache.dat");
        AudioCacheSaver.writeFile(oldFile, old);
        // The directory is created first because Files.write does not create parent directories.
        new File(old.getCacheDirectory()).mkdirs();
        Files.write(new File(old.getFilePath(uri)).toPath(), SONG);

        Audio622640 screen = host.launch(Audio622640.class);
        // Launching the screen must already have merged the per-screen file and removed it.
        assertFalse(oldFile.exists());
        assertNotNull(AppHost.contextItem(screen, 2, 19));
        host.controller.pause().stop().destroy();
        host.cacheService.onDestroy();
        host.settle();
        // Once the services shut down, the shared audio_cache.dat must hold the merged entry.
        assertTrue(AudioCacheLoader.readFile(new File(host.app.getFilesDir(), "audio_cache.dat")).hasFile(uri));
    }
}
