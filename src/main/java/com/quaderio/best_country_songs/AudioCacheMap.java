/*
 * Keeps the per-uri download state in one access-ordered LinkedHashMap guarded by the object's own
 * lock; that state is the cache state, completeness, progress, file path and partial path. Every
 * mutator changes the map inside the lock, then calls deleteEvicted and notifyStatus after leaving
 * it, so file deletion and listener callbacks never run with the lock held. Eviction happens
 * inside LinkedHashMap.put through removeEldestEntry, which only queues the victim. The file
 * format keeps state, completeness and progress; file paths are recomputed from the uri on
 * reading, and partial paths are not stored.
 */
package com.quaderio.best_country_songs;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

// Bounded, thread-safe map uri -> CacheItem of the audio download cache. Past maxSize the least
// recently used entry is dropped and its file deleted. writeTo/readFrom give its file format.
public class AudioCacheMap {
    public interface CacheDeleteListener {
        void onFileDeleted(String uri, String path, boolean deleted);
    }

    /**
     * With maxSize 0 every put evicts the entry just added, so this map never holds an entry.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    // File format: this tag, the entry count, then per entry (eldest first) uri, state name,
    // isLocal and progress, written with DataOutputStream.
    private static final int FORMAT_TAG = 0x41434d31;

    /**
     * Both listeners are volatile and are read once into a local before use, so another thread may
     * swap or clear them at any time without a null check going stale.
     */
    public volatile CacheStatusListener statusListener;
    public volatile CacheDeleteListener deleteListener;
    private final int maxSize;
    // Evicted {uri, filePath} pairs, deleted outside the lock by deleteEvicted().
    private final List<String[]> evicted = new ArrayList<>();
    /**
     * The true argument selects access order: get and put move an entry to the end, so the eldest
     * is the least recently used. removeEldestEntry runs after each put. With maxSize 2, putting a
     * and b, reading a, then putting c evicts b. Only the key and file path are queued; the item
     * itself is dropped.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
            if (size() <= maxSize) {
                return false;
            }
            evicted.add(new String[] {eldest.getKey(), eldest.getValue().filePath});
            return true;
        }
    };

    public AudioCacheMap(int maxSize, CacheDeleteListener deleteListener) {
        this.maxSize = maxSize;
        this.deleteListener = deleteListener;
    }

    // Returns the item of uri, creating it when absent. Callers hold the lock.
    private CacheItem obtain(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            item.filePath = getFilePath(uri);
            // This put may evict the least recently used entry, which is why callers run
            // deleteEvicted after releasing the lock.
            items.put(uri, item);
        }
        return item;
    }

    /**
     * Drains the queue under the lock, then deletes outside it. An entry whose file is already
     * gone is dropped silently, and the listener hears of each attempt with its success flag.
     */
    private void deleteEvicted() {
        List<String[]> list;
        synchronized (this) {
            if (evicted.isEmpty()) {
                return;
            }
            list = new ArrayList<>(evicted);
            evicted.clear();
        }
        for (String[] entry : list) {
            File file = new File(entry[1]);
            if (file.exists()) {
                boolean deleted = file.delete();
                CacheDeleteListener listener = deleteListener;
                if (listener != null) {
                    listener.onFileDeleted(entry[0], entry[1], deleted);
                }
            }
        }
    }

