/*
 * Loads, expands and saves a playlist on a background worker thread, one queued request at a time,
 * and reports each result as a local broadcast. LOAD reads a saved file into the shared current
 * playlist. EXPAND rebuilds that playlist with tracks from four string-array resources and can
 * then save it. SAVE writes the current playlist to a file. Each step records a status both in a
 * field and in shared preferences, so the static helpers can check progress from other components.
 * A CANCEL request skips the queue and flags the active loader or builder.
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

public class Audio622641_PlaylistManager
  extends IntentService
{
  /**
   * Static so that it survives between requests and can be read by static callers; LOAD and EXPAND
   * replace it, while EXPAND and SAVE read it.
   */
  private static Playlist currentPlaylist;
  private LocalBroadcastManager broadcastManager;
  /**
   * Volatile because onStartCommand sets it on the main thread while onHandleIntent reads it on
   * the worker thread.
   */
  private volatile boolean cancelled;
  /**
   * Set only while an EXPAND runs; onStartCommand and onDestroy cancel it from the main thread.
   */
  private volatile Playlist.PlaylistBuilder expander;
  /**
   * Holds the reader during LOAD and the writer during a save, so a cancel can reach whichever is
   * active.
   */
  private volatile Playlist.PlaylistFile fileLoader;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Audio622641_PlaylistManager()
  {
    super("Audio622641_PlaylistManager");
  }

  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent("com.quaderio.best_country_songs.Audio622641.PlaylistManager.action.LOAD", null, context, Audio622641_PlaylistManager.class);
    intent.putExtra("com.quaderio.best_country_songs.PlaylistManager.extra.FILENAME", filename);
    // A max age of zero turns off the staleness check in loadPlaylist, because that check only
    // runs for a positive max age.
    intent.putExtra("com.quaderio.best_country_songs.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  private Playlist loadPlaylist(String filename, long maxAgeMillis)
  {
    this.fileLoader = new Playlist.PlaylistFile();
    Playlist.PlaylistFile loader = this.fileLoader;
    Playlist playlist = null;
    if (loader != null)
    {
      PlaylistStatus errorStatus;
      try
      {
        long now = System.currentTimeMillis();
        this.fileLoader.readHeader(this, filename);
        // If the header read was cancelled or hit an error, null is returned and the status stays
        // LOADING; onHandleIntent then reports it as not loaded or as cancelled.
        if ((!this.fileLoader.isCancelled()) && (!this.fileLoader.hasError()))
        {
          // With the default max age of 86400000 ms, a file saved 2 days ago gives an age of
          // 172800000, which exceeds the limit and so yields STALE.
          long age = now - this.fileLoader.savedTimeMillis;
          // A positive max age rejects files older than it or dated in the future
          if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
          {
            setStatus(PlaylistStatus.STALE);
            return playlist;
          }
          playlist = this.fileLoader.read(this);
          setStatus(PlaylistStatus.FRESH);
          // AudioService is told before onHandleIntent stores the playlist and sends
          // PLAYLIST_LOADED.
          AudioService.onPlaylistLoaded(playlist);
        }
        return playlist;
      }
      catch (FileNotFoundException e)
      {
        errorStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException e)
      {
        e.printStackTrace();
        errorStatus = PlaylistStatus.ERROR_LOADING;
      }
      setStatus(errorStatus);
    }
    return playlist;
  }

  static PlaylistStatus readStatus(ContextWrapper wrapper)
  {
    PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = wrapper.getSharedPreferences("com.quaderio.best_country_songs.Audio622641.PlaylistManager", Context.MODE_PRIVATE);
    // The stored string comes from an enum name written by writeStatus, so valueOf maps it back; a
    // string that names no constant makes valueOf throw IllegalArgumentException.
    return (preferences != null) && (preferences.contains("STATUS"))
        ? PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name())) : defaultStatus;
  }

  public static String getActionPrefix()
  {
    return "com.quaderio.best_country_songs.Audio622641.PlaylistManager.";
  }

  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  private void setStatus(PlaylistStatus newStatus)
  {
    // The field feeds the STATUS extra of broadcasts, and the stored copy feeds the static status
    // checks.
    this.status = newStatus;
    writeStatus("STATUS", newStatus);
  }

  static boolean isExpanding(ContextWrapper wrapper)
  {
    return readStatus(wrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper wrapper)
  {
    PlaylistStatus savedStatus = readStatus(wrapper);
    return (savedStatus == PlaylistStatus.LOADING) || (savedStatus == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper wrapper)
  {
    PlaylistStatus savedStatus = readStatus(wrapper);
    return (savedStatus == PlaylistStatus.SAVING) || (savedStatus == PlaylistStatus.EXPANDING);
  }

  private void writeStatus(String key, PlaylistStatus value)
  {
    SharedPreferences preferences = getSharedPreferences("com.quaderio.best_country_songs.Audio622641.PlaylistManager", Context.MODE_PRIVATE);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString(key, value.name());
        // commit writes synchronously, so the new status can be read as soon as setStatus returns.
        editor.commit();
      }
    }
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // A save in progress is left to finish; only reads, writes outside SAVING, and a running
    // builder are cancelled.
    if ((this.status != PlaylistStatus.SAVING) && (this.fileLoader != null) && ((this.fileLoader.isReading()) || (this.fileLoader.isWriting())))
      this.fileLoader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
    if ((this.expander != null) && ((this.expander.isStarted()) || (this.expander.isRunning())))
      this.expander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent == null)
      return;
    String action = intent.getAction();
    if ("com.quaderio.best_country_songs.Audio622641.PlaylistManager.action.LOAD".equals(action))
    {
      // LOADING is recorded first so that isLoadingOrExpanding reports true for the whole load.
      setStatus(PlaylistStatus.LOADING);
      String filename = intent.getStringExtra("com.quaderio.best_country_songs.PlaylistManager.extra.FILENAME");
      // When the extra is absent, the default of one day applies; createLoadIntent always passes
      // 0, which turns the age check off.
      long maxAgeMillis = intent.getLongExtra("com.quaderio.best_country_songs.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
      if ((filename == null) || ("".equals(filename)))
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
        return;
      }
      Playlist playlist = loadPlaylist(filename, maxAgeMillis);
      // The result counts only if none of the three cancel paths fired; otherwise the outcome is
      // CANCELLED_LOADING, even when a playlist was read.
      if ((!this.cancelled) && ((this.fileLoader == null) || (!this.fileLoader.isCancelled())) && ((this.expander == null) || (!this.expander.isCancelled())))
      {
        if (playlist == null)
        {
          Intent notLoadedIntent = new Intent();
          notLoadedIntent.setAction("com.quaderio.best_country_songs.Audio622641.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
          notLoadedIntent.addCategory("android.intent.category.DEFAULT");
          // The status tells receivers why nothing loaded: NOT_FOUND, STALE, ERROR_LOADING, or
          // LOADING when the header read failed without an exception.
          notLoadedIntent.putExtra("com.quaderio.best_country_songs.PlaylistManager.extra.STATUS", this.status.name());
          notLoadedIntent.putExtra("com.quaderio.best_country_songs.PlaylistManager.extra.FILENAME", filename);
          this.broadcastManager.sendBroadcast(notLoadedIntent);
          return;
        }
        Intent loadedIntent = new Intent();
        loadedIntent.setAction("com.quaderio.best_country_songs.Audio622641.PlaylistManager.broadcast.PLAYLIST_LOADED");
        loadedIntent.addCategory("android.intent.category.DEFAULT");
        // The shared playlist is replaced before the broadcast, so receivers that call
        // getCurrentPlaylist see the new one.
        currentPlaylist = playlist;
        loadedIntent.putExtra("com.quaderio.best_country_songs.PlaylistManager.extra.FILENAME", filename);
        loadedIntent.putExtra("com.quaderio.best_country_songs.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
        this.broadcastManager.sendBroadcast(loadedIntent);
        return;
      }
      setStatus(PlaylistStatus.CANCELLED_LOADING);
      broadcastError(filename, null);
      return;
    }
    if ("com.quaderio.best_country_songs.Audio622641.PlaylistManager.action.EXPAND".equals(action))
    {
      setStatus(PlaylistStatus.EXPANDING);
      // EXPAND works on whatever LOAD or setCurrentPlaylist left in the shared field; with none,
      // it fails at once.
      Playlist source = currentPlaylist;
      if (source == null)
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      String playlistId = source.id;
      int filesResId = intent.getIntExtra("com.quaderio.best_country_songs.PlaylistManager.extra.FILES_RES_ID", 0);
      int titlesResId = intent.getIntExtra("com.quaderio.best_country_songs.PlaylistManager.extra.TITLES_RES_ID", 0);
      int descriptionsResId = intent.getIntExtra("com.quaderio.best_country_songs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
      int trackTypesResId = intent.getIntExtra("com.quaderio.best_country_songs.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
      String filename = intent.getStringExtra("com.quaderio.best_country_songs.PlaylistManager.extra.FILENAME");
      // The empty-string test does not catch a null filename: null with the flag set gives true,
      // and savePlaylist then rejects the null and reports ERROR_SAVING.
      boolean saveAfterExpanding = (!"".equals(filename)) && (intent.getBooleanExtra("com.quaderio.best_country_songs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
      Playlist expanded = null;
      if (this.cancelled)
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, source.id);
        return;
      }
      else
      {
        Resources resources = getResources();
        if (resources != null)
        {
          // The builder is kept in the field before any work starts, so a CANCEL that arrives
          // during addTracks can reach it.
          this.expander = new Playlist.PlaylistBuilder(source.id, source.name);
          if (this.expander != null)
          {
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] trackTypes = resources.getStringArray(trackTypesResId);
            Playlist.PlaylistBuilder builder = this.expander;
            builder.title = source.title;
            builder.description = source.description;
            builder.author = source.author;
            builder.language = source.language;
            // The four arrays are passed together; the builder pairs their entries.
            expanded = builder.addTracks(files, titles, descriptions, trackTypes).build();
          }
        }
      }
      // A cancel during building wins over a built result; the expanded playlist is then dropped
      // and never broadcast.
      if ((this.expander != null) && (this.expander.isCancelled()))
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlistId);
        return;
      }
      if (expanded != null)
      {
        setStatus(PlaylistStatus.EXPANDED);
        AudioService.onPlaylistExpanded(expanded);
        Intent expandedIntent = new Intent();
        expandedIntent.setAction("com.quaderio.best_country_songs.Audio622641.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        expandedIntent.addCategory("android.intent.category.DEFAULT");
        // The shared playlist is swapped before the broadcast and before the optional save, so the
        // save writes the expanded version.
        currentPlaylist = expanded;
        expandedIntent.putExtra("com.quaderio.best_country_songs.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
        this.broadcastManager.sendBroadcast(expandedIntent);
        if (saveAfterExpanding)
          savePlaylist(expanded, filename);
        return;
      }
      setStatus(PlaylistStatus.ERROR_EXPANDING);
      broadcastError(null, playlistId);
      return;
    }
    if ("com.quaderio.best_country_songs.Audio622641.PlaylistManager.action.SAVE".equals(action))
    {
      setStatus(PlaylistStatus.SAVING);
      String filename = intent.getStringExtra("com.quaderio.best_country_songs.PlaylistManager.extra.FILENAME");
      // A null current playlist, or a null or empty filename, ends in ERROR_SAVING inside
      // savePlaylist.
      savePlaylist(currentPlaylist, filename);
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // Cancel requests are handled right away instead of waiting in the work queue
    if ((intent != null) && ("com.quaderio.best_country_songs.Audio622641.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      // The flag is checked by onHandleIntent, which also covers a cancel that arrives before the
      // loader or builder exists.
      this.cancelled = true;
      if (this.fileLoader != null)
        this.fileLoader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
      if (this.expander != null)
        this.expander.cancel();
      stopSelf();
    }
    // The CANCEL intent still goes to the queue, but onHandleIntent has no branch for its action,
    // so it does nothing there.
    return super.onStartCommand(intent, flags, startId);
  }

  private void savePlaylist(Playlist playlist, String filename)
  {
    if ((playlist != null) && (filename != null) && (!"".equals(filename)))
    {
      setStatus(PlaylistStatus.SAVING);
      // Kept in the shared loader field so a CANCEL can mark the write cancelled; onDestroy skips
      // it while the status is SAVING.
      this.fileLoader = new Playlist.PlaylistFile(playlist);
      if (this.fileLoader == null)
        return;
      try
      {
        this.fileLoader.write(this, filename);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(filename);
        return;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
    // Reached when the input is rejected or the write throws; a successful write returns before
    // this point.
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  private void broadcastError(String filename, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("com.quaderio.best_country_songs.Audio622641.PlaylistManager.broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
    // The status carries the specific failure kind, since every error shares one broadcast action.
    intent.putExtra("com.quaderio.best_country_songs.PlaylistManager.extra.STATUS", this.status.name());
    // Filename and playlist id are added only when known; LOAD errors give the filename and EXPAND
    // errors give the id.
    if (filename != null)
      intent.putExtra("com.quaderio.best_country_songs.PlaylistManager.extra.FILENAME", filename);
    if (playlistId != null)
      intent.putExtra("com.quaderio.best_country_songs.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    this.broadcastManager.sendBroadcast(intent);
  }

  private void broadcastPlaylistSaved(String filename)
  {
    Intent intent = new Intent();
    intent.setAction("com.quaderio.best_country_songs.Audio622641.PlaylistManager.broadcast.PLAYLIST_SAVED");
    intent.addCategory("android.intent.category.DEFAULT");
    // Receivers match the saved file by this filename; no playlist id is sent.
    intent.putExtra("com.quaderio.best_country_songs.PlaylistManager.extra.FILENAME", filename);
    this.broadcastManager.sendBroadcast(intent);
  }

  static Playlist getCurrentPlaylist()
  {
    // Returns the playlist from the most recent successful LOAD or EXPAND, or from
    // setCurrentPlaylist, or null if none has happened yet.
    return currentPlaylist;
  }
}
