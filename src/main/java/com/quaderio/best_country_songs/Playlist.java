/*
 * Keeps the tracks in one list and walks them with currentIndex, an index into that list. It steps
 * through either the fixed sequence or the shuffled order, depending on shuffleMode. Only advance
 * and moveToPrevious follow play order, while setCurrentIndex jumps straight to an index.
 * PlaylistBuilder gathers tracks, expanding .m3u and .pls lists, and build turns them into a
 * Playlist. PlaylistFile saves a playlist as JSON and loads it back, and readHeader must succeed
 * before read, since read parses the JSON that readHeader leaves behind.
 */
package com.quaderio.best_country_songs;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with a play cursor, shuffle order and repeat mode. Tracks come from a
 * screen's resource arrays (PlaylistBuilder) or from the playlist JSON saved in the app's files
 * directory (PlaylistFile).
 */
public class Playlist {
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum PlaylistType { AUTOMATIC }

    public enum AdvanceReason { MANUAL, COMPLETED }

    public String id;
    public String name;
    public String title;
    public String description;
    public String category;
    public String author;
    public String version;
    public String language;
    /**
     * Asset folder that asset tracks are relative to; the playlist name.
     */
    public String audioFolder;
    public PlaylistType type = PlaylistType.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    /**
     * Kept as given to the constructor, not copied. build passes in its own copy, and read passes
     * in a fresh list.
     */
    private final List<AudioItem> items;
    /**
     * Shuffled play order as item indexes, permuted by shuffle(); list order is kept in sequence.
     */
    private final List<Integer> order = new ArrayList<Integer>();
    /**
     * Always the identity order 0..n-1. It is the play order while shuffleMode is SEQUENTIAL.
     */
    private final List<Integer> sequence = new ArrayList<Integer>();
    /**
     * Set once order has been permuted. playOrder uses it to shuffle lazily the first time SHUFFLE
     * order is needed.
     */
    private boolean shuffled;
    /**
     * Stays -1 until a track is chosen. setCurrentIndex ignores bad indexes, and the stepping
     * methods only store entries taken from the order lists.
     */
    private int currentIndex = -1;

    Playlist(List<AudioItem> items) {
        this.items = items;
        for (int i = 0; i < items.size(); ++i) {
            order.add(i);
            sequence.add(i);
        }
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return (index >= 0) && (index < items.size());
    }

