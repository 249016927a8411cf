/*
 * Handles playlist load, expand and save requests one intent at a time on an IntentService worker
 * thread, and reports each result as a local broadcast. Each step records a PlaylistStatus both in
 * a volatile field and in private SharedPreferences, so static helpers such as getStatus and
 * isLoadingOrExpanding can check progress from any context. Loaded or expanded playlists are held
 * in the static currentPlaylist, which EXPAND reads as its source and SAVE writes out. EXPAND and
 * SAVE therefore depend on an earlier LOAD, EXPAND or setCurrentPlaylist call. A CANCEL intent is
 * caught in onStartCommand on the main thread, which flags the running loader or builder and stops
 * the service.
 */
package com.quaderio.best_country_songs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio622640_PlaylistManager extends IntentService {
    /**
     * Static, so it is shared by every instance and outlives a destroyed service; it is the
     * playlist that EXPAND and SAVE work on.
     */
    private static Playlist currentPlaylist;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * These are written on the worker thread and read by onStartCommand and onDestroy on the main
     * thread, which is why they are volatile.
     */
    private volatile Playlist.PlaylistFile playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * Set only by a CANCEL intent; LOAD checks it after loading and EXPAND checks it before
     * building.
     */
    private volatile boolean cancelled;

    public Audio622640_PlaylistManager() {
        super("Audio622640_PlaylistManager");
    }

    /**
     * Builds an explicit LOAD intent with a max age of 0, which turns off the staleness check in
     * loadPlaylist; an intent without that extra gets a one-day default instead.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent("com.quaderio.best_country_songs.Audio622640.PlaylistManager.action.LOAD", null, context, Audio622640_PlaylistManager.class);

        intent.putExtra("com.quaderio.best_country_songs.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.quaderio.best_country_songs.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Reads the header first so the save time can be checked before the body is parsed. Returns
     * null on cancel, loader error, stale file, missing file or I/O error, and sets a matching
     * status for all of these except cancel and loader error, which leave LOADING in place.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist playlist = null;

        playlistLoader = new Playlist.PlaylistFile();
        if (playlistLoader != null) try {
            long now = System.currentTimeMillis();

            playlistLoader.readHeader(this, fileName);
            if ((playlistLoader.isCancelled()) || (playlistLoader.hasError())) {
                return playlist;
            }
            // Age is measured from the time taken before the header was read; with maxAgeMillis
            // 86,400,000, a file saved 90,000,000 ms earlier is stale, and so is one whose save
            // time lies in the future (negative age).
            long age = now - playlistLoader.savedTimeMillis;

            if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis))) {
                setStatus(PlaylistStatus.STALE);
                return playlist;
            }
            playlist = playlistLoader.read(this);

            setStatus(PlaylistStatus.FRESH);
            // AudioService is told before onHandleIntent makes the playlist current and broadcasts
            // it.
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when the key has never been written; otherwise the stored enum name is
     * mapped back with valueOf.
     */
    static PlaylistStatus getStatus(ContextWrapper wrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        // The file name must match the one in saveStatus.
        SharedPreferences preferences = wrapper.getSharedPreferences("com.quaderio.best_country_songs.Audio622640.PlaylistManager", Context.MODE_PRIVATE);

        if ((preferences != null) &&
                (preferences.contains("STATUS"))) {
            playlistStatus = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    /**
     * Common prefix of the action strings; the extra keys use a different prefix without the
     * Audio622640 segment, so they cannot be built from it.
     */
    public static String getActionPrefix() {
        return "com.quaderio.best_country_songs.Audio622640.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty name fails with ERROR_SAVING before any file work.
     * Otherwise the status goes to SAVING, then either to SAVED with a PLAYLIST_SAVED broadcast or
     * to ERROR_SAVING with an ERROR broadcast.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if ((playlist == null) || (fileName == null) || ("".equals(fileName))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);

        // Storing the writer in playlistLoader lets a CANCEL reach it; onDestroy leaves it alone
        // while the status is SAVING.
        playlistLoader = new Playlist.PlaylistFile(playlist);

        if (playlistLoader == null) {
            return;
        }
        try {
            playlistLoader.write(this, fileName);

            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(fileName);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * Every status change goes through here so that the field and the stored copy read by
     * getStatus stay in step.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus("STATUS", newStatus);
    }

    private void broadcastPlaylistSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.quaderio.best_country_songs.Audio622640.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.quaderio.best_country_songs.PlaylistManager.extra.FILENAME", fileName);

        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences preferences = getSharedPreferences("com.quaderio.best_country_songs.Audio622640.PlaylistManager", Context.MODE_PRIVATE);

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so the status is stored before the next step or
                // broadcast runs.
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status so receivers can tell which operation failed; the file name and
     * playlist id are added only when they are not null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.quaderio.best_country_songs.Audio622640.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.quaderio.best_country_songs.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null) {
            intent.putExtra("com.quaderio.best_country_songs.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            intent.putExtra("com.quaderio.best_country_songs.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        return getStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus playlistStatus = getStatus(wrapper);

        return (playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus playlistStatus = getStatus(wrapper);

        return (playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // When the service is destroyed, an unfinished read or write is marked cancelled unless
        // the status is SAVING, so a save is left to finish.
        if ((status != PlaylistStatus.SAVING) && (playlistLoader != null) && ((playlistLoader.isReading()) || (playlistLoader.isWriting()))) {
            playlistLoader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
        }
        if ((playlistExpander != null) && ((playlistExpander.isStarted()) || (playlistExpander.isRunning()))) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();

            // LOAD sets LOADING and then sends one broadcast: ERROR on cancel or a missing name,
            // PLAYLIST_LOADED on success, or PLAYLIST_NOT_LOADED carrying the status loadPlaylist
            // left, such as STALE or NOT_FOUND.
            if ("com.quaderio.best_country_songs.Audio622640.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String fileName = intent.getStringExtra("com.quaderio.best_country_songs.PlaylistManager.extra.FILENAME");
                // When the extra is missing, the maximum age is 86,400,000 ms, which is 24 hours.
                long maxAgeMillis = intent.getLongExtra("com.quaderio.best_country_songs.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                if ((fileName != null) && (!"".equals(fileName))) {
                    Playlist loaded = loadPlaylist(fileName, maxAgeMillis);
                    // Cancellation is checked even when a playlist came back, so a cancel during
                    // loading discards the result; playlistExpander here may still hold the
                    // builder from an earlier EXPAND.
                    if ((cancelled) || ((playlistLoader != null) && (playlistLoader.isCancelled())) || ((playlistExpander != null) && (playlistExpander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (loaded != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction("com.quaderio.best_country_songs.Audio622640.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        loadedIntent.addCategory("android.intent.category.DEFAULT");
                        // Set before the broadcast so that receivers calling getCurrentPlaylist
                        // see the new playlist.
                        currentPlaylist = loaded;
                        loadedIntent.putExtra("com.quaderio.best_country_songs.PlaylistManager.extra.FILENAME", fileName);
                        loadedIntent.putExtra("com.quaderio.best_country_songs.PlaylistManager.extra.PLAYLIST_ID", loaded.id);
                        broadcastManager.sendBroadcast(loadedIntent);
                    } else {
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction("com.quaderio.best_country_songs.Audio622640.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                        notLoadedIntent.putExtra("com.quaderio.best_country_songs.PlaylistManager.extra.STATUS", status.name());
                        notLoadedIntent.putExtra("com.quaderio.best_country_songs.PlaylistManager.extra.FILENAME", fileName);
                        broadcastManager.sendBroadcast(notLoadedIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else   if ("com.quaderio.best_country_songs.Audio622640.PlaylistManager.action.EXPAND".equals(action)) {
                // EXPAND rebuilds currentPlaylist, keeping its id and metadata, with tracks from
                // four string-array resources whose ids come in the intent.
                setStatus(PlaylistStatus.EXPANDING);

                Playlist source = currentPlaylist;
                if (source != null) {
                    String playlistId = source.id;

                    // Each resource id defaults to 0 when its extra is missing.
                    int filesResId = intent.getIntExtra("com.quaderio.best_country_songs.PlaylistManager.extra.FILES_RES_ID", 0);

                    int titlesResId = intent.getIntExtra("com.quaderio.best_country_songs.PlaylistManager.extra.TITLES_RES_ID", 0);

                    int descriptionsResId = intent.getIntExtra("com.quaderio.best_country_songs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);

                    int trackTypesResId = intent.getIntExtra("com.quaderio.best_country_songs.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    String saveFileName = intent.getStringExtra("com.quaderio.best_country_songs.PlaylistManager.extra.FILENAME");

                    // A null file name passes the empty check, so a save is then attempted and
                    // savePlaylist reports ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(saveFileName)) && (intent.getBooleanExtra("com.quaderio.best_country_songs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

                    Playlist expanded = null;
                    Intent expandedIntent;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, source.id);
                        return;
                    } else if (source != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            playlistExpander = new Playlist.PlaylistBuilder(source.id, source.name);

                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResId);

                                String[] titles = resources.getStringArray(titlesResId);

                                String[] descriptions = resources.getStringArray(descriptionsResId);

                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                Playlist.PlaylistBuilder builder = playlistExpander;
                                builder.description = source.description;
                                builder.category = source.category;
                                builder.author = source.author;
                                builder.version = source.version;
                                expanded = builder.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel that reached the builder while it ran takes priority over any
                    // result.
                    if ((playlistExpander != null) && (playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, playlistId);
                    } else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told, the playlist becomes current and PLAYLIST_EXPANDED
                        // is sent before the optional save, so listeners learn of the expansion
                        // even if saving then fails.
                        AudioService.onPlaylistExpanded(expanded);

                        expandedIntent = new Intent();
                        expandedIntent.setAction("com.quaderio.best_country_songs.Audio622640.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        expandedIntent.addCategory("android.intent.category.DEFAULT");
                        currentPlaylist = expanded;
                        expandedIntent.putExtra("com.quaderio.best_country_songs.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                        broadcastManager.sendBroadcast(expandedIntent);

                        if (saveAfterExpanding) savePlaylist(expanded, saveFileName);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);

                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.quaderio.best_country_songs.Audio622640.PlaylistManager.action.SAVE".equals(action)) {
                // SAVE writes whatever currentPlaylist holds; when it holds nothing, savePlaylist
                // reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.quaderio.best_country_songs.PlaylistManager.extra.FILENAME"));
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is handled here on the main thread because queued intents run only after the
        // current one finishes. The intent still goes on to super, but onHandleIntent has no
        // branch for the CANCEL action.
        if ((intent != null) &&
                ("com.quaderio.best_country_songs.Audio622640.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
            cancelled = true;

            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
