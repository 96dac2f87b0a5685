package com.obvavik.moalmanshawi;

/**
 * Receives the tags read by AssetProbeTask or FetchTask; info is null when the file can't be read.
 */
interface TrackInfoListener {
    void onTrackInfo(TrackInfo info);
}
