package com.obvavik.moalmanshawi;

import android.content.Intent;

/**
 * An audio playlist screen (PlaylistActivity). Its Track info goes through TrackLoadCallback,
 * TrackInfoCallback, TrackInfoFallback and TrackInfoErrorToast; its playlist through
 * Audioplayer_1619985070_02badf0e28_PlaylistManager.
 */
public class Audioplayer_1619985070_02badf0e28 extends PlaylistActivity {

    private static final int[] HEADINGS = {R.string.heading_artist, R.string.heading_album, R.string.heading_genre,
            R.string.heading_shoutcast, R.string.heading_url};

    /** The track info dialog 2 shows, as the helpers fill it; trackInfoShown once they have. */
    String trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackUrl;
    boolean trackInfoShown;
    /** The stream whose status page failed last (TrackLoadCallback). */
    String lastBadUrl;

    public Audioplayer_1619985070_02badf0e28() {
        super(R.string.Audioplayer_1619985070_02badf0e28_activity_title, R.array.Audioplayer_1619985070_02badf0e28_track_files,
              R.array.Audioplayer_1619985070_02badf0e28_track_titles, R.array.Audioplayer_1619985070_02badf0e28_track_descriptions,
              R.array.Audioplayer_1619985070_02badf0e28_track_types);
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1619985070_02badf0e28_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    String getManagerPrefix() {
        return Audioplayer_1619985070_02badf0e28_PlaylistManager.getActionPrefix();
    }

    @Override
    Playlist getManagerPlaylist() {
        return Audioplayer_1619985070_02badf0e28_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audioplayer_1619985070_02badf0e28_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    StreamProbeTask.PlaylistCallback newStatsCallback(AudioItem item) {
        return new TrackLoadCallback(this, item);
    }

    @Override
    TrackInfoListener newInfoListener(AudioItem item) {
        return new TrackInfoCallback(this, item);
    }

    @Override
    Runnable newFallback(AudioItem item) {
        return new TrackInfoFallback(this, item);
    }

    @Override
    Runnable newErrorToast() {
        return new TrackInfoErrorToast(this);
    }

    @Override
    String getLastBadUrl() {
        return lastBadUrl;
    }

    @Override
    void prepareTrackInfo() {
        if (trackInfoShown) {
            fillTrackInfo(trackTitle, HEADINGS, trackArtist, trackAlbum, trackGenre, trackComment, trackUrl);
        }
    }

    /** A stream's listener statistics (TrackLoadCallback), shown the way TrackInfoCallback shows tags. */
    void showListenerStats(AudioItem item, ListenerStats stats) {
        removeDialog(3);
        releaseInfoTask();
        trackTitle = titleWithSong(item, stats);
        trackArtist = "";
        trackAlbum = "";
        trackGenre = "";
        trackComment = describeStats(stats);
        trackUrl = item.uri;
        updateTrackInfo();
        trackInfoShown = true;
        clearPendingItem();
        showDialog(2);
    }

    /** The fetch has ended: its task is released. */
    void releaseInfoTask() {
        infoTask = null;
    }

    /** Dialog 2 shows the new info, from the top. */
    void updateTrackInfo() {
        updateTrackInfoView();
    }

    /** No item waits for its info any more. */
    void clearPendingItem() {
        pendingItem = null;
    }
}
