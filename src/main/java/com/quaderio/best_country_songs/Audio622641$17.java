package com.quaderio.best_country_songs;

final class Audio622641$17 implements TrackInfoCallback {
    final Audio622641 activity;
    final AudioItem item;

    Audio622641$17(Audio622641 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is removed before the fields are filled and dialog 2 is shown.
        activity.removeDialog(3);
        Audio622641.access$5300(activity);

        activity.trackInfoTitle = item.title;
        // A null info leaves artist, album and year as empty strings rather than null. The
        // shoutcast field is always cleared.
        if (info != null) {
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoYear = info.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;

        Audio622641.access$5100(activity);
        activity.showingTrackInfo = true;
        Audio622641.access$5500(activity);
        activity.showDialog(2);
    }
}
