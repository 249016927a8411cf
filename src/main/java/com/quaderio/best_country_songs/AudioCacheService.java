/*
 * Runs an Android service that keeps an AudioCacheMap for the selected cache file and drives
 * downloads, loads, saves and deletions through other services. Requests arrive as onStartCommand
 * actions or as calls through the binder. The results come back as local broadcasts to four inner
 * receivers, which update the current map and re-broadcast them as AudioCache events. A static,
 * process-wide registry holds maps by file name while they are saved, loaded or switched to. A
 * pending-URI set and a counter keep the foreground notification up until the last download ends,
 * and two timestamps decide whether a save is needed.
 */
package com.quaderio.best_country_songs;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service
    implements AudioCacheListener
{
    /**
     * Static so it outlives any one service instance, and created on the first registerCacheMap
     * call. ConcurrentHashMap rejects null keys and values, which is why registerCacheMap skips
     * empty names and removes the entry instead of storing a null map.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Set in onCreate. Every AudioCache broadcast and every receiver registration goes through it,
     * so broadcasting methods need onCreate to have run first.
     */
    LocalBroadcastManager broadcaster;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Name of a cache file whose load waits for the running save to end. The saver receiver loads
     * it on SAVED, CANCELLED or ERROR and then clears it, and loadFile clears it when that name is
     * loaded directly.
     */
    private String queuedFileName;
    /**
     * Counts startForegroundNotification calls not yet matched by onDownloadFinished. When it
     * falls to zero or below it is reset to 0 and the foreground notification goes away.
     */
    private int activeDownloads;
    /**
     * URIs handed to FileDownloader, or reported as DOWNLOADING, that have not finished. The set
     * is null whenever it is empty, so every use checks for null first.
     */
    private Set<String> pendingDownloads;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Gets each status change after the STATUS_CHANGE broadcast has gone out. While it is null,
     * only the broadcast is sent.
     */
    private CacheStatusListener externalListener;
    /**
     * Map for currentFileName. The public item methods delegate to it and fall back to no-ops or
     * defaults once onDestroy has set it to null.
     */
    private AudioCacheMap cacheMap;
    /**
     * Wall-clock milliseconds of the last item status change or completed load.
     */
    private long lastChangeTime;
    /**
     * Changes only when a matching SAVED result arrives, and then takes the value of
     * saveStartTime.
     */
    private long lastSaveTime;
    /**
     * Taken when a save starts rather than when it ends, so changes made while the saver runs
     * still count as unsaved afterwards.
     */
    private long saveStartTime;

    /**
     * Builds the two listeners that every map used as current is given, and a first empty map.
     * That map gets its status listener only in onCreate. Both names start empty, so selectFile
     * treats the first selection as having no current file.
     */
    public AudioCacheService()
    {
        currentFileName = "";
        queuedFileName = "";
        mapDeleteListener = new AudioCacheMap.CacheDeleteListener() {
            @Override
            public final void onFileDeleted(String uri, String path, boolean deleted)
            {
                // deleted is true when the map deleted the file. A failure is reported as an ERROR
                // broadcast with a readable message.
                if(deleted)
                {
                    broadcastDeleted(uri, path);
                    return;
                } else
                {
                    broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                    return;
                }
            }

        };
        cacheMap = new AudioCacheMap(1024, mapDeleteListener);
        // Stamps lastChangeTime first, so the change counts as unsaved. It then broadcasts the uri
        // with the enum constant's name; state READY, for example, is sent as the string "READY".
        broadcastListener = new CacheStatusListener() {
            @Override
            public final void onStatusChanged(String uri, CacheItem.CacheState state)
            {
                lastChangeTime = System.currentTimeMillis();
                Intent intent = new Intent();
                intent.setAction("com.quaderio.best_country_songs.AudioCache.broadcast.STATUS_CHANGE");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("com.quaderio.best_country_songs.extra.STATUS", state.name());
                intent.putExtra("com.quaderio.best_country_songs.extra.FILE", uri);
                broadcaster.sendBroadcast(intent);
                if(externalListener != null)
                    externalListener.onStatusChanged(uri, state);
            }

        };
    }

    /**
     * Same value the service passes to each AudioCacheMap it creates.
     */
    static int defaultCacheSize()
    {
        return 1024;
    }

    /**
     * Each call must be matched by one onDownloadFinished. The notification uses the same id as
     * the PROGRESS updates, so those updates replace it instead of adding a second notification.
     */
    private void startForegroundNotification(Notification notification)
    {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Used when a finished download belongs to a cache file other than the current one, to have
     * AudioCacheUpdater record it in that file. Nothing starts unless all three strings are
     * non-empty. The source intent's extras are copied first, so the three explicit extras
     * override keys of the same name, while others such as AUTOPLAY and AUTOPLAY_INTENT come
     * along.
     */
    private void startUpdater(String cacheFileName, String key, String path, Intent sourceIntent)
    {
        if(cacheFileName != null && !cacheFileName.isEmpty() && key != null && !key.isEmpty() && path != null && !path.isEmpty())
        {
            Intent intent = new Intent("com.quaderio.best_country_songs.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
            if(sourceIntent != null)
                intent.putExtras(sourceIntent.getExtras());
            intent.putExtra("com.quaderio.best_country_songs.extra.AUDIO_CACHE_FILENAME", cacheFileName);
            intent.putExtra("com.quaderio.best_country_songs.extra.KEY", key);
            intent.putExtra("com.quaderio.best_country_songs.extra.PATH", path);
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * A null map removes the entry for fileName, and a null or empty fileName does nothing.
     * Registering under a name already present replaces the earlier map.
     */
    public static void registerCacheMap(String fileName, AudioCacheMap map)
    {
        if(fileName != null && fileName.length() > 0)
        {
            if(cacheMaps == null)
                cacheMaps = new ConcurrentHashMap<>();
            if(cacheMaps != null)
            {
                if(map != null)
                {
                    cacheMaps.put(fileName, map);
                    return;
                }
                cacheMaps.remove(fileName);
            }
        }
    }

    /**
     * Returns null while nothing has been registered, or when the name is empty or unknown.
     */
    public static AudioCacheMap getCacheMap(String fileName)
    {
        if(fileName != null && fileName.length() > 0 && cacheMaps != null)
            return cacheMaps.get(fileName);
        else
            return null;
    }

    /**
     * Flags a cache file as missing in private SharedPreferences, so mergeAndDelete stops asking
     * the loader for it.
     */
    private static void markNotFound(Context context, String fileName)
    {
        if(fileName != null && fileName.length() > 0)
        {
            // The flag key is "notfound_" plus the name, e.g. "notfound_old.cache".
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if(prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null)
                {
                    editor.putBoolean("notfound_" + fileName, true);
                    // apply writes to disk asynchronously, but the new value is visible at once to
                    // isMarkedNotFound, which reads the same preferences file.
                    editor.apply();
                }
            }
        }
    }

    /**
     * Skips a second save of the file already being saved. A different file can still start while
     * one save runs; it replaces savingFileName and saveStartTime, so only the newest save's
     * results are matched. The map is registered under the name before the saver starts, so
     * getCacheMap(fileName) returns it during the save.
     */
    private void startSaver(String fileName, AudioCacheMap map)
    {
        if(fileName != null && fileName.length() > 0 && map != null && !fileName.equals(savingFileName))
        {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCacheMap(fileName, map);
            intent.putExtra("com.quaderio.best_country_songs.extra.FILENAME", fileName);
            savingFileName = fileName;
            // Example: a save starts at 1000 ms, a status change stamps 1500, and SAVED arrives at
            // 2000. lastSaveTime becomes 1000, still below 1500, so the change will be saved
            // again.
            saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Makes fileName's map the current one. If no map is registered, a new empty map is made
     * current, registered at once and loaded. When LOADED comes back, the loader receiver calls
     * this again with merge true, and if the registry then holds a different map, the interim
     * map's entries are merged into it. In both branches both listeners end up on the map that
     * becomes current.
     */
    private void setCurrentFile(String fileName, boolean merge)
    {
        AudioCacheMap map = getCacheMap(fileName);
        if(map == null)
        {
            cacheMap = new AudioCacheMap(1024, mapDeleteListener);
            cacheMap.statusListener = broadcastListener;
            registerCacheMap(fileName, cacheMap);
            loadFile(fileName);
        } else
        {
            map.deleteListener = mapDeleteListener;
            map.statusListener = broadcastListener;
            // merge decides whether the outgoing map's entries are carried into the map being
            // switched to. Without it, the outgoing map is simply replaced.
            if(merge && cacheMap != null && map != cacheMap)
                map.mergeFrom(cacheMap);
            cacheMap = map;
        }
        currentFileName = fileName;
    }

    /**
     * Returns false for a null or empty name and for any name markNotFound has not flagged.
     */
    private static boolean isMarkedNotFound(Context context, String fileName)
    {
        boolean notFound = false;
        if(fileName != null && fileName.length() > 0)
        {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if(prefs != null)
                notFound = prefs.getBoolean("notfound_" + fileName, false);
        }
        return notFound;
    }

    // Merges a cache loaded for merging into the current one and deletes its file.
    private boolean mergeAndDeleteLoaded(String fileName)
    {
        // Returns false and changes nothing if the name is empty, is the current file or has no
        // registered map. Otherwise the loaded map takes over as the current map, with the current
        // entries merged into it, so the combined data is later saved under currentFileName.
        if(fileName != null && fileName.length() > 0 && !fileName.equals(currentFileName))
        {
            AudioCacheMap loadedMap = getCacheMap(fileName);
            if(loadedMap != null)
            {
                loadedMap.deleteListener = mapDeleteListener;
                loadedMap.statusListener = broadcastListener;
                if(loadedMap != cacheMap && cacheMap != null)
                    loadedMap.mergeFrom(cacheMap);
                cacheMap = loadedMap;
                // Registered under the current name before the loaded name's entry is removed
                // below, so the map is never left out of the registry.
                registerCacheMap(currentFileName, cacheMap);
                // getFileStreamPath resolves the name inside the app's private files directory.
                File file = getFileStreamPath(fileName);
                String absolutePath = file.getAbsolutePath();
                if(file.exists())
                {
                    (new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                        @Override
                        public final void onResult(boolean deleted)
                        {
                            // The result of deleting the merged file is ignored.
                        }
                    })).execute(absolutePath);
                }
                // Flagged even though the file was just loaded, so later mergeAndDelete calls for
                // this name are skipped instead of reloading a file that is being deleted.
                markNotFound(this, fileName);
                if(fileName != null && fileName.length() > 0 && cacheMaps != null)
                    cacheMaps.remove(fileName);
                return true;
            }
        }
        return false;
    }

    /**
     * Saves the current map under currentFileName only when there has been a change since the last
     * completed save.
     */
    private void saveIfModified()
    {
        if(hasUnsavedChanges())
        {
            startSaver(currentFileName, cacheMap);
        }
    }

    /**
     * Carries the same FROM_URI and TO_PATH extras as DOWNLOADED, with TO_PATH naming the file
     * already on disk.
     */
    private void broadcastAlreadyInCache(String uri, String path)
    {
        Intent intent = new Intent();
        intent.setAction("com.quaderio.best_country_songs.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.quaderio.best_country_songs.extra.FROM_URI", uri);
        intent.putExtra("com.quaderio.best_country_songs.extra.TO_PATH", path);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Used by selectFile before it switches away from the current file.
     */
    private void saveCurrent()
    {
        registerCacheMap(currentFileName, cacheMap);
        saveFile(currentFileName);
    }

    /**
     * Both stamps start at 0, so nothing counts as changed until a status change or load.
     * lastSaveTime moves only when a SAVED broadcast matches savingFileName, to the time that
     * save started.
     */
    private boolean hasUnsavedChanges()
    {
        // Example: a change at 5000 ms after a save that started at 4000 gives 5000 > 4000, so the
        // result is true. Equal stamps, including both still 0, give false.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Built once and shared. Each caller sets its own content text, and progress set by a PROGRESS
     * update stays on the builder for later builds. setOnlyAlertOnce keeps the repeated updates
     * silent.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if(notificationBuilder == null)
            notificationBuilder = (new NotificationCompat.Builder(getApplicationContext(), "audio_cache")).setContentTitle(getString(R.string.status_downloading)).setCategory("service").setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        return notificationBuilder;
    }

    /**
     * Sets the field back to null when the last URI is removed, so an empty set is never kept.
     */
    private void removePendingDownload(String uri)
    {
        if(pendingDownloads != null)
        {
            pendingDownloads.remove(uri);
            if(pendingDownloads.isEmpty())
                pendingDownloads = null;
        }
    }

    /**
     * Clamping at 0 keeps a surplus finish, such as a second result for the same current-cache
     * download, from leaving the counter negative. When the last download ends, unsaved changes
     * are saved and the notification is removed along with the foreground state.
     */
    private void onDownloadFinished()
    {
        activeDownloads--;
        if(activeDownloads <= 0)
        {
            activeDownloads = 0;
            saveIfModified();
            stopForeground(true);
        }
    }

    // Returns the part after the last '/' (or '\' if there is none).
    private static String fileNameFromPath(String path)
    {
        // Examples: "/sdcard/cache/song.mp3" gives "song.mp3" and "C:\music\a.mp3" gives "a.mp3".
        // A name with no separator comes back unchanged, and null gives "".
        if(path == null)
            return "";
        int lastIndex = path.lastIndexOf('/');
        if(lastIndex < 0)
            lastIndex = path.lastIndexOf('\\');
        if(lastIndex >= 0)
        {
            lastIndex++;
            path = path.substring(lastIndex);
        }
        return path;
    }

    /**
     * Always saves the current map, whatever name is given, so a SAVE_CACHE request naming another
     * file writes the current entries under that name.
     */
    private void saveFile(String fileName)
    {
        startSaver(fileName, cacheMap);
    }

    /**
     * Creates the set on first use. Adding a URI that is already pending changes nothing.
     */
    private void addPendingDownload(String uri)
    {
        if(pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(uri);
    }

    /**
     * Skipped for an empty name or for the file already being loaded. loadingFileName stays set
     * until the loader receiver clears it on a result for that load. Unlike the saver, the loader
     * is started with plain startService.
     */
    final void loadFile(String fileName)
    {
        if(fileName != null && fileName.length() > 0 && !fileName.equals(loadingFileName))
        {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.quaderio.best_country_songs.extra.FILENAME", fileName);
            loadingFileName = fileName;
            startService(intent);
            if(fileName.equals(queuedFileName))
                queuedFileName = "";
        }
    }

    /**
     * This and the item setters below forward to the current map and do nothing once onDestroy has
     * cleared it.
     */
    public final void setProgress(String uri, int progress)
    {
        if(cacheMap != null)
            cacheMap.setProgress(uri, progress);
    }

    public final void setProgressAndState(String uri, int progress, CacheItem.CacheState state)
    {
        if(cacheMap != null)
            cacheMap.setProgressAndState(uri, progress, state);
    }

    public final void setItemState(String uri, CacheItem.CacheState state)
    {
        if(cacheMap != null)
            cacheMap.setItemState(uri, state);
    }

    /**
     * Sent for downloads into the current cache and, from the updater receiver, for downloads
     * recorded in other cache files.
     */
    final void broadcastDownloaded(String uri, String path)
    {
        Intent intent = new Intent();
        intent.setAction("com.quaderio.best_country_songs.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.quaderio.best_country_songs.extra.FROM_URI", uri);
        intent.putExtra("com.quaderio.best_country_songs.extra.TO_PATH", path);
        broadcaster.sendBroadcast(intent);
    }

    public final void setItemComplete(String uri, boolean complete)
    {
        if(cacheMap != null)
            cacheMap.setItemComplete(uri, complete);
    }

    /**
     * Returns true when the URI is already pending, when its cached file exists on disk, or when
     * FileDownloader has been started. Returns false with no map, an empty URI or no connection.
     * Trace: a cache hit raises activeDownloads from 0 to 1, and onDownloadFinished brings it back
     * to 0, which saves changes and removes the notification. A started download holds it at 1
     * until a receiver reports the outcome.
     */
    public final boolean startDownload(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
    {
        // Returns before the counter is raised, so a repeated request neither restarts the
        // download nor adds a second finish.
        if(isPendingDownload(uri))
            return true;
        // Every call that gets past the pending check adds one to activeDownloads. The early
        // returns below take it off again.
        startForegroundNotification(getNotificationBuilder().setContentText("").build());
        if(cacheMap != null && uri != null && uri.length() > 0)
        {
            // overwrite skips this check. The file is then downloaded again even if the cached copy
            // exists.
            if(!overwrite && cacheMap.hasFile(uri))
            {
                String path = cacheMap.getFilePath(uri);
                // A map entry whose file has gone from disk falls through and is downloaded again.
                if((new File(path)).exists())
                {
                    cacheMap.setItemState(uri, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(uri, path);
                    onDownloadFinished();
                    return true;
                }
            }
            if(ConnectionUtil.isConnected())
            {
                cacheMap.setItemState(uri, CacheItem.CacheState.QUEUED);
                (new File(cacheMap.getCacheDirectory())).mkdirs();
                String tempPath = cacheMap.createTempPath(uri);
                cacheMap.setTempPath(uri, tempPath);
                // TO_PATH is the final path in the cache. AUDIO_CACHE_FILENAME tags the download
                // with the file that is current now, so the receiver can still route the result
                // after selectFile has switched files.
                Intent intent = (new Intent(this, FileDownloader.class)).putExtra("com.quaderio.best_country_songs.extra.FROM_URI", uri).putExtra("com.quaderio.best_country_songs.extra.TO_PATH", cacheMap.getFilePath(uri)).putExtra("com.quaderio.best_country_songs.extra.ACCEPT_HEADER", "audio/*").putExtra("com.quaderio.best_country_songs.extra.AUTOPLAY", autoplay).putExtra("com.quaderio.best_country_songs.extra.AUDIO_CACHE_FILENAME", currentFileName).putExtra("com.quaderio.best_country_songs.extra.TIMESTAMP", System.currentTimeMillis());
                if(autoplayIntent != null)
                    intent.putExtra("com.quaderio.best_country_songs.extra.AUTOPLAY_INTENT", autoplayIntent);
                // The downloader always gets OVERWRITE false, whatever overwrite was.
                intent.putExtra("com.quaderio.best_country_songs.extra.OVERWRITE", false);
                ArrayList<String> unacceptableTypes = new ArrayList<>();
                unacceptableTypes.add("text/html");
                intent.putStringArrayListExtra("com.quaderio.best_country_songs.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
                startService(intent);
                // Added after the service is started. The DOWNLOADING broadcast adds it again,
                // which the set ignores.
                addPendingDownload(uri);
                return true;
            }
        }
        // Reached with no map, an empty URI or no connection, and takes back the count added
        // above.
        onDownloadFinished();
        return false;
    }

    /**
     * Returns "" once onDestroy has cleared the map.
     */
    public final String getCacheDirectory()
    {
        if(cacheMap != null)
            return cacheMap.getCacheDirectory();
        else
            return "";
    }

    final void broadcastDeleted(String uri, String path)
    {
        Intent intent = new Intent();
        intent.setAction("com.quaderio.best_country_songs.AudioCache.broadcast.DELETED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.quaderio.best_country_songs.extra.FROM_URI", uri);
        intent.putExtra("com.quaderio.best_country_songs.extra.TO_PATH", path);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Generic error with an empty FILE extra and no message, unlike broadcastErrorMessage.
     */
    final void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction("com.quaderio.best_country_songs.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.quaderio.best_country_songs.extra.FILE", "");
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Asks AudioCacheLoader to load another cache file with MERGE_AND_DELETE set. The loader
     * receiver then merges it through mergeAndDeleteLoaded, flags it on FILE_NOT_FOUND and ignores
     * an ERROR. loadingFileName is not touched, so this load neither blocks nor is matched as a
     * regular load. fileName must not be null.
     */
    public final void mergeAndDelete(String fileName)
    {
        if(fileName.length() > 0 && !isMarkedNotFound(this, fileName) && !fileName.equals(currentFileName))
        {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.quaderio.best_country_songs.extra.FILENAME", fileName);
            intent.putExtra("com.quaderio.best_country_songs.extra.MERGE_AND_DELETE", true);
            startService(intent);
        }
    }

    /**
     * The uri goes into FILE, so listeners can tell which item failed.
     */
    final void broadcastErrorMessage(String uri, String message)
    {
        Intent intent = new Intent();
        intent.setAction("com.quaderio.best_country_songs.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.quaderio.best_country_songs.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.quaderio.best_country_songs.extra.FILE", uri);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * If the name is the current one, nothing happens. With no current name yet, the file becomes
     * current with merge, so entries gathered before any file was chosen carry over. Otherwise the
     * current map is saved first and the switch is made without merge. Example: from "" to
     * "a.cache" merges, and from "a.cache" to "b.cache" saves a.cache and then switches. fileName
     * must not be null.
     */
    public final void selectFile(String fileName)
    {
        if(fileName.length() > 0)
        {
            if(cacheMap != null)
            {
                if(fileName.equals(currentFileName))
                    return;
                if(currentFileName == null || currentFileName.length() <= 0)
                {
                    setCurrentFile(fileName, true);
                    return;
                }
                saveCurrent();
            }
            // Also reached with a null map, which switches without saving.
            setCurrentFile(fileName, false);
        }
    }

    /**
     * False for a null URI or when nothing is pending.
     */
    final boolean isPendingDownload(String uri)
    {
        return pendingDownloads != null && uri != null && pendingDownloads.contains(uri);
    }

    public final boolean downloadFile(String uri)
    {
        return startDownload(uri, false, false, null);
    }

    /**
     * Sends CANCEL only while the item is QUEUED or DOWNLOADING. The downloader's CANCELLED
     * broadcast is then handled by FileDownloaderReceiver, which sets the state and releases the
     * pending count.
     */
    public final void cancelDownload(String uri)
    {
        if(cacheMap != null && uri != null && uri.length() > 0)
        {
            CacheItem.CacheState state = cacheMap.getItemState(uri);
            if(state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING)
            {
                Intent intent = new Intent("com.quaderio.best_country_songs.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.quaderio.best_country_songs.extra.FROM_URI", uri);
                intent.putExtra("com.quaderio.best_country_songs.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.quaderio.best_country_songs.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(intent);
            }
        }
    }

    /**
     * Returns true once a delete is under way, or once no delete is needed, and the outcome
     * arrives later as a DELETED or ERROR broadcast. Returns false with no map, an empty URI, no
     * connection or no file recorded for the URI. An empty path returns true without changing
     * anything.
     */
    public final boolean deleteCachedFile(final String uri)
    {
        if(cacheMap != null && uri != null && uri.length() > 0 && ConnectionUtil.isConnected() && cacheMap.hasFile(uri))
        {
            final String path = cacheMap.getFilePath(uri);
            if(path != null && path.length() > 0)
            {
                if((new File(path)).exists())
                {
                    (new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                        @Override
                        public final void onResult(boolean deleted)
                        {
                            if(deleted)
                            {
                                cacheMap.setItemComplete(uri, false);
                                cacheMap.setItemState(uri, CacheItem.CacheState.READY);
                                broadcastDeleted(uri, path);
                                return;
                            }
                            broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                        }
                    })).execute(path);
                } else
                {
                    // The file is already gone, so the item is reset at once and no broadcast is
                    // sent.
                    cacheMap.setItemComplete(uri, false);
                    cacheMap.setItemState(uri, CacheItem.CacheState.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * With no map, an empty item from CacheItem.empty() is returned instead of null.
     */
    public final CacheItem getCacheItem(String uri)
    {
        if(cacheMap != null)
            return cacheMap.getCacheItem(uri);
        else
            return CacheItem.empty();
    }

    public final boolean isTracked(String uri)
    {
        if(cacheMap != null)
            return cacheMap.isTracked(uri);
        else
            return false;
    }

    public final boolean hasFile(String uri)
    {
        if(cacheMap != null)
            return cacheMap.hasFile(uri);
        else
            return false;
    }

    public final String getFilePath(String uri)
    {
        if(cacheMap != null)
            return cacheMap.getFilePath(uri);
        else
            return "";
    }

    public final String getTempPath(String uri)
    {
        if(cacheMap != null)
            return cacheMap.getTempPath(uri);
        else
            return "";
    }

    /**
     * Sent after a regular load of the current file and after a successful merge-and-delete.
     */
    final void broadcastLoaded(String fileName)
    {
        Intent intent = new Intent();
        intent.setAction("com.quaderio.best_country_songs.AudioCache.broadcast.LOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.quaderio.best_country_songs.extra.FILENAME", fileName);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Used for cancelled loads and cancelled saves alike, which only FILENAME tells apart.
     */
    final void broadcastCancelled(String fileName)
    {
        Intent intent = new Intent();
        intent.setAction("com.quaderio.best_country_songs.AudioCache.broadcast.CANCELLED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.quaderio.best_country_songs.extra.FILENAME", fileName);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Bound clients get a binder wrapping this service and call its public methods directly.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<>(this);
    }

    /**
     * Sets up the notification channel, makes sure the current map is usable and has the status
     * listener, and registers the four receivers, each at most once. Each name field is reset when
     * its receiver is registered, so a stale name cannot block startSaver or loadFile.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        // "notification" is the value of Context.NOTIFICATION_SERVICE.
        notificationManager = (NotificationManager)getSystemService("notification");
        // On API 26 and later the channel must exist before a notification is posted on
        // "audio_cache".
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            // With IMPORTANCE_LOW the notice posts without sound, and VISIBILITY_SECRET keeps it
            // off the lock screen.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // The constructor's map has no status listener yet. Attaching it here makes status changes
        // stamp lastChangeTime and go out as broadcasts.
        if(cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
            cacheMap = new AudioCacheMap(1024, mapDeleteListener);
        cacheMap.statusListener = broadcastListener;
        if(downloaderReceiver == null)
        {
            IntentFilter downloaderFilter = new IntentFilter("com.quaderio.best_country_songs.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.quaderio.best_country_songs.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.quaderio.best_country_songs.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.quaderio.best_country_songs.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.quaderio.best_country_songs.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory("android.intent.category.DEFAULT");
            downloaderReceiver = new FileDownloaderReceiver();
            if(downloaderReceiver != null)
                broadcaster.registerReceiver(downloaderReceiver, downloaderFilter);
        }
        if(saverReceiver == null)
        {
            IntentFilter saverFilter = new IntentFilter("com.quaderio.best_country_songs.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.quaderio.best_country_songs.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.quaderio.best_country_songs.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory("android.intent.category.DEFAULT");
            saverReceiver = new AudioCacheSaverReceiver();
            if(saverReceiver != null)
            {
                broadcaster.registerReceiver(saverReceiver, saverFilter);
                savingFileName = "";
            }
        }
        if(loaderReceiver == null)
        {
            IntentFilter loaderFilter = new IntentFilter("com.quaderio.best_country_songs.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.quaderio.best_country_songs.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.quaderio.best_country_songs.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.quaderio.best_country_songs.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory("android.intent.category.DEFAULT");
            loaderReceiver = new AudioCacheLoaderReceiver();
            if(loaderReceiver != null)
            {
                broadcaster.registerReceiver(loaderReceiver, loaderFilter);
                loadingFileName = "";
            }
        }
        if(updaterReceiver == null)
        {
            IntentFilter updaterFilter = new IntentFilter("com.quaderio.best_country_songs.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.quaderio.best_country_songs.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.quaderio.best_country_songs.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory("android.intent.category.DEFAULT");
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if(updaterReceiver != null)
                broadcaster.registerReceiver(updaterReceiver, updaterFilter);
        }
    }

    /**
     * Receivers are unregistered before the final save, so the saver's result for that save is no
     * longer received here. savingFileName has just been reset, so that save is not skipped as a
     * duplicate. Listeners are detached last, so a map kept in the static registry stops calling
     * back into this service.
     */
    @Override
    public void onDestroy()
    {
        if(downloaderReceiver != null)
        {
            broadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if(saverReceiver != null)
        {
            broadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if(loaderReceiver != null)
        {
            broadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if(updaterReceiver != null)
        {
            broadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfModified();
        if(cacheMap != null)
        {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    /**
     * START only keeps the service started, and SET_ITEM is accepted and ignored. SAVE_CACHE and
     * LOAD_CACHE fall back to the current file when FILENAME is missing or empty. DOWNLOAD and
     * DELETE forward to startDownload and deleteCachedFile, and any other action does nothing. The
     * intent and its action must not be null.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent.getAction();
        if(!action.equals("com.quaderio.best_country_songs.AudioCache.action.START"))
        {
            if(action.equals("com.quaderio.best_country_songs.AudioCache.action.SAVE_CACHE"))
            {
                String fileName = intent.getStringExtra("com.quaderio.best_country_songs.extra.FILENAME");
                if((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0)
                    fileName = currentFileName;
                // With ONLY_IF_CHANGED false the save always runs. With it true, the save runs
                // only if a change came after the last save's start, for example a change at 3000
                // ms after a save that started at 2000.
                if(!intent.getBooleanExtra("com.quaderio.best_country_songs.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges())
                    saveFile(fileName);
            } else
            if(action.equals("com.quaderio.best_country_songs.AudioCache.action.LOAD_CACHE"))
            {
                String fileName = intent.getStringExtra("com.quaderio.best_country_songs.extra.FILENAME");
                if((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0)
                    fileName = currentFileName;
                loadFile(fileName);
            } else
            if(!action.equals("com.quaderio.best_country_songs.AudioCache.action.SET_ITEM"))
            {
                if(action.equals("com.quaderio.best_country_songs.AudioCache.action.DOWNLOAD"))
                    startDownload(intent.getStringExtra("com.quaderio.best_country_songs.extra.FROM_URI"), intent.getBooleanExtra("com.quaderio.best_country_songs.extra.OVERWRITE", false), intent.getBooleanExtra("com.quaderio.best_country_songs.extra.AUTOPLAY", false), (PendingIntent)intent.getParcelableExtra("com.quaderio.best_country_songs.extra.AUTOPLAY_INTENT"));
                else
                if(action.equals("com.quaderio.best_country_songs.AudioCache.action.DELETE"))
                    deleteCachedFile(intent.getStringExtra("com.quaderio.best_country_songs.extra.FROM_URI"));
            }
        }
        // The system does not restart the service with a null intent after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent)
    {
        super.onTaskRemoved(intent);
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true asks the system to call onRebind when clients bind again.
        return true;
    }

    /**
     * Cache file whose map is current, or "" until one is selected.
     */
    private String currentFileName;
    /**
     * File being saved, or "" when no save runs. Only this file's saver results are acted on.
     */
    private String savingFileName;
    /**
     * File being loaded by a regular load, or "" when none is.
     */
    private String loadingFileName;
    /**
     * Attached to each map that becomes current. A deleted file is broadcast as DELETED, and a
     * failed delete as ERROR with a message.
     */
    private AudioCacheMap.CacheDeleteListener mapDeleteListener;
    private CacheStatusListener broadcastListener;

    /**
     * Handles results from AudioCacheUpdater, which startUpdater runs for downloads into other
     * cache files. SAVED sends any autoplay intent and broadcasts DOWNLOADED, and if the key is
     * still pending it is released and counted as finished. CANCELLED and ERROR only release a
     * pending key, with no broadcast.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if("com.quaderio.best_country_songs.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String key = intent.getStringExtra("com.quaderio.best_country_songs.extra.KEY");
                if(key != null && key.length() > 0)
                {
                    String path = intent.getStringExtra("com.quaderio.best_country_songs.extra.PATH");
                    if(intent.getBooleanExtra("com.quaderio.best_country_songs.extra.AUTOPLAY", false))
                    {
                        PendingIntent autoplayIntent = (PendingIntent)intent.getParcelableExtra("com.quaderio.best_country_songs.extra.AUTOPLAY_INTENT");
                        if(autoplayIntent != null)
                        {
                            try
                            {
                                autoplayIntent.send();
                            }
                            catch(PendingIntent.CanceledException ignored)
                            {
                                // Autoplay target is no longer available.
                            }
                        }
                    }
                    // Trace: a download for another cache file whose URI the current map does not
                    // track is still pending after DOWNLOADED, so it is released here. If the
                    // current map does track it, the downloader receiver has already released it,
                    // so only the broadcast is sent.
                    if(isPendingDownload(key))
                    {
                        removePendingDownload(key);
                        broadcastDownloaded(key, path);
                        onDownloadFinished();
                        return;
                    }
                    broadcastDownloaded(key, path);
                }
                return;
            }
            if("com.quaderio.best_country_songs.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                String key = intent.getStringExtra("com.quaderio.best_country_songs.extra.KEY");
                if(key != null && key.length() > 0 && isPendingDownload(key))
                {
                    removePendingDownload(key);
                    onDownloadFinished();
                }
                return;
            }
            if("com.quaderio.best_country_songs.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                String key = intent.getStringExtra("com.quaderio.best_country_songs.extra.KEY");
                if(key != null && key.length() > 0 && isPendingDownload(key))
                {
                    removePendingDownload(key);
                    onDownloadFinished();
                }
            }
        }
    }

    /**
     * Handles FileDownloader broadcasts. isCurrentCache is true when the download was tagged with
     * the current cache file. Results for other cache files are applied to the current map only
     * when it tracks the URI. cacheMap is used without a null check; onDestroy unregisters this
     * receiver before clearing the map.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String cacheFileName = intent.getStringExtra("com.quaderio.best_country_songs.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrentCache = cacheFileName != null && cacheFileName.equals(currentFileName);
            if("com.quaderio.best_country_songs.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String uri = intent.getStringExtra("com.quaderio.best_country_songs.extra.FROM_URI");
                if(uri != null && uri.length() > 0 && (isCurrentCache || cacheMap.isTracked(uri)))
                {
                    String toPath = intent.getStringExtra("com.quaderio.best_country_songs.extra.TO_PATH");
                    cacheMap.setItemState(uri, CacheItem.CacheState.DOWNLOADING);
                    // Adds the URI to pending, so its later result is counted as finished.
                    addPendingDownload(uri);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.quaderio.best_country_songs.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory("android.intent.category.DEFAULT");
                    downloadingIntent.putExtra("com.quaderio.best_country_songs.extra.FROM_URI", uri);
                    downloadingIntent.putExtra("com.quaderio.best_country_songs.extra.TO_PATH", toPath);
                    broadcaster.sendBroadcast(downloadingIntent);
                }
            }
            if("com.quaderio.best_country_songs.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String uri = intent.getStringExtra("com.quaderio.best_country_songs.extra.FROM_URI");
                if(uri != null && uri.length() > 0)
                {
                    if(isCurrentCache || cacheMap.isTracked(uri))
                    {
                        String toPath = intent.getStringExtra("com.quaderio.best_country_songs.extra.TO_PATH");
                        cacheMap.setItemComplete(uri, true);
                        cacheMap.setItemState(uri, CacheItem.CacheState.DOWNLOADED);
                        if(intent.getBooleanExtra("com.quaderio.best_country_songs.extra.AUTOPLAY", false))
                        {
                            PendingIntent autoplayIntent = (PendingIntent)intent.getParcelableExtra("com.quaderio.best_country_songs.extra.AUTOPLAY_INTENT");
                            if(autoplayIntent != null)
                            {
                                try
                                {
                                    autoplayIntent.send();
                                }
                                catch(PendingIntent.CanceledException ignored)
                                {
                                    // Autoplay target is no longer available.
                                }
                            }
                        }
                        // Downloads for the current cache always count as finished, pending or
                        // not; others count only when pending. Example: a current-cache download
                        // pending as "u" is removed, DOWNLOADED is broadcast, and activeDownloads
                        // goes from 1 to 0.
                        boolean wasPending = isCurrentCache || isPendingDownload(uri);
                        removePendingDownload(uri);
                        broadcastDownloaded(uri, toPath);
                        if(wasPending)
                            onDownloadFinished();
                    }
                    // For another cache file, the result is also written to that file through
                    // AudioCacheUpdater, whether or not the current map tracks the URI.
                    if(!isCurrentCache)
                    {
                        String toPath = intent.getStringExtra("com.quaderio.best_country_songs.extra.TO_PATH");
                        startUpdater(cacheFileName, uri, toPath, intent);
                    }
                }
                return;
            }
            if("com.quaderio.best_country_songs.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String uri = intent.getStringExtra("com.quaderio.best_country_songs.extra.FROM_URI");
                if(uri != null && uri.length() > 0 && (isCurrentCache || cacheMap.isTracked(uri)))
                {
                    // Example: PROGRESS_BYTES 512000, TOTAL_BYTES 1024000 and TO_PATH
                    // "/cache/song.mp3" show "song.mp3" with a half-full bar. The longs are cast
                    // to int for setProgress, and posting under the foreground id replaces that
                    // notification.
                    long progressBytes = intent.getLongExtra("com.quaderio.best_country_songs.extra.PROGRESS_BYTES", 0L);
                    long totalBytes = intent.getLongExtra("com.quaderio.best_country_songs.extra.TOTAL_BYTES", 0L);
                    String toPath = intent.getStringExtra("com.quaderio.best_country_songs.extra.TO_PATH");
                    String fileName = toPath != null ? fileNameFromPath(toPath) : "";
                    Notification notification = getNotificationBuilder().setContentText(fileName).setProgress((int)totalBytes, (int)progressBytes, false).build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
                return;
            }
            if("com.quaderio.best_country_songs.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String uri = intent.getStringExtra("com.quaderio.best_country_songs.extra.FROM_URI");
                if(uri != null && uri.length() > 0 && (isCurrentCache || cacheMap.isTracked(uri)))
                {
                    // Sets the state, but sends no AudioCache broadcast of its own.
                    cacheMap.setItemState(uri, CacheItem.CacheState.CANCELLED);
                    if(isCurrentCache || isPendingDownload(uri))
                    {
                        removePendingDownload(uri);
                        onDownloadFinished();
                    }
                }
                return;
            }
            if("com.quaderio.best_country_songs.FileDownloader.broadcast.ERROR".equals(action))
            {
                String uri = intent.getStringExtra("com.quaderio.best_country_songs.extra.FROM_URI");
                if(uri != null && uri.length() > 0 && (isCurrentCache || cacheMap.isTracked(uri)))
                {
                    cacheMap.setItemState(uri, CacheItem.CacheState.ERROR);
                    // A non-empty message is re-broadcast as ERROR with that message but no FILE
                    // extra. Without one, the generic broadcastError is sent.
                    String errorMessage = intent.getStringExtra("com.quaderio.best_country_songs.extra.ERROR_MESSAGE");
                    if(errorMessage != null && errorMessage.length() > 0)
                    {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.quaderio.best_country_songs.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory("android.intent.category.DEFAULT");
                        errorIntent.putExtra("com.quaderio.best_country_songs.extra.ERROR_MESSAGE", errorMessage);
                        broadcaster.sendBroadcast(errorIntent);
                    } else
                    {
                        broadcastError();
                    }
                    if(isCurrentCache || isPendingDownload(uri))
                    {
                        removePendingDownload(uri);
                        onDownloadFinished();
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results for regular loads, matched against currentFileName or
     * loadingFileName, and for merge-and-delete loads, which carry MERGE_AND_DELETE.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if("com.quaderio.best_country_songs.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String fileName = intent.getStringExtra("com.quaderio.best_country_songs.extra.FILENAME");
                if(fileName != null && fileName.length() > 0)
                {
                    if(intent.getBooleanExtra("com.quaderio.best_country_songs.extra.MERGE_AND_DELETE", false))
                    {
                        // A failed merge sends nothing and falls through to the final return.
                        if(mergeAndDeleteLoaded(fileName))
                        {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                            return;
                        }
                    } else
                    if(fileName.equals(currentFileName))
                    {
                        // Running setCurrentFile again with merge picks up whatever map the
                        // registry now holds for the name and keeps entries changed while the load
                        // ran. Stamping lastChangeTime marks the loaded state as unsaved, so the
                        // next saveIfModified writes it back. A load for a file that is no longer
                        // current is dropped, and only loadingFileName is cleared.
                        setCurrentFile(fileName, true);
                        if(fileName.equals(queuedFileName))
                            queuedFileName = "";
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        loadingFileName = "";
                    } else
                    if(fileName.equals(loadingFileName))
                        loadingFileName = "";
                }
                return;
            }
            if("com.quaderio.best_country_songs.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String fileName = intent.getStringExtra("com.quaderio.best_country_songs.extra.FILENAME");
                if(fileName != null && fileName.equals(loadingFileName))
                {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
                return;
            }
            if("com.quaderio.best_country_songs.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                String fileName = intent.getStringExtra("com.quaderio.best_country_songs.extra.FILENAME");
                // For a merge-and-delete load, the missing file is flagged so mergeAndDelete will
                // not try it again, and no error is broadcast.
                if(intent.getBooleanExtra("com.quaderio.best_country_songs.extra.MERGE_AND_DELETE", false))
                {
                    markNotFound(AudioCacheService.this, fileName);
                    return;
                }
                if(fileName != null && fileName.equals(loadingFileName))
                {
                    broadcastError();
                    loadingFileName = "";
                }
                return;
            }
            if("com.quaderio.best_country_songs.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String fileName = intent.getStringExtra("com.quaderio.best_country_songs.extra.FILENAME");
                // Errors from merge-and-delete loads are ignored.
                if(!intent.getBooleanExtra("com.quaderio.best_country_songs.extra.MERGE_AND_DELETE", false) && fileName != null && fileName.equals(loadingFileName))
                {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Acts only on results for the file in savingFileName. Each outcome clears savingFileName and
     * then starts the queued load, if any, so a load that waited on this save runs after it.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if("com.quaderio.best_country_songs.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String fileName = intent.getStringExtra("com.quaderio.best_country_songs.extra.FILENAME");
                if(fileName != null && fileName.equals(savingFileName))
                {
                    // Only SAVED moves lastSaveTime, so after CANCELLED or ERROR the changes still
                    // count as unsaved.
                    lastSaveTime = saveStartTime;
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.quaderio.best_country_songs.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory("android.intent.category.DEFAULT");
                    savedIntent.putExtra("com.quaderio.best_country_songs.extra.FILENAME", fileName);
                    broadcaster.sendBroadcast(savedIntent);
                    savingFileName = "";
                    if(queuedFileName != null && queuedFileName.length() > 0)
                    {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
                return;
            }
            if("com.quaderio.best_country_songs.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String fileName = intent.getStringExtra("com.quaderio.best_country_songs.extra.FILENAME");
                if(fileName != null && fileName.equals(savingFileName))
                {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if(queuedFileName != null && queuedFileName.length() > 0)
                    {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
                return;
            }
            if("com.quaderio.best_country_songs.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String fileName = intent.getStringExtra("com.quaderio.best_country_songs.extra.FILENAME");
                if(fileName != null && fileName.equals(savingFileName))
                {
                    broadcastError();
                    savingFileName = "";
                    if(queuedFileName != null && queuedFileName.length() > 0)
                    {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }
}
