package com.obvavik.moalmanshawi;

import android.content.res.AssetFileDescriptor;

/**
 * Reads the tags of an asset through its AssetFileDescriptor, which it closes.
 */
final class AssetProbeTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {

    private final TrackInfoListener listener;

    AssetProbeTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        return readTags(null, files[0]);
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfo(info);
    }
}
