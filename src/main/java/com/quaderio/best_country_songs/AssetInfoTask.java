/*
 * Opens a MediaMetadataRetriever on the byte range the asset descriptor gives and hands it to
 * readTrackInfo. The retriever is released and the descriptor closed afterwards, whether reading
 * succeeded or not.
 */
package com.quaderio.best_country_songs;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset and closes its descriptor; the result is a TrackInfo, or null when the retriever fails.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    public AssetInfoTask(FileInfoCallback callback) {
        super(callback);
    }

    @Override
    protected CacheableInfo doInBackground(AssetFileDescriptor... fds) {
        // Only the first descriptor is read.
        AssetFileDescriptor fd = fds[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return readTrackInfo(retriever);
        } catch (RuntimeException e) {
            // Data the retriever rejects makes the result null instead of failing the task.
            return null;
        } finally {
            release(retriever);
            try {
                fd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
