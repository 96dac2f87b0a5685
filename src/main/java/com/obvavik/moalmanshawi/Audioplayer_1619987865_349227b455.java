package com.obvavik.moalmanshawi;

import android.content.Intent;

/**
 * An audio playlist screen (PlaylistActivity). Its Track info goes through TrackResolverCallback,
 * TrackInfoLoadedCallback, TrackInfoReadyRunnable and TrackInfoErrorRunnable; its playlist through
 * Audioplayer_1619987865_349227b455_PlaylistManager.
 */
public class Audioplayer_1619987865_349227b455 extends PlaylistActivity {

    private static final int[] HEADINGS = {R.string.heading_artist, R.string.heading_album, R.string.heading_genre,
            R.string.heading_shoutcast, R.string.heading_description};

    /** The track info dialog 2 shows, as the helpers fill it; trackInfoShown once they have. */
    String trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackDescription;
    boolean trackInfoShown;
    /** The stream whose status page failed last (TrackResolverCallback). */
    String lastBadUrl;

    public Audioplayer_1619987865_349227b455() {
        super(R.string.Audioplayer_1619987865_349227b455_activity_title, R.array.Audioplayer_1619987865_349227b455_track_files,
              R.array.Audioplayer_1619987865_349227b455_track_titles, R.array.Audioplayer_1619987865_349227b455_track_descriptions,
              R.array.Audioplayer_1619987865_349227b455_track_types);
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1619987865_349227b455_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    String getManagerPrefix() {
        return Audioplayer_1619987865_349227b455_PlaylistManager.getActionPrefix();
    }

    @Override
    Playlist getManagerPlaylist() {
        return Audioplayer_1619987865_349227b455_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audioplayer_1619987865_349227b455_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    StreamProbeTask.PlaylistCallback newStatsCallback(AudioItem item) {
        return new TrackResolverCallback(this, item);
    }

    @Override
    TrackInfoListener newInfoListener(AudioItem item) {
        return new TrackInfoLoadedCallback(this, item);
    }

    @Override
    Runnable newFallback(AudioItem item) {
        return new TrackInfoReadyRunnable(this, item);
    }

    @Override
    Runnable newErrorToast() {
        return new TrackInfoErrorRunnable(this);
    }

    @Override
    String getLastBadUrl() {
        return lastBadUrl;
    }

    @Override
    void prepareTrackInfo() {
        if (trackInfoShown) {
            fillTrackInfo(trackTitle, HEADINGS, trackArtist, trackAlbum, trackGenre, trackComment, trackDescription);
        }
    }

    /** A stream's listener statistics (TrackResolverCallback), shown the way TrackInfoLoadedCallback shows tags. */
    void showListenerStats(AudioItem item, ListenerStats stats) {
        removeDialog(3);
        releaseInfoTask();
        trackTitle = titleWithSong(item, stats);
        trackArtist = "";
        trackAlbum = "";
        trackGenre = "";
        trackComment = describeStats(stats);
        trackDescription = item.description;
        updateTrackInfo();
        trackInfoShown = true;
        clearPendingItem();
        showDialog(2);
    }

    /** The fetch behind the progress dialog has ended: its task is released. */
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
