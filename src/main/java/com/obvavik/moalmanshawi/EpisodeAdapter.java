package com.obvavik.moalmanshawi;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Date;

/**
 * The RecyclerView adapter of a playlist's rows. Each row shows the item's title, description,
 * date (when the layout has row_date) and cache state (once a cache service is set), and is
 * activated while its item is the playlist's current one. A tap and a long press go to the
 * listeners with the row's index.
 */
public class EpisodeAdapter extends RecyclerView.Adapter<EpisodeAdapter.RowHolder>
{
   private final Context context;
   private final EpisodeListeners.EpisodeClickListener clickListener;
   private final EpisodeListeners.EpisodeMenuListener menuListener;
   private final int rowLayoutId;
   Playlist playlist;
   AudioCacheService cacheService;

   /**
    * The row layout has the TextViews row_title, row_description and row_status, and may have
    * row_date. playlist and cacheService may be null.
    */
   public EpisodeAdapter(Context context,
                         EpisodeListeners.EpisodeClickListener clickListener,
                         EpisodeListeners.EpisodeMenuListener menuListener,
                         Playlist playlist,
                         AudioCacheService cacheService,
                         int rowLayoutId)
   {
      this.context = context;
      this.clickListener = clickListener;
      this.menuListener = menuListener;
      this.playlist = playlist;
      this.cacheService = cacheService;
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
    * The item at index, or null.
    */
   public AudioItem getItem(int index)
   {
      return (playlist != null) ? playlist.getItem(index) : null;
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

   /**
    * Adds entries to a row's context menu after the menu listener's; none here.
    */
   void addEntries(ContextMenu menu, int position)
   {
   }

   @Override
   public void onBindViewHolder(RowHolder holder, int position)
   {
      AudioItem item = playlist.getItem(position);
      holder.title.setText(item.title);
      holder.description.setText(item.description);
      if (holder.date != null)
      {
         // An unparseable date is shown as it is.
         Date date = DateParser.parse(item.pubDate);
         holder.date.setText((date != null)
                             ? DateUtils.formatDateTime(context, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL)
                             : item.pubDate);
         holder.date.setVisibility(((item.pubDate != null) && (item.pubDate.length() > 0)) ? View.VISIBLE : View.GONE);
      }
      String status = (cacheService != null) ? cacheService.getCacheStatus(item.uri).getLabel(context) : "";
      holder.status.setText(status);
      holder.status.setVisibility(status.length() > 0 ? View.VISIBLE : View.GONE);
      holder.itemView.setActivated(playlist.isCurrentItem(position));
   }

   static final class RowHolder extends RecyclerView.ViewHolder
   {
      final TextView title;
      final TextView description;
      final TextView status;
      final TextView date;

      RowHolder(View row)
      {
         super(row);
         title = (TextView) row.findViewById(R.id.row_title);
         description = (TextView) row.findViewById(R.id.row_description);
         status = (TextView) row.findViewById(R.id.row_status);
         date = (TextView) row.findViewById(R.id.row_date);
      }
   }
}
