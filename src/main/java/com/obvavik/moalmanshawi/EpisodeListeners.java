package com.obvavik.moalmanshawi;

import android.view.ContextMenu;

/**
 * The listeners of the playlist rows that EpisodeAdapter calls, each with the row's index.
 */
public final class EpisodeListeners
{
   /**
    * A tap on a row.
    */
   public interface EpisodeClickListener
   {
      void onItemClick(int index);
   }

   /**
    * A long press on a row: the listener fills the row's context menu. The group id of each entry
    * names the action and the item id carries the index; the choice reaches the activity's
    * onContextItemSelected.
    */
   public interface EpisodeMenuListener
   {
      void onCreateContextMenu(ContextMenu menu, int index);
   }
}
