/*
 * Runs each request on the IntentService worker thread. It opens the track's audio from assets, an
 * http(s) URL or a file path and copies it into the public Ringtones, Notifications or Alarms
 * directory chosen by the requested type. It then registers the copy with MediaStore, flagged for
 * that type, and sets it as the system default for the type. The outcome goes out as a local
 * broadcast: ACTION_RINGTONE_SET carries the type and content URI, and ACTION_ERROR carries the
 * exception's text.
 */
package com.quaderio.best_country_songs;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Copies a track's audio to shared storage and makes it the default ringtone, notification or alarm
 * sound; reports with a local RINGTONE_SET or ERROR broadcast.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.quaderio.best_country_songs.SetRingtoneService.";
    public static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    /**
     * Asset subfolder put before an asset item's uri; null or empty means the asset root.
     */
    public static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    /**
     * RingtoneManager type, TYPE_RINGTONE when the extra is absent; any type other than
     * NOTIFICATION or ALARM is filed under Ringtones.
     */
    public static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    public static final String EXTRA_RINGTONE_URI = PREFIX + "RINGTONE_URI";
    public static final String EXTRA_ERROR_MESSAGE = PREFIX + "ERROR_MESSAGE";
    public static final String ACTION_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    public static final String ACTION_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        try {
            String directory = (type == RingtoneManager.TYPE_NOTIFICATION) ? Environment.DIRECTORY_NOTIFICATIONS
                    : (type == RingtoneManager.TYPE_ALARM) ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            // Returns false when the directory already exists, so the result is ignored; a
            // directory that truly cannot be made shows up when the copy opens the file.
            dir.mkdirs();
            // The copy keeps the source's file name, so setting the same track again overwrites
            // the earlier copy in place.
            String name = Uri.parse(item.uri).getLastPathSegment();
            File file = new File(dir, name);
            // copy closes both streams whether it finishes or throws.
            copy(open(item, folder), file);

            String path = file.getAbsolutePath();
            // Text after the last dot, lower-cased; a name with no dot gives the whole name, since
            // lastIndexOf's -1 plus 1 is 0.
            String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, path);
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            if ((item.artist != null) && (item.artist.length() > 0)) {
                values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
            }
            // getMimeTypeFromExtension gives null for an extension it does not know, and that null
            // is stored.
            values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension));
            // For the three known types exactly one of these flags is true, so the sound is listed
            // only under its own kind.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

            // A file set before is registered again, not twice.
            Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
            getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
            // Inserted into the same table the delete just cleared, with DATA pointing at the
            // copied file.
            Uri uri = getContentResolver().insert(contentUri, values);
            // A null insert means no row was made; it becomes an IOException so it is reported
            // through ACTION_ERROR like a failed copy.
            if (uri == null) {
                throw new IOException("MediaStore did not register " + path);
            }
            // Must come after the insert because it takes the new row's URI; without permission to
            // write system settings it throws, which the catch below reports.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            send(new Intent(ACTION_RINGTONE_SET).putExtra(EXTRA_RINGTONE_TYPE, type).putExtra(EXTRA_RINGTONE_URI, uri.toString()));
        } catch (IOException | RuntimeException e) {
            // RuntimeException: a SecurityException when WRITE_SETTINGS is not granted.
            send(new Intent(ACTION_ERROR).putExtra(EXTRA_ERROR_MESSAGE, e.toString()));
        }
    }

    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // Asset paths are joined with '/'; e.g. folder "tones" and uri "a.mp3" open
            // "tones/a.mp3".
            return getAssets().open(((folder != null) && (folder.length() > 0)) ? folder + '/' + item.uri : item.uri);
        }
        if (item.isRemote()) {
            // getInputStream throws an IOException for an HTTP error status, which ends as
            // ACTION_ERROR.
            return ((HttpURLConnection) new URL(item.uri).openConnection()).getInputStream();
        }
        // Anything that is neither an asset nor remote is read as a local file path.
        return new FileInputStream(item.uri);
    }

    private static void copy(InputStream in, File file) throws IOException {
        OutputStream out = new FileOutputStream(file);
        try {
            // Copies in 8 KB chunks until read returns -1.
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            in.close();
            out.close();
        }
    }

    private void send(Intent intent) {
        // Every broadcast carries CATEGORY_DEFAULT, so a receiver's IntentFilter must list that
        // category as well as the action to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Local broadcasts stay inside the app's process and are delivered to receivers on the
        // main thread.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
