package com.obvavik.moalmanshawi;

/**
 * The statistics of a live stream's server, as its SHOUTcast status page gives them.
 */
final class ListenerStats {

    private static final ListenerStats EMPTY = new ListenerStats(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    /** 0 when the stream is offline. */
    final int streamStatus;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    private final String currentSong;

    ListenerStats(int currentListeners, int streamStatus, int peakListeners, int maxListeners,
                  int uniqueListeners, int bitrate, String currentSong) {
        this.currentListeners = currentListeners;
        this.streamStatus = streamStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.currentSong = currentSong;
    }

    /** "No statistics": always the same instance, so callers compare it by identity. */
    static ListenerStats empty() {
        return EMPTY;
    }

    /** The title of the song playing now, "" when the server gives none. */
    String getCurrentSong() {
        return currentSong;
    }
}
