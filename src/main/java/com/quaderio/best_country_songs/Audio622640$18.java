package com.quaderio.best_country_songs;

final class Audio622640$18 implements Runnable {
    final Audio622640 activity;
    final AudioItem item;

    Audio622640$18(Audio622640 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Audio622640.access$5300(activity);
        Audio622640.access$5500(activity);

        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;

        Audio622640.access$5100(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
