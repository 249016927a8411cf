package com.quaderio.best_country_songs;

final class Audio622641$18 implements Runnable {
    final Audio622641 activity;
    final AudioItem item;

    Audio622641$18(Audio622641 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Audio622641.access$5300(activity);
        Audio622641.access$5500(activity);

        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;

        Audio622641.access$5100(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
