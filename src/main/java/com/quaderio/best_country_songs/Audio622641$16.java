package com.quaderio.best_country_songs;

final class Audio622641$16 implements RemoteInfoTask.Listener {
    final Audio622641 activity;
    final AudioItem item;

    Audio622641$16(Audio622641 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTaskComplete(StreamStats stats) {
        Audio622641.access$3300(activity, item, stats);
    }

    @Override
    public final void onError(String html, int code) {
        // Only codes -3 and -1 keep the returned HTML in lastBadHtml. Other error codes leave it
        // unchanged.
        if ((code == -3) || (code == -1)) {
            activity.lastBadHtml = html;
        }
    }
}
