package com.obvavik.moalmanshawi;

import android.content.Context;
import android.view.ContextMenu;

/**
 * The track rows of Audio293267: EpisodeAdapter's rows (its row layout has no row_date), whose
 * context menu gets, after the menu listener's entries, the playback and cache entries (groups
 * 11-19, handled by the activity's onContextItemSelected).
 */
public class PlaylistAdapter extends EpisodeAdapter
{
    // The context menu group ids of Audio293267.
    static final int DOWNLOAD_AND_PLAY_GROUP_ID = 11;
    static final int ENQUEUE_GROUP_ID = 12;
    static final int STOP_GROUP_ID = 13;
    static final int PLAY_NOW_GROUP_ID = 14;
    static final int PLAY_FROM_CACHE_GROUP_ID = 15;
    static final int PAUSE_GROUP_ID = 16;
    static final int STOP_PLAYING_GROUP_ID = 17;
    static final int REWIND_GROUP_ID = 18;
    static final int DELETE_GROUP_ID = 19;

    /**
     * The row layout has the TextViews row_title, row_description and row_status. playlist may be
     * null.
     */
    public PlaylistAdapter(Context context, EpisodeListeners.EpisodeClickListener clickListener,
                           EpisodeListeners.EpisodeMenuListener menuListener, Playlist playlist, int rowLayoutId)
    {
        super(context, clickListener, menuListener, playlist, null, rowLayoutId);
    }

    /**
     * Pause, stop and rewind for the current row while it plays or is paused; download, cancel,
     * stream or play, rewind and delete for a downloadable item as its cache state allows, while
     * a cache service is set.
     */
    @Override
    void addEntries(ContextMenu menu, int position)
    {
        AudioItem item = getItem(position);
        if (item == null)
        {
            return;
        }
        AudioService.PlayerState state = playlist.isCurrentItem(position) ? playlist.playerState : null;
        boolean playing = state == AudioService.PlayerState.Playing || state == AudioService.PlayerState.Preparing;
        boolean paused = state == AudioService.PlayerState.Paused;
        boolean downloadable = cacheService != null && item.isDownloadable();
        CacheItem.CacheStatus status = downloadable ? cacheService.getCacheStatus(item.uri) : CacheItem.CacheStatus.NONE;
        boolean ready = downloadable && cacheService.isReady(item.uri);
        boolean downloading = status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING;

        if (downloadable && !ready && !downloading)
        {
            menu.add(DOWNLOAD_AND_PLAY_GROUP_ID, position, 0, R.string.audio_context_menu_download_and_play);
            menu.add(ENQUEUE_GROUP_ID, position, 0, R.string.audio_context_menu_download);
        }
        if (downloading)
        {
            menu.add(STOP_GROUP_ID, position, 0, R.string.audio_context_menu_cancel_download);
        }
        if (downloadable && !playing && !paused)
        {
            menu.add(ready ? PLAY_FROM_CACHE_GROUP_ID : PLAY_NOW_GROUP_ID, position, 0,
                    ready ? R.string.audio_context_menu_play : R.string.audio_context_menu_stream);
        }
        if (playing)
        {
            menu.add(PAUSE_GROUP_ID, position, 0, R.string.audio_context_menu_pause);
        }
        if (playing || paused)
        {
            menu.add(STOP_PLAYING_GROUP_ID, position, 0, R.string.audio_context_menu_stop);
        }
        if (!item.type.isLive() && (playing || paused || downloadable && cacheService.getCachePosition(item.uri) > 0))
        {
            menu.add(REWIND_GROUP_ID, position, 0, R.string.audio_context_menu_rewind);
        }
        if (ready)
        {
            menu.add(DELETE_GROUP_ID, position, 0, R.string.audio_context_menu_delete);
        }
    }
}
