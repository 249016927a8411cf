/*
 * Each download request is an intent handled one at a time on the IntentService worker thread.
 * CANCEL intents are acted on earlier, in onStartCommand on the main thread, before they wait in
 * the queue. The two sides meet through lock, which guards cancelTimes and runningUri, and through
 * the volatile cancelRequested flag that the copy loop polls. Every broadcast stays inside the
 * process and echoes FROM_URI and AUDIO_CACHE_FILENAME from the request that caused it.
 */
package com.quaderio.best_country_songs;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

// Downloads FROM_URI over HTTP into TO_PATH + ".part", then renames it to TO_PATH; broadcasts
// DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR. CANCEL stops that uri's download at once.
public class FileDownloader extends IntentService {
    private static final String ACTION_CANCEL = "com.quaderio.best_country_songs.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.quaderio.best_country_songs.FileDownloader.broadcast.";
    private static final String EXTRA = "com.quaderio.best_country_songs.extra.";

    private final Object lock = new Object();
    // uri -> TIMESTAMP of its last CANCEL; downloads of that uri requested up to then are dropped.
    private final Map<String, Long> cancelTimes = new HashMap<>();
    /**
     * Holds the uri whose download is in progress, or null between downloads. A CANCEL for this
     * uri also sets cancelRequested instead of only being recorded.
     */
    private String runningUri;
    /**
     * Volatile because the copy loop reads it without the lock while the main thread sets it.
     */
    private volatile boolean cancelRequested;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handled here rather than in onHandleIntent because the worker runs one intent at a time.
        // Queued behind the running download, a cancel would only act after that download had
        // finished.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra(EXTRA + "FROM_URI");
            boolean running;
            synchronized (lock) {
                // Without a TIMESTAMP the cancel is stamped now, covering every request for that
                // uri made so far. For example, a cancel at 2000 drops a queued request stamped
                // 1500 but not one stamped 2500.
                cancelTimes.put(uri, intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
                running = uri.equals(runningUri);
                if (running) {
                    cancelRequested = true;
                }
            }
            // The running download reports CANCELLED itself when it stops; a queued one is
            // dropped silently when its turn comes, so it is reported here.
            if (!running) {
                send(broadcast("CANCELLED", intent));
            }
        }
        // The CANCEL intent is passed on to the queue as well, and onHandleIntent returns at once
        // for it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String uri = intent.getStringExtra(EXTRA + "FROM_URI");
        synchronized (lock) {
            Long cancelTime = cancelTimes.get(uri);
            // A request with no TIMESTAMP reads as 0, so it is dropped whenever any cancel for its
            // uri has been recorded.
            if (cancelTime != null && intent.getLongExtra(EXTRA + "TIMESTAMP", 0) <= cancelTime) {
                return;
            }
            // Set under the same lock as the cancel check, so a CANCEL arriving now either finds
            // this uri running or was already seen by that check.
            runningUri = uri;
            cancelRequested = false;
        }
        try {
            download(intent, uri, intent.getStringExtra(EXTRA + "TO_PATH"));
        } finally {
            synchronized (lock) {
                runningUri = null;
            }
        }
    }

    private void download(Intent intent, String uri, String toPath) {
        File target = new File(toPath);
        // A file only reaches TO_PATH by the rename below, so an existing one is complete.
        if (target.exists() && !intent.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
            // Reports DOWNLOADED at once, with no DOWNLOADING or PROGRESS broadcast before it.
            sendDownloaded(intent, toPath);
            return;
        }
        send(broadcast("DOWNLOADING", intent).putExtra(EXTRA + "TO_PATH", toPath));
        File temp = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            connection = open(uri, intent.getStringExtra(EXTRA + "ACCEPT_HEADER"));
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (type != null && unacceptable != null) {
                // Only the media type is compared, lower-cased: 'Audio/MPEG; charset=x' becomes
                // 'audio/mpeg'. With no Content-Type, or no list of unacceptable types, the check
                // is skipped.
                String mime = type.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptable.contains(mime)) {
                    throw new IOException("Unacceptable content type " + mime + ": " + uri);
                }
            }
            // getContentLength gives -1 when the size is unknown. That becomes 0 here, which turns
            // off the completeness check below and is sent as TOTAL_BYTES.
            long total = Math.max(0, connection.getContentLength());
            long done = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(temp);
            try {
                byte[] buffer = new byte[16384];
                long lastReport = 0;
                int count;
                // cancelRequested is checked before each read, so a cancel stops the copy after at
                // most one more 16 KB chunk or blocking read.
                while (!cancelRequested && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    done += count;
                    long now = SystemClock.uptimeMillis();
                    // Sends at most one PROGRESS per 500 ms. lastReport starts at 0 and
                    // uptimeMillis counts from boot, so the first chunk normally reports at once.
                    if (now - lastReport >= 500) {
                        lastReport = now;
                        sendProgress(intent, toPath, done, total);
                    }
                }
            } finally {
                // Both streams are closed before the temp file is deleted or renamed.
                out.close();
                in.close();
            }
            if (cancelRequested) {
                // The partial file is removed and only CANCELLED goes out, never ERROR.
                temp.delete();
                send(broadcast("CANCELLED", intent));
                return;
            }
            // For example, a Content-Length of 1000 with only 800 bytes read before the stream
            // ended is an error. With an unknown length, any amount is accepted.
            if (total > 0 && done < total) {
                throw new IOException("Incomplete download: " + done + " of " + total + " bytes");
            }
            // Sends a final PROGRESS with the full count, because the throttle may have skipped
            // the last chunks.
            sendProgress(intent, toPath, done, total);
            if (!temp.renameTo(target)) {
                throw new IOException("Cannot rename " + temp + " to " + target);
            }
            sendDownloaded(intent, toPath);
        } catch (IOException e) {
            // Any I/O failure, HTTP error, rejected content type or failed rename ends up here.
            // The partial file is deleted, and the exception message goes out as ERROR_MESSAGE, or
            // the exception's own text when it has no message.
            temp.delete();
            send(broadcast("ERROR", intent).putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage() != null ? e.getMessage() : e.toString()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static HttpURLConnection open(String uri, String accept) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        if (accept != null) {
            connection.setRequestProperty("Accept", accept);
        }
        int code = connection.getResponseCode();
        // Only 200 is accepted. Any other code, 206 and 304 included, is an error, and the
        // connection is closed before throwing.
        if (code != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new IOException("HTTP " + code + ": " + uri);
        }
        return connection;
    }

    private Intent broadcast(String name, Intent source) {
        Intent broadcast = new Intent(BROADCAST + name);
        // Receivers' IntentFilters must list CATEGORY_DEFAULT, because every category on an intent
        // has to appear in the filter for the intent to match.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA + "FROM_URI", source.getStringExtra(EXTRA + "FROM_URI"));
        broadcast.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", source.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
        return broadcast;
    }

    private void sendProgress(Intent source, String toPath, long done, long total) {
        send(broadcast("PROGRESS", source)
                .putExtra(EXTRA + "PROGRESS_BYTES", done)
                .putExtra(EXTRA + "TOTAL_BYTES", total)
                .putExtra(EXTRA + "TO_PATH", toPath));
    }

    private void sendDownloaded(Intent source, String toPath) {
        // AUTOPLAY and AUTOPLAY_INTENT are copied from the request unchanged, so the requester's
        // choice reaches whoever handles DOWNLOADED.
        send(broadcast("DOWNLOADED", source)
                .putExtra(EXTRA + "TO_PATH", toPath)
                .putExtra(EXTRA + "AUTOPLAY", source.getBooleanExtra(EXTRA + "AUTOPLAY", false))
                .putExtra(EXTRA + "AUTOPLAY_INTENT", (Parcelable) source.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT")));
    }

    private void send(Intent broadcast) {
        // These broadcasts never leave the process, and receivers must register with
        // LocalBroadcastManager rather than with the Context.
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