    public AudioItem getItem(int index) {
        // An out-of-range index, including the initial -1, gives null instead of throwing.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return (item != null) ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * An out-of-range index is ignored silently and the cursor keeps its old value.
     */
    public void setCurrentIndex(int index) {
        if (isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int index) {
        // Gives false while no track is chosen, even for index -1 when currentIndex is also -1.
        return isValidIndex(index) && (index == currentIndex);
    }

    public int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    /**
     * Scans the list in order, so a uri that appears twice gives its first index, and a missing
     * uri gives -1.
     */
    public int indexOf(String uri) {
        for (int i = 0; i < items.size(); ++i) {
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves the cursor to the next track in play order. A finished track stays put under
     * ONE_TRACK; past the last track the cursor wraps when the user asked or ALL_TRACKS repeats,
     * and otherwise false reports the end of the list.
     */
    public boolean advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // ONE_TRACK repeats only a finished track. A MANUAL skip still moves on, and with no
        // current track the cursor moves as usual.
        if ((reason == AdvanceReason.COMPLETED) && (repeatMode == RepeatMode.ONE_TRACK) && isValidIndex(currentIndex)) {
            return true;
        }
        List<Integer> playOrder = playOrder();
        // Trace with play order [0,1,2]: from -1, indexOf gives -1, so position 0 picks track 0;
        // from 2, position 3 is past the end.
        int position = playOrder.indexOf(currentIndex) + 1;
        if (position >= playOrder.size()) {
            // At the end of the list, a finished track stops here with currentIndex unchanged
            // unless repeat is ALL_TRACKS. A MANUAL step always wraps to the first track in play
            // order, under any repeat mode.
            if ((reason == AdvanceReason.COMPLETED) && (repeatMode != RepeatMode.ALL_TRACKS)) {
                return false;
            }
            position = 0;
        }
        currentIndex = playOrder.get(position);
        return true;
    }

    public void moveToPrevious() {
        if (!items.isEmpty()) {
            List<Integer> playOrder = playOrder();
            int position = playOrder.indexOf(currentIndex) - 1;
            // Always wraps and ignores repeatMode. With play order [0,1,2], going back from track
            // 0 gives position -1 and lands on track 2; from -1 it gives position -2 and also
            // lands on the last track.
            currentIndex = playOrder.get((position < 0) ? playOrder.size() - 1 : position);
        }
    }

    public void shuffle() {
        // Only order is permuted, and sequence is left alone. currentIndex still names the same
        // track, which now sits at a new place in play order.
        Collections.shuffle(order);
        shuffled = true;
    }

    /**
     * The order the cursor walks, whoever set shuffleMode: list order while SEQUENTIAL, the
     * shuffled order under SHUFFLE, shuffled first if nothing has shuffled it yet.
     */
    private List<Integer> playOrder() {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return sequence;
        }
        if (!shuffled) {
            shuffle();
        }
        return order;
    }

    public boolean isSamePlaylist(Playlist other) {
        // A null id never matches, not even when this playlist is compared with itself.
        return (other != null) && (id != null) && id.equals(other.id);
    }

    /**
     * The same playlist with its cursor on the same track, so no place needs carrying over.
     */
    public boolean matches(Playlist other) {
        return isSamePlaylist(other) && AudioItem.isSameTrack(getCurrentItem(), other.getCurrentItem());
    }

    /**
     * The same tracks in the same play order.
     */
    public boolean equivalentTo(Playlist other) {
        // Sizes are checked first so that other.order.get(i) stays in range.
        if ((other == null) || (other.size() != size())) {
            return false;
        }
        // Walks each side's order list whatever its shuffleMode, so two playlists that were never
        // shuffled compare in list order.
        for (int i = 0; i < order.size(); ++i) {
            if (!items.get(order.get(i)).isSameTrack(other.items.get(other.order.get(i)))) {
                return false;
            }
        }
        return true;
    }

    public static void logState() {
        Log.d("Playlist", "handing a playlist to the audio service");
    }

    /**
     * True when the arrays hold an entry to expand: a PLAYLIST track or an .m3u/.pls file.
     */
    public static boolean matchesResources(Context context, int trackTypesResId, int filesResId) {
        Resources resources = context.getResources();
        // The types array may be shorter than files. A missing type just skips the PLAYLIST test,
        // and the file name alone decides.
        String[] types = resources.getStringArray(trackTypesResId);
        String[] files = resources.getStringArray(filesResId);
        for (int i = 0; i < files.length; ++i) {
            if (((i < types.length) && (AudioItem.TrackType.fromString(types[i]) == AudioItem.TrackType.PLAYLIST)) || isPlaylistFile(files[i])) {
                return true;
            }
        }
        return false;
    }

    private static boolean isPlaylistFile(String uri) {
        String path = uri.toLowerCase();
        int query = path.indexOf('?');
        if (query >= 0) {
            path = path.substring(0, query);
        }
        return path.endsWith(".m3u") || path.endsWith(".m3u8") || path.endsWith(".pls");
    }

    private static String entry(String[] values, int index) {
        // Missing entries read as empty, so titles, descriptions or types arrays shorter than
        // files do not throw.
        return (index < values.length) ? values[index] : "";
    }

    /**
     * Builds a playlist from the resource arrays. addTracks also expands each playlist entry (an
     * asset under the playlist's folder, or a URL) into the tracks it lists.
     */
    public static class PlaylistBuilder {
        enum BuilderState { STARTED, RUNNING, FINISHED, CANCELLED }

        public String id;
        public String name;
        public String title;
        public String description;
        public String category;
        public String author;
        public String version;
        public String language;
        public PlaylistType type = PlaylistType.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        /**
         * Filled by fromResources and addTracks in call order. build copies it, so later additions
         * never reach a playlist already built.
         */
        private final List<AudioItem> tracks = new ArrayList<AudioItem>();
        /**
         * Volatile because cancel may be called from another thread while addTracks or expand loop
         * and poll it.
         */
        private volatile BuilderState state = BuilderState.STARTED;

        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Adds one track per files entry, with no playlist expansion and no change of state.
         */
        public PlaylistBuilder fromResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] types = resources.getStringArray(trackTypesResId);
            for (int i = 0; i < files.length; ++i) {
                tracks.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i), AudioItem.TrackType.fromString(entry(types, i))));
            }
            return this;
        }

        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            state = BuilderState.RUNNING;
            // Cancellation is polled before each entry. A list being expanded also polls it
            // between its lines.
            for (int i = 0; (i < files.length) && !isCancelled(); ++i) {
                AudioItem.TrackType type = AudioItem.TrackType.fromString(entry(trackTypes, i));
                if ((type == AudioItem.TrackType.PLAYLIST) || isPlaylistFile(files[i])) {
                    try {
                        expand(files[i]);
                    } catch (IOException e) {
                        // A list that cannot be read is logged and skipped, so the remaining
                        // entries still load.
                        Log.w("Playlist", "Unable to expand " + files[i], e);
                    }
                } else {
                    tracks.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i), type));
                }
            }
            // Set to FINISHED only when not cancelled, so a cancel during the loop stays visible
            // through isCancelled.
            if (!isCancelled()) {
                state = BuilderState.FINISHED;
            }
            return this;
        }

        /**
         * Reads an .m3u or .pls list. Entries relative to a URL list resolve against it; entries
         * of an asset list are assets of the same folder. A length of -1 marks a live stream.
         */
        private void expand(String uri) throws IOException {
            // Only http and https lists are fetched. Anything else is opened as an asset, under
            // the builder's name as folder when one is set: name 'rock' with uri 'top.m3u' opens
            // asset 'rock/top.m3u'.
            boolean remote = uri.startsWith("http://") || uri.startsWith("https://");
            InputStream in;
            if (remote) {
                HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
                in = connection.getInputStream();
            } else {
                in = ConnectionUtil.appContext().getAssets().open((name != null) && (name.length() > 0) ? name + '/' + uri : uri);
            }
            // The list is always decoded as UTF-8.
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            try {
                // Each entry is {location, title, length}, and its title and length start out
                // empty.
                List<String[]> entries = new ArrayList<String[]>();
                String pendingTitle = "";
                String pendingLength = "";
                String line;
                while (((line = reader.readLine()) != null) && !isCancelled()) {
                    line = line.trim();
                    // M3U extended info is held until the next location line. '#EXTINF:-1,Radio
                    // One' gives length '-1' and title 'Radio One', and without a comma the whole
                    // rest of the line is the length. Index 8 is the length of '#EXTINF:'.
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        pendingLength = (comma > 0) ? line.substring(8, comma).trim() : line.substring(8).trim();
                        pendingTitle = (comma > 0) ? line.substring(comma + 1).trim() : "";
                    } else if (line.matches("(?i)file\\d+=.*")) {
                        // PLS FileN lines are appended in the order they appear, and their number
                        // is not used to place them.
                        entries.add(new String[]{line.substring(line.indexOf('=') + 1).trim(), "", ""});
                    } else if (line.matches("(?i)(title|length)\\d+=.*")) {
                        // Takes the digits before '=': 'Title2=Song' gives 2 and fills the title
                        // of the second entry. Numbers outside 1..entries.size(), such as a title
                        // that comes before its File line, are dropped.
                        int number = Integer.parseInt(line.replaceAll("\\D*(\\d+)=.*", "$1"));
                        if ((number >= 1) && (number <= entries.size())) {
                            entries.get(number - 1)[line.toLowerCase().startsWith("title") ? 1 : 2] = line.substring(line.indexOf('=') + 1).trim();
                        }
                    } else if ((line.length() > 0) && !line.startsWith("#") && !line.startsWith("[") && !line.contains("=")) {
                        entries.add(new String[]{line, pendingTitle, pendingLength});
                        pendingTitle = "";
                        pendingLength = "";
                    }
                }
                for (String[] entry : entries) {
                    String location = remote ? new URL(new URL(uri), entry[0]).toString() : entry[0];
                    // Only a length of exactly '-1' marks a live stream. It can come from either
                    // an EXTINF line or a PLS LengthN line.
                    AudioItem.TrackType type = "-1".equals(entry[2]) ? AudioItem.TrackType.LIVE_STREAM : AudioItem.TrackType.AUDIO;
                    tracks.add(new AudioItem(location, entry[1], "", type));
                }
            } finally {
                reader.close();
            }
        }

        public Playlist build() {
            // The copy keeps the built playlist apart from this builder's list.
            Playlist playlist = new Playlist(new ArrayList<AudioItem>(tracks));
            playlist.id = id;
            playlist.name = name;
            // audioFolder is always the name here, and only PlaylistFile can load a different one.
            playlist.audioFolder = name;
            playlist.title = title;
            playlist.description = description;
            playlist.category = category;
            playlist.author = author;
            playlist.version = version;
            playlist.language = language;
            playlist.type = type;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // Shuffled once here, so a SHUFFLE playlist's order is fixed at build time rather than
            // on the first advance.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }

        public void cancel() {
            // Only sets the flag. addTracks and expand notice it at their next loop check.
            state = BuilderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == BuilderState.CANCELLED;
        }

        public boolean isStarted() {
            return state == BuilderState.STARTED;
        }

        public boolean isRunning() {
            return state == BuilderState.RUNNING;
        }
    }

    /**
     * A playlist saved as JSON in the app's files directory, with the time it was saved.
     */
    public static class PlaylistFile {
        public enum PlaylistFileState { IDLE, READING, WRITING, DONE, CANCELLED, ERROR }

        /**
         * Volatile and public so another thread can set CANCELLED and stop readHeader between
         * buffer reads.
         */
        public volatile PlaylistFileState state = PlaylistFileState.IDLE;
        public long savedTimeMillis;
        private Playlist playlist;
        /**
         * Set by readHeader and consumed by read, so read needs a successful readHeader first.
         */
        private JSONObject json;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == PlaylistFileState.CANCELLED;
        }

        public boolean hasError() {
            return state == PlaylistFileState.ERROR;
        }

        public boolean isReading() {
            return state == PlaylistFileState.READING;
        }

        public boolean isWriting() {
            return state == PlaylistFileState.WRITING;
        }

        /**
         * Reads and parses the file and its save time. A missing file throws
         * FileNotFoundException; an unreadable one IOException.
         */
        public void readHeader(Context context, String fileName) throws IOException {
            state = PlaylistFileState.READING;
            // A missing file fails here, before the try, so the finally only closes a stream that
            // was actually opened.
            InputStream in = new FileInputStream(context.getFileStreamPath(fileName));
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                // Reads the whole file into memory, checking for cancellation between 8 KB chunks.
                while (((count = in.read(buffer)) != -1) && !isCancelled()) {
                    bytes.write(buffer, 0, count);
                }
                if (isCancelled()) {
                    // On cancel it returns without parsing, so json and savedTimeMillis keep
                    // whatever values they held before.
                    return;
                }
                json = new JSONObject(bytes.toString("UTF-8"));
                // 'saved' is required. A file without it, or with bad JSON, sets ERROR and is
                // rethrown as an IOException.
                savedTimeMillis = json.getLong("saved");
            } catch (JSONException e) {
                state = PlaylistFileState.ERROR;
                throw new IOException("Invalid playlist file " + fileName, e);
            } finally {
                in.close();
            }
        }

        public Playlist read(Context context) throws IOException {
            try {
                // 'tracks' and each track's 'uri' are required. The other track fields read as
                // empty strings when absent, and the type defaults to AUDIO.
                JSONArray tracks = json.getJSONArray("tracks");
                List<AudioItem> items = new ArrayList<AudioItem>();
                for (int i = 0; i < tracks.length(); ++i) {
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(track.getString("uri"), track.optString("title"), track.optString("description"), AudioItem.TrackType.fromString(track.optString("type", "AUDIO")));
                    item.artist = track.optString("artist");
                    item.album = track.optString("album");
                    item.year = track.optString("year");
                    items.add(item);
                }
                playlist = new Playlist(items);
                // Missing playlist fields become null, and audioFolder falls back to the name.
                // Shuffle, repeat and type are not stored in the file, so they keep Playlist's
                // defaults.
                playlist.id = json.optString("id", null);
                playlist.name = json.optString("name", null);
                playlist.audioFolder = json.optString("audioFolder", playlist.name);
                playlist.title = json.optString("title", null);
                playlist.description = json.optString("description", null);
                playlist.category = json.optString("category", null);
                playlist.author = json.optString("author", null);
                playlist.version = json.optString("version", null);
                playlist.language = json.optString("language", null);
                state = PlaylistFileState.DONE;
                return playlist;
            } catch (JSONException e) {
                state = PlaylistFileState.ERROR;
                throw new IOException("Invalid playlist", e);
            }
        }

        /**
         * Writes through a temporary file, so a reader never sees half a playlist.
         */
        public void write(Context context, String fileName) throws IOException {
            state = PlaylistFileState.WRITING;
            try {
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    // org.json's put drops a key whose value is null. Null metadata is therefore
                    // simply absent, and read turns it back into an empty string for track fields
                    // or null for playlist fields.
                    tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title).put("description", item.description)
                            .put("type", item.trackType.name()).put("artist", item.artist).put("album", item.album).put("year", item.year));
                }
                // 'saved' is the write time in milliseconds since the epoch, and readHeader
                // requires it.
                JSONObject out = new JSONObject().put("saved", System.currentTimeMillis()).put("id", playlist.id).put("name", playlist.name)
                        .put("audioFolder", playlist.audioFolder).put("title", playlist.title).put("description", playlist.description)
                        .put("category", playlist.category).put("author", playlist.author).put("version", playlist.version)
                        .put("language", playlist.language).put("tracks", tracks);
                // The temporary file sits in the same files directory, so the rename below puts
                // the finished file in place under its final name.
                File temp = context.getFileStreamPath(fileName + ".tmp");
                FileOutputStream stream = new FileOutputStream(temp);
                try {
                    stream.write(out.toString().getBytes("UTF-8"));
                } finally {
                    stream.close();
                }
                if (!temp.renameTo(context.getFileStreamPath(fileName))) {
                    throw new IOException("Unable to replace " + fileName);
                }
                state = PlaylistFileState.DONE;
            } catch (JSONException e) {
                state = PlaylistFileState.ERROR;
                throw new IOException("Unable to write " + fileName, e);
            }
        }
    }
}
