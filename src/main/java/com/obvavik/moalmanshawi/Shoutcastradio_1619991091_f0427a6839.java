package com.obvavik.moalmanshawi;

import android.content.Intent;
import android.widget.Toast;

/**
 * The radio screen (PlaylistActivity): its stations are live streams, and their Track info shows
 * the server's listener statistics and current song. It goes through its nested ProbeCallback,
 * MediaInfoCallback, MediaInfoFallback and MediaInfoErrorToast; its playlist through
 * Shoutcastradio_1619991091_f0427a6839_PlaylistManager.
 */
public class Shoutcastradio_1619991091_f0427a6839 extends PlaylistActivity {

    private static final int[] HEADINGS = {R.string.heading_artist, R.string.heading_title, R.string.heading_album,
            R.string.heading_shoutcast, R.string.heading_url};

    /** The media info dialog 2 shows, as the helpers fill it; mediaInfoAvailable once they have. */
    String mediaInfoName, mediaInfoArtist, mediaInfoTitle, mediaInfoAlbum, mediaInfoComment, mediaInfoUrl;
    boolean mediaInfoAvailable;
    /** The stream whose status page failed last (ProbeCallback). */
    String lastBadUrl;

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
        return new ProbeCallback(this, item);
    }

    @Override
    TrackInfoListener newInfoListener(AudioItem item) {
        return new MediaInfoCallback(this, item);
    }

    @Override
    Runnable newFallback(AudioItem item) {
        return new MediaInfoFallback(this, item);
    }

    @Override
    Runnable newErrorToast() {
        return new MediaInfoErrorToast(this);
    }

    @Override
    String getLastBadUrl() {
        return lastBadUrl;
    }

    @Override
    void prepareTrackInfo() {
        if (mediaInfoAvailable) {
            fillTrackInfo(mediaInfoName, HEADINGS, mediaInfoArtist, mediaInfoTitle, mediaInfoAlbum, mediaInfoComment, mediaInfoUrl);
        }
    }

    /** A station's listener statistics (ProbeCallback): the song it plays now is the title, as MediaInfoCallback shows a file's. */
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
        clearPendingItem();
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
    void clearPendingItem() {
        pendingItem = null;
    }

    /**
     * Playlist callback bound to one activity and one audio item. It forwards listener stats and
     * records the URL of a stream whose status page failed.
     */
    static final class ProbeCallback implements StreamProbeTask.PlaylistCallback {
        final Shoutcastradio_1619991091_f0427a6839 activity;

        ProbeCallback(final Shoutcastradio_1619991091_f0427a6839 screen,
                final AudioItem audioItem) {
            activity = screen;
            item = audioItem;
        }

        final AudioItem item;



        @Override
        public final void onResult(final ListenerStats stats) {
            activity.showListenerStats(item, stats);
        }



        @Override
        public final void onError(final String url, final int errorCode) {
            // Only error codes -3 and -1 store the stream URL on the activity; every other code is
            // ignored.
            switch (errorCode) {
                case -3:
                case -1:
                    activity.lastBadUrl = url;
                    break;

                default:
                    break;
            }
        }
    }

    static final class MediaInfoCallback implements TrackInfoListener {
        final Shoutcastradio_1619991091_f0427a6839 activity;

        MediaInfoCallback(final Shoutcastradio_1619991091_f0427a6839 screen,
                final AudioItem audioItem) {
            activity = screen;
            item = audioItem;
        }

        final AudioItem item;



        @Override
        public final void onTrackInfo(final TrackInfo trackInfo) {
            // Fills the activity's media-info fields for the item and then shows dialog 2.
            activity.removeDialog(3);
            activity.cancelTrackInfoTask();

            activity.mediaInfoName = item.title;
            // A null trackInfo still shows the dialog, with artist, title and album left empty.
            if (trackInfo != null) {
                activity.mediaInfoArtist = trackInfo.artist;
                activity.mediaInfoTitle = trackInfo.title;
                activity.mediaInfoAlbum = trackInfo.album;
            } else {
                activity.mediaInfoArtist = "";
                activity.mediaInfoTitle = "";
                activity.mediaInfoAlbum = "";
            }

            activity.mediaInfoComment = "";
            activity.mediaInfoUrl = item.uri;
            activity.updateMediaInfo();
            // The flag is set after updateMediaInfo and before the pending item is cleared and the dialog shown.
            activity.mediaInfoAvailable = true;
            activity.clearPendingItem();
            activity.showDialog(2);

        }
    }

    /**
     * Shows the media-info dialog without track data. Only the name and URL come from the item, and
     * every other field is empty. Here the pending item is cleared before the fields are filled.
     */
    static final class MediaInfoFallback implements Runnable {
        final Shoutcastradio_1619991091_f0427a6839 activity;

        MediaInfoFallback(
                final Shoutcastradio_1619991091_f0427a6839 screen,
                final AudioItem audioItem) {
            activity = screen;
            item = audioItem;
        }

        final AudioItem item;



        /* (non-Javadoc)
         * @see java.lang.Runnable#run()
         */
        @Override
        public final void run() {
            activity.removeDialog(3);
            activity.cancelTrackInfoTask();
            activity.clearPendingItem();

            activity.mediaInfoName = item.title;
            activity.mediaInfoArtist = "";
            activity.mediaInfoTitle = "";
            activity.mediaInfoAlbum = "";
            activity.mediaInfoComment = "";
            activity.mediaInfoUrl = item.uri;
            activity.updateMediaInfo();
            activity.mediaInfoAvailable = true;
            activity.showDialog(2);
        }
    }

    /**
     * Closes dialog 3 and shows a long toast saying track info could not be fetched. The media-info
     * fields are left untouched.
     */
    static final class MediaInfoErrorToast implements Runnable {
        final Shoutcastradio_1619991091_f0427a6839 activity;

        MediaInfoErrorToast(final Shoutcastradio_1619991091_f0427a6839 screen) {
            activity = screen;
        }



        /* (non-Javadoc)
         * @see java.lang.Runnable#run()
         */
        @Override
        public final void run() {
            activity.removeDialog(3);
            Toast.makeText(
                    activity,
                    R.string.unable_to_get_track_info,
                    Toast.LENGTH_LONG).show();
        }
    }
}
