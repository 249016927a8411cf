/*
 * A plain value class: uri, title, description and track type are set by the constructor, while
 * artist, album and year start empty and are filled later. The form of the uri decides how the
 * track is played. isRemote and isAsset sort it by prefix, and only remote items count as
 * downloadable. Identity for playback is the uri plus the track type, and the Parcelable code
 * carries all seven fields in a fixed order.
 */
package com.quaderio.best_country_songs;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The uri is an asset path (relative to the playlist's audio folder), a
 * local file path, or an http(s) URL; the track type comes from the screen's track_types array.
 */
public class AudioItem implements Parcelable {
    /**
     * The values of the track_types arrays.
     */
    public enum TrackType {
        AUDIO, LIVE_STREAM, PLAYLIST;

        public boolean isLive() {
            return this == LIVE_STREAM;
        }

        static TrackType fromString(String name) {
            try {
                // Trims and upper-cases first, so " live_stream " gives LIVE_STREAM; a null or
                // unknown name gives AUDIO.
                return valueOf(name.trim().toUpperCase());
            } catch (RuntimeException e) {
                return AUDIO;
            }
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.AUDIO);

    public String title;
    public String description;
    public String uri;
    public String artist = "";
    public String album = "";
    public String year = "";
    public TrackType trackType;

    public AudioItem(String uri, String title, String description, TrackType trackType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isRemote() {
        return (uri != null) && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    public boolean isAsset() {
        return (uri != null) && !isRemote() && !uri.startsWith("/") && !uri.contains("://");
    }

    public boolean isDownloadable() {
        return isRemote();
    }

    public boolean isSameTrack(AudioItem other) {
        return isSameTrack(this, other);
    }

    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        if ((a == null) || (b == null)) {
            return false;
        }
        // Items with a null uri match only themselves.
        return (a == b) || ((a.uri != null) && a.uri.equals(b.uri) && (a.trackType == b.trackType));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The read order in createFromParcel must match this write order field for field.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(trackType.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the three reads yield uri, title and
            // description in write order; valueOf matches the name() that was written.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), TrackType.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
