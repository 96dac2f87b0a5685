package com.obvavik.moalmanshawi;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The track rows of Audio293267: each row shows the item's title, description and cache state
 * (once a cache service is set), and is activated while its item is the playlist's current one.
 * A tap goes to the click listener. A long press lets the menu listener fill the row's context
 * menu, then adds the playback and cache entries (groups 11-19, handled by the activity's
 * onContextItemSelected).
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder>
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

    private final Context context;
    private final EpisodeListeners.EpisodeClickListener clickListener;
    private final EpisodeListeners.EpisodeMenuListener menuListener;
    private final int rowLayoutId;
    private Playlist playlist;
    private AudioCacheService cacheService;

    /**
     * The row layout has the TextViews row_title, row_description and row_status. playlist may be
     * null.
     */
    public PlaylistAdapter(Context context, EpisodeListeners.EpisodeClickListener clickListener,
                           EpisodeListeners.EpisodeMenuListener menuListener, Playlist playlist, int rowLayoutId)
    {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutId = rowLayoutId;
    }

    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public void setCacheService(AudioCacheService cacheService)
    {
        this.cacheService = cacheService;
        notifyDataSetChanged();
    }

    /**
     * The item at position, or null.
     */
    public AudioItem getItem(int position)
    {
        return (playlist != null) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount()
    {
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        final RowHolder holder = new RowHolder(LayoutInflater.from(parent.getContext()).inflate(rowLayoutId, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                clickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
        {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
            {
                int position = holder.getAdapterPosition();
                menuListener.onCreateContextMenu(menu, position);
                addEntries(menu, position);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position)
    {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        String status = (cacheService != null) ? cacheService.getCacheStatus(item.uri).getLabel(context) : "";
        holder.status.setText(status);
        holder.status.setVisibility(status.length() > 0 ? View.VISIBLE : View.GONE);
        holder.itemView.setActivated(playlist.isCurrentItem(position));
    }

    /**
     * Pause, stop and rewind for the current row while it plays or is paused; download, cancel,
     * stream or play, rewind and delete for a downloadable item as its cache state allows, while
     * a cache service is set.
     */
    private void addEntries(ContextMenu menu, int position)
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
        if (!item.type.isLive() && (playing || paused || downloadable && cacheService.getCacheIndex(item.uri) > 0))
        {
            menu.add(REWIND_GROUP_ID, position, 0, R.string.audio_context_menu_rewind);
        }
        if (ready)
        {
            menu.add(DELETE_GROUP_ID, position, 0, R.string.audio_context_menu_delete);
        }
    }

    static final class RowHolder extends RecyclerView.ViewHolder
    {
        final TextView title;
        final TextView description;
        final TextView status;

        RowHolder(View row)
        {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            status = (TextView) row.findViewById(R.id.row_status);
        }
    }
}
