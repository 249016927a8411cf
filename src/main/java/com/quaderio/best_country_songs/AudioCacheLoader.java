/*
 * Runs on the IntentService worker thread, one request at a time. It resolves FILENAME among the
 * app's private files, parses it with readFile and, on success, passes the map to
 * AudioCacheService.registerCacheMap. The outcome word is appended to the broadcast prefix, so
 * receivers listen for actions such as the prefix plus LOADED. MERGE_AND_DELETE is only passed
 * back to the receiver.
 */
package com.quaderio.best_country_songs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

// Reads a saved AudioCacheMap from the app's files, registers it with AudioCacheService under its
// file name and broadcasts LOADED, FILE_NOT_FOUND or ERROR.
public class AudioCacheLoader extends IntentService {
    private static final String BROADCAST = "com.quaderio.best_country_songs.AudioCacheLoader.broadcast.";
    private static final String EXTRA_FILENAME = "com.quaderio.best_country_songs.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.quaderio.best_country_songs.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    static AudioCacheMap readFile(File file) throws IOException {
        // The map has the default size and no delete listener. If the file lists more entries than
        // that size, the eldest are evicted while reading and their cached files are deleted.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        InputStream in = new FileInputStream(file);
        try {
            map.readFrom(in);
        } finally {
            in.close();
        }
        return map;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
        File file = getFileStreamPath(fileName);
        String result;
        if (!file.exists()) {
            result = "FILE_NOT_FOUND";
        } else {
            try {
                AudioCacheService.registerCacheMap(fileName, readFile(file));
                result = "LOADED";
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent(BROADCAST + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, mergeAndDelete);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
