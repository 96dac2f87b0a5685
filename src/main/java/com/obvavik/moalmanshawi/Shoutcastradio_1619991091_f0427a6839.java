package com.obvavik.moalmanshawi;

import android.content.Intent;

/**
 * The radio screen (PlaylistActivity): its stations are live streams, and their Track info shows
 * the server's listener statistics and current song. It goes through
 * Shoutcastradio_1619991091_f0427a6839$15..$18; its playlist through
 * Shoutcastradio_1619991091_f0427a6839_PlaylistManager.
 */
public class Shoutcastradio_1619991091_f0427a6839 extends PlaylistActivity {

    private static final int[] HEADINGS = {R.string.heading_artist, R.string.heading_title, R.string.heading_album,
            R.string.heading_shoutcast, R.string.heading_url};

    /** The media info dialog 2 shows, as the helpers fill it; mediaInfoAvailable once they have. */
    String mediaInfoName, mediaInfoArtist, mediaInfoTitle, mediaInfoAlbum, mediaInfoComment, mediaInfoUrl;
    boolean mediaInfoAvailable;
    /** The stream whose status page failed last ($15). */
    String redirectUrl;

    public Shoutcastradio_1619991091_f0427a6839() {
        super(R.string.Shoutcastradio_1619991091_f0427a6839_activity_title, R.array.Shoutcastradio_1619991091_f0427a6839_track_files,
              R.array.Shoutcastradio_1619991091_f0427a6839_track_titles, R.array.Shoutcastradio_1619991091_f0427a6839_track_descriptions,
              R.array.Shoutcastradio_1619991091_f0427a6839_track_types);
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Shoutcastradio_1619991091_f0427a6839_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    String getManagerPrefix() {
        return Shoutcastradio_1619991091_f0427a6839_PlaylistManager.getActionPrefix();
    }

    @Override
    Playlist getManagerPlaylist() {
        return Shoutcastradio_1619991091_f0427a6839_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Shoutcastradio_1619991091_f0427a6839_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    StreamProbeTask.PlaylistCallback newStatsCallback(AudioItem item) {
        return new Shoutcastradio_1619991091_f0427a6839$15(this, item);
    }

    @Override
    TrackInfoListener newInfoListener(AudioItem item) {
        return new Shoutcastradio_1619991091_f0427a6839$16(this, item);
    }

    @Override
    Runnable newFallback(AudioItem item) {
        return new Shoutcastradio_1619991091_f0427a6839$17(this, item);
    }

    @Override
    Runnable newErrorToast() {
        return new Shoutcastradio_1619991091_f0427a6839$18(this);
    }

    @Override
    String getBadUrl() {
        return redirectUrl;
    }

    @Override
    void prepareTrackInfo() {
        if (mediaInfoAvailable) {
            fillTrackInfo(mediaInfoName, HEADINGS, mediaInfoArtist, mediaInfoTitle, mediaInfoAlbum, mediaInfoComment, mediaInfoUrl);
        }
    }

    /** A station's listener statistics ($15): the song it plays now is the title, as $16 shows a file's. */
    void showListenerStats(AudioItem item, ListenerStats stats) {
        removeDialog(3);
        cancelTrackInfoTask();
        mediaInfoName = item.title;
        mediaInfoArtist = "";
        mediaInfoTitle = stats.getCurrentSong();
        mediaInfoAlbum = "";
        mediaInfoComment = describeStats(stats);
        mediaInfoUrl = item.uri;
        updateMediaInfo();
        mediaInfoAvailable = true;
        invalidateMediaInfoDialog();
        showDialog(2);
    }

    /** The fetch has ended: its task is released (cancelled, were it still running). */
    void cancelTrackInfoTask() {
        cancelInfoTask();
    }

    /** Dialog 2 shows the new info, from the top. */
    void updateMediaInfo() {
        updateTrackInfoView();
    }

    /** No item waits for its info any more. */
    void invalidateMediaInfoDialog() {
        pendingItem = null;
    }
}
