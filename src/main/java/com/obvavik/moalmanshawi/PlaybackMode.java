package com.obvavik.moalmanshawi;

/** The user's playback preference: play over the network, or only download first. */
public enum PlaybackMode {
    STREAM,
    DOWNLOAD
}
