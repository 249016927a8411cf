/*
 * For a KEY, which is used as the tracked uri, it takes the target map in order of preference: the
 * one AudioCacheService holds for AUDIO_CACHE_FILENAME, then the file on disk, then a new empty
 * map. The item is marked complete and DOWNLOADED, and the whole map is written back with
 * AudioCacheSaver.writeFile. The reply echoes KEY and the file name. On success it also carries
 * PATH, AUTOPLAY and AUTOPLAY_INTENT.
 */
package com.quaderio.best_country_songs;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

// Records a finished download in a cache file other than the current one (SET_DOWNLOADED), saves
// that file and broadcasts SAVED (passing AUTOPLAY on) or ERROR. Started as a foreground service.
public class AudioCacheUpdater extends IntentService {
    private static final String ACTION_SET_DOWNLOADED = "com.quaderio.best_country_songs.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String BROADCAST = "com.quaderio.best_country_songs.AudioCacheUpdater.broadcast.";
    private static final String EXTRA = "com.quaderio.best_country_songs.extra.";
    private static final int NOTIFICATION_ID = 0x41435502;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.enterForeground(this, NOTIFICATION_ID);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            // Any other action is ignored and nothing is broadcast.
            return;
        }
        String fileName = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String path = intent.getStringExtra(EXTRA + "PATH");
        Intent broadcast;
        try {
            File file = getFileStreamPath(fileName);
            AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
            if (map == null) {
                // A map read from disk here is not registered with AudioCacheService, so the
                // change reaches only the file.
                map = file.exists() ? AudioCacheLoader.readFile(file) : new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
            }
            // Completion comes first, which also clears the partial path, then the state. A
            // registered map's listener hears each change separately.
            map.setItemComplete(key, true);
            map.setItemState(key, CacheItem.CacheState.DOWNLOADED);
            AudioCacheSaver.writeFile(file, map);
            broadcast = new Intent(BROADCAST + "SAVED");
            broadcast.putExtra(EXTRA + "PATH", path);
            broadcast.putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false));
            broadcast.putExtra(EXTRA + "AUTOPLAY_INTENT", (Parcelable) intent.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT"));
        } catch (IOException e) {
            // The ERROR reply carries no PATH or autoplay extras.
            broadcast = new Intent(BROADCAST + "ERROR");
        }
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA + "KEY", key);
        broadcast.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        AudioCacheSaver.leaveForeground(this);
        super.onDestroy();
    }
}
