/*
 * Action intents arrive through onStartCommand and become calls on one MediaPlayer at a time.
 * playCurrent releases the old player, picks a data source for the playlist's current item and
 * prepares it asynchronously, and onPrepared then seeks and starts it. Every state change goes
 * through setState, which mirrors the state into the playlist and broadcasts STATE_CHANGED. A PLAY
 * for another playlist is parked in pendingPlaylistId and pendingTrackIndex until the static
 * onPlaylistLoaded hands that playlist over on the main thread.
 */
package com.quaderio.best_country_songs;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays a playlist with MediaPlayer: an asset under the playlist's audio folder, a file, a URL,
 * or the cached download of that URL. Screens bind to it and drive it with action intents; it
 * reports through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    public enum PlayerState { Stopped, Preparing, Playing, Paused }

    private static final String ACTION = "com.quaderio.best_country_songs.audio.action.";
    private static final String EXTRA = "com.quaderio.best_country_songs.extra.";
    private static final String BROADCAST = "com.quaderio.best_country_songs.broadcast.";
    private static final String CACHE_FILE = "audio_cache.dat";

    /**
     * Set in onCreate and cleared in onDestroy; the static onPlaylistLoaded reaches the live
     * instance through it.
     */
    private static AudioService runningService;
    /**
     * Tied to the main looper, so a handed-over playlist is applied on the same thread that runs
     * onStartCommand.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Where the next prepared track starts, in milliseconds.
     */
    public int startPosition;
    /**
     * When true, onPrepared starts a tracked uri from its saved progress instead of from
     * startPosition.
     */
    private boolean resume;
    private Playlist playlist;
    private MediaPlayer player;
    private PlayerState state = PlayerState.Stopped;
    private AudioItem currentItem;
    /**
     * True from onPrepared until releasePlayer; the position, duration, seek and stop paths only
     * touch the player while it is set.
     */
    private boolean prepared;
    private boolean streaming;
    /**
     * Playlist id of a PLAY that is waiting for its playlist, with the requested track index; null
     * when nothing waits.
     */
    private String pendingPlaylistId;
    private int pendingTrackIndex = -1;
    private LocalBroadcastManager broadcaster;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        runningService = this;
    }

    @Override
    public void onDestroy() {
        runningService = null;
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = (intent != null) ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            play(intent);
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getNextAction().equals(action)) {
            // NEXT does nothing when advance reports no next track.
            if ((playlist != null) && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                playCurrent();
            }
        } else if (getPreviousAction().equals(action)) {
            if (playlist != null) {
                playlist.moveToPrevious();
                playCurrent();
            }
        }
        // After the process is killed, the service is not restarted on its own.
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    public String getPreviousAction() {
        return ACTION + "PREVIOUS";
    }

    /**
     * A PLAY for a playlist this service does not hold asks for it through the intent's
     * PLAYLIST_LOAD_INTENT and plays once the manager hands it over (onPlaylistLoaded).
     */
    private void play(Intent intent) {
        int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
        String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
        // A different playlist id only requests a load and returns. Without PLAYLIST_LOAD_INTENT
        // the request is dropped.
        if ((playlistId != null) && ((playlist == null) || !playlistId.equals(playlist.id))) {
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
            if (loadIntent != null) {
                pendingPlaylistId = playlistId;
                pendingTrackIndex = index;
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // A cancelled intent clears the pending id, so no later hand-over starts
                    // playback.
                    pendingPlaylistId = null;
                }
            }
            return;
        }
        if (playlist == null) {
            return;
        }
        // Resuming from a pause restarts the same prepared player at its position. Index -1 or the
        // current index counts as the same track.
        if ((state == PlayerState.Paused) && ((index == -1) || playlist.isCurrentIndex(index))) {
            player.start();
            setState(PlayerState.Playing);
            return;
        }
        // An index the playlist rejects falls back to the current one, or to 0 when the current
        // one is -1: index -1 with current -1 plays track 0.
        playlist.setCurrentIndex(playlist.isValidIndex(index) ? index : Math.max(playlist.getCurrentIndex(), 0));
        playCurrent();
    }

    private void playCurrent() {
        AudioItem item = playlist.getCurrentItem();
        if (item == null) {
            return;
        }
        // Releasing first keeps at most one MediaPlayer alive; prepared stays false until the new
        // player is ready.
        releasePlayer();
        currentItem = item;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            // A downloaded copy wins over the asset or URL, and the track then does not count as
            // streaming.
            String cachedPath = getCachedPath(item);
            streaming = false;
            if (cachedPath != null) {
                player.setDataSource(cachedPath);
            } else if (item.isAsset()) {
                String folder = playlist.audioFolder;
                // Assets are looked up under the playlist's audio folder: folder audio and uri
                // a.mp3 open audio/a.mp3, while an empty or null folder uses the uri alone.
                AssetFileDescriptor fd = getAssets().openFd(((folder != null) && (folder.length() > 0)) ? folder + '/' + item.uri : item.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else {
                player.setDataSource(item.uri);
                // Only a remote URL played without a cached copy counts as streaming; a plain file
                // path does not.
                streaming = item.isRemote();
            }
            // Listeners hear Preparing, the new title and the track index before preparation
            // starts; onPrepared or onError follows later.
            setState(PlayerState.Preparing);
            broadcastNowPlaying();
            broadcast(new Intent(BROADCAST + "TRACK_CHANGED").putExtra(EXTRA + "TRACK_INDEX", playlist.getCurrentIndex()));
            player.prepareAsync();
        } catch (IOException e) {
            releasePlayer();
            setState(PlayerState.Stopped);
            broadcastError(getString(R.string.error_unable_to_play, item.title));
        }
    }

    private String getCachedPath(AudioItem item) {
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(CACHE_FILE);
        // Needs both the complete flag and the file on disk; a flagged file that has been deleted
        // falls back to the asset or URL.
        if ((cacheMap != null) && cacheMap.hasFile(item.uri)) {
            String path = cacheMap.getFilePath(item.uri);
            if (new File(path).exists()) {
                return path;
            }
        }
        return null;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        prepared = true;
        // Example: with resume on and a saved progress of 42000 the player seeks to 42 s; with
        // resume off startPosition is used, and 0 or less starts at the beginning.
        int position = startPosition;
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(CACHE_FILE);
        if (resume && (cacheMap != null) && cacheMap.isTracked(currentItem.uri)) {
            position = cacheMap.getCacheItem(currentItem.uri).progress;
        }
        if (position > 0) {
            mediaPlayer.seekTo(position);
        }
        mediaPlayer.start();
        setState(PlayerState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // A finished track's saved position resets to 0, so resuming it later starts at the
        // beginning.
        saveProgress(0);
        if ((playlist != null) && playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
            playCurrent();
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        releasePlayer();
        setState(PlayerState.Stopped);
        broadcastError(getString(R.string.error_unable_to_play, (currentItem != null) ? currentItem.title : ""));
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void pause() {
        // Pausing while Preparing, Paused or Stopped is ignored.
        if (state == PlayerState.Playing) {
            player.pause();
            saveProgress(player.getCurrentPosition());
            setState(PlayerState.Paused);
        }
    }

    private void stop() {
        if (prepared) {
            saveProgress(player.getCurrentPosition());
        }
        releasePlayer();
        setState(PlayerState.Stopped);
    }

    private void saveProgress(int position) {
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(CACHE_FILE);
        // Untracked uris get no entry here, so playing a track never adds it to the cache.
        if ((cacheMap != null) && (currentItem != null) && cacheMap.isTracked(currentItem.uri)) {
            cacheMap.setProgress(currentItem.uri, position);
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    public void seekTo(int position) {
        // Ignored until the player is prepared; a seek is announced with POSITION_CHANGED.
        if (prepared) {
            player.seekTo(position);
            broadcast(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", position));
        }
    }

    private void setState(PlayerState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        // PLAYER_TYPE is always the ordinal of PlayerType.STREAM, whatever the source.
        broadcast(new Intent(BROADCAST + "STATE_CHANGED").putExtra(EXTRA + "STATE", newState.name()).putExtra(EXTRA + "PLAYER_TYPE", PlayerType.STREAM.ordinal()));
    }

    private void broadcastNowPlaying() {
        broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText()));
    }

    private void broadcastError(String message) {
        broadcast(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message));
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * A LOAD started for a pending PLAY hands its playlist over here, on the manager's thread.
     */
    static void onPlaylistLoaded(final Playlist loaded) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                AudioService service = runningService;
                // The hand-over is dropped unless it is the playlist still waited for and the
                // saved index is valid for it; a dropped hand-over leaves the pending id in place.
                if ((service != null) && (loaded != null) && loaded.id.equals(service.pendingPlaylistId) && loaded.isValidIndex(service.pendingTrackIndex)) {
                    // Cleared before playing, so a second hand-over of the same playlist does not
                    // restart it.
                    service.pendingPlaylistId = null;
                    service.setPlaylist(loaded);
                    loaded.setCurrentIndex(service.pendingTrackIndex);
                    service.playCurrent();
                }
            }
        });
    }

    static void onPlaylistExpanded(Playlist playlist) {
        onPlaylistLoaded(playlist);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist newPlaylist) {
        playlist = newPlaylist;
        if (playlist != null) {
            // The new playlist starts with the service's current state, since setState only
            // updates the playlist held at that moment.
            playlist.playerState = state;
        }
    }

    public void setResume(boolean resume) {
        this.resume = resume;
    }

    public PlayerState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    public boolean isStreaming() {
        return streaming;
    }

    public boolean isPrepared() {
        return prepared;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return (currentItem != null) ? currentItem.title : "";
    }

    public int getDuration() {
        // Both this and getCurrentPosition return -1 until the player is prepared.
        return prepared ? player.getDuration() : -1;
    }

    public int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist the modes read as OFF and SEQUENTIAL, and setRepeatMode has no
        // effect.
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