    private void notifyStatus(String uri, CacheItem.CacheState state) {
        CacheStatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(uri, state);
        }
    }

    /**
     * Builds a new map of each item's copy() in the current eldest-first order, so callers can
     * work on it after the lock is released.
     */
    private synchronized Map<String, CacheItem> snapshot() {
        Map<String, CacheItem> copy = new LinkedHashMap<>();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            copy.put(entry.getKey(), entry.getValue().copy());
        }
        return copy;
    }

    // Adds other's entries. Where both track a uri, other's (live) state wins unless NONE, a
    // complete copy on either side stays complete, and a saved position is kept.
    public void mergeFrom(AudioCacheMap other) {
        // The other map's lock is taken and released inside snapshot before this lock is taken, so
        // the two locks are never held at once.
        Map<String, CacheItem> theirs = other.snapshot();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : theirs.entrySet()) {
                CacheItem item = entry.getValue();
                CacheItem mine = items.get(entry.getKey());
                if (mine == null) {
                    items.put(entry.getKey(), item);
                    continue;
                }
                // Example: mine is DOWNLOADED at 30000 ms and theirs is NONE with progress 0,
                // isLocal false and no partial path; mine keeps DOWNLOADED, 30000 and its
                // completeness.
                if (item.state != CacheItem.CacheState.NONE) {
                    mine.state = item.state;
                }
                mine.isLocal |= item.isLocal;
                if (item.progress != 0) {
                    mine.progress = item.progress;
                }
                if (item.tempPath.length() > 0) {
                    mine.tempPath = item.tempPath;
                }
            }
        }
        deleteEvicted();
    }

    /**
     * Only updates a tracked uri. Unlike the other setters it never creates an entry, evicts or
     * notifies.
     */
    public synchronized void setProgress(String uri, int progress) {
        CacheItem item = items.get(uri);
        if (item != null) {
            item.progress = progress;
        }
    }

    public void setProgressAndState(String uri, int progress, CacheItem.CacheState state) {
        boolean changed;
        synchronized (this) {
            CacheItem item = obtain(uri);
            item.progress = progress;
            // The listener is told only when the state really changes, and only after the lock is
            // released and the eviction pass has run.
            changed = item.state != state;
            item.state = state;
        }
        deleteEvicted();
        if (changed) {
            notifyStatus(uri, state);
        }
    }

    public void setItemState(String uri, CacheItem.CacheState state) {
        boolean changed;
        synchronized (this) {
            CacheItem item = obtain(uri);
            changed = item.state != state;
            item.state = state;
        }
        deleteEvicted();
        if (changed) {
            notifyStatus(uri, state);
        }
    }

    // Marks the downloaded copy of uri complete (usable) or not.
    public void setItemComplete(String uri, boolean complete) {
        boolean changed;
        CacheItem.CacheState state;
        synchronized (this) {
            CacheItem item = obtain(uri);
            changed = item.isLocal != complete;
            item.isLocal = complete;
            // A complete copy no longer needs its partial path, so that path is cleared.
            if (complete) {
                item.tempPath = "";
            }
            state = item.state;
        }
        deleteEvicted();
        if (changed) {
            // The notice carries the unchanged state; listeners learn of a completeness change
            // through it.
            notifyStatus(uri, state);
        }
    }

    /**
     * True only for a tracked uri marked complete; the disk is not checked.
     */
    public synchronized boolean hasFile(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.isLocal;
    }

    // cacheDir/<md5 of uri><extension of its last path segment>. A cached file's path (as held in
    // CacheItem.filePath) is its own file path.
    public String getFilePath(String uri) {
        // A uri that already points inside the cache directory is its own path, so a path fed back
        // as a uri is not hashed again.
        if (uri.startsWith(getCacheDirectory() + File.separator)) {
            return uri;
        }
        String name;
        try {
            StringBuilder hex = new StringBuilder();
            // Lower-case hex of the MD5 of the uri's UTF-8 bytes, 32 characters long.
            for (byte b : MessageDigest.getInstance("MD5").digest(uri.getBytes("UTF-8"))) {
                hex.append(String.format("%02x", b & 0xff));
            }
            name = hex.toString();
        } catch (NoSuchAlgorithmException | IOException e) {
            throw new IllegalStateException(e);
        }
        String segment = Uri.parse(uri).getLastPathSegment();
        if (segment != null) {
            int dot = segment.lastIndexOf('.');
            String extension = dot < 0 ? "" : segment.substring(dot + 1);
            if (extension.length() > 0 && extension.length() <= 5 && extension.matches("[A-Za-z0-9]+")) {
                name += "." + extension.toLowerCase();
            }
        }
        return new File(getCacheDirectory(), name).getAbsolutePath();
    }

    public synchronized String getTempPath(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.tempPath : "";
    }

    public synchronized void setTempPath(String uri, String path) {
        obtain(uri).tempPath = path;
    }

    // The download's partial file beside its final one; FileDownloader uses the same ".part" name.
    public String createTempPath(String uri) {
        return getFilePath(uri) + ".part";
    }

    public String getCacheDirectory() {
        return cacheDirectory().getAbsolutePath();
    }

    // "audio_cache" under the app's external files dir, or under its files dir when there is none.
    static File cacheDirectory() {
        Context context = ConnectionUtil.appContext();
        File base = context.getExternalFilesDir(null);
        if (base == null) {
            base = context.getFilesDir();
        }
        return new File(base, "audio_cache");
    }

    public synchronized CacheItem.CacheState getItemState(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    // A copy of the item, or CacheItem.empty() when uri is not tracked.
    public synchronized CacheItem getCacheItem(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.copy() : CacheItem.empty();
    }

    public synchronized boolean isTracked(String uri) {
        return items.containsKey(uri);
    }

    /**
     * Writes a snapshot, so the lock is not held during stream I/O. The stream is flushed but left
     * open for the caller to close. writeUTF throws UTFDataFormatException for a string over 65535
     * encoded bytes.
     */
    void writeTo(OutputStream out) throws IOException {
        Map<String, CacheItem> copy = snapshot();
        DataOutputStream data = new DataOutputStream(new BufferedOutputStream(out));
        data.writeInt(FORMAT_TAG);
        data.writeInt(copy.size());
        // Writing eldest first lets readFrom's putAll rebuild the same recency order.
        for (Map.Entry<String, CacheItem> entry : copy.entrySet()) {
            CacheItem item = entry.getValue();
            data.writeUTF(entry.getKey());
            data.writeUTF(item.state.name());
            data.writeBoolean(item.isLocal);
            data.writeInt(item.progress);
        }
        data.flush();
    }

    // Adds the entries read from in. A download that was running when the file was written is
    // gone now, so DOWNLOADING reads back as QUEUED.
    void readFrom(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(new BufferedInputStream(in));
        if (data.readInt() != FORMAT_TAG) {
            throw new IOException("Not an audio cache file");
        }
        int count = data.readInt();
        // Entries are gathered before items is touched, so a file that ends early or carries an
        // unknown state adds nothing.
        Map<String, CacheItem> read = new LinkedHashMap<>();
        for (int i = 0; i < count; i++) {
            String uri = data.readUTF();
            CacheItem item = new CacheItem();
            try {
                item.state = CacheItem.CacheState.valueOf(data.readUTF());
            } catch (IllegalArgumentException e) {
                throw new IOException("Unknown cache state", e);
            }
            if (item.state == CacheItem.CacheState.DOWNLOADING) {
                item.state = CacheItem.CacheState.QUEUED;
            }
            item.isLocal = data.readBoolean();
            item.progress = data.readInt();
            // The path is not stored in the file; it is recomputed, so it follows the current
            // cache directory.
            item.filePath = getFilePath(uri);
            read.put(uri, item);
        }
        synchronized (this) {
            // putAll goes through put, so entries beyond maxSize evict the eldest as they arrive.
            items.putAll(read);
        }
        deleteEvicted();
    }
}
