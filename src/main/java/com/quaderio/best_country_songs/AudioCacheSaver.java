/*
 * Each start first puts the service in the foreground, and then IntentService queues the intent
 * for onHandleIntent on its worker thread. The handler saves the map AudioCacheService holds under
 * FILENAME through writeFile and broadcasts the outcome; a name with no registered map is an
 * ERROR. onDestroy drops the foreground state and its notification once the queue has been worked
 * off. enterForeground, leaveForeground and writeFile are shared with AudioCacheUpdater.
 */
package com.quaderio.best_country_songs;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

// Writes the AudioCacheMap registered under FILENAME to the app's files (temp file, then rename)
// and broadcasts SAVED or ERROR. Started as a foreground service.
public class AudioCacheSaver extends IntentService {
    private static final String BROADCAST = "com.quaderio.best_country_songs.AudioCacheSaver.broadcast.";
    private static final String EXTRA_FILENAME = "com.quaderio.best_country_songs.extra.FILENAME";
    private static final int NOTIFICATION_ID = 0x41435301;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    // On API 26+ a service started by startForegroundService must call startForeground.
    static void enterForeground(Service service, int id) {
        // Below API 26 nothing is shown and the service is not made foreground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
            String title = service.getString(R.string.audio_manager_notification_channel);
            // The channel is created only on the first call; later calls reuse it under the same
            // id.
            if (manager.getNotificationChannel("audio_cache") == null) {
                manager.createNotificationChannel(new NotificationChannel("audio_cache", title, NotificationManager.IMPORTANCE_LOW));
            }
            Notification notification = new NotificationCompat.Builder(service, "audio_cache")
                    .setSmallIcon(android.R.drawable.stat_notify_sync)
                    .setContentTitle(title)
                    .setOngoing(true)
                    .build();
            service.startForeground(id, notification);
        }
    }

    static void leaveForeground(Service service) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The true argument also removes the notification posted by enterForeground.
            service.stopForeground(true);
        }
    }

    // Writes map to a temp file beside file, then renames it over file.
    static void writeFile(File file, AudioCacheMap map) throws IOException {
        // The temp file lives in the target's directory, so the rename stays on one file system;
        // its unique name keeps concurrent writers apart.
        File temp = File.createTempFile(file.getName() + "-", ".tmp", file.getParentFile());
        try {
            FileOutputStream out = new FileOutputStream(temp);
            try {
                map.writeTo(out);
                // Flushes the data to the device before the rename publishes it.
                out.getFD().sync();
            } finally {
                out.close();
            }
            if (!temp.renameTo(file)) {
                throw new IOException("Cannot rename " + temp + " to " + file);
            }
        } finally {
            // After a successful rename the temp name no longer exists, so this only removes the
            // leftover of a failed write. The existing file is left as it was.
            temp.delete();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This must come before super, which queues the intent, so the foreground call follows the
        // start without waiting on earlier work.
        enterForeground(this, NOTIFICATION_ID);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        String result = "ERROR";
        if (map != null) {
            try {
                writeFile(getFileStreamPath(fileName), map);
                result = "SAVED";
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent(BROADCAST + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        leaveForeground(this);
        super.onDestroy();
    }
}
