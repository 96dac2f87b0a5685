package com.obvavik.moalmanshawi;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/**
 * A track-info lookup (StreamProbeTask, AssetProbeTask, FetchTask). A screen keeps the running one
 * in a single field so that cancelling the progress dialog can cancel it: a cancelled task calls
 * no listener. The listener is called on the main thread.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /**
     * The tags of asset, which it closes, or, when asset is null, of the remote file at url; null
     * when the file can't be read.
     */
    static TrackInfo readTags(String url, AssetFileDescriptor asset) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (asset != null)
                retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
            else
                // With headers (none), a remote URL is read over the network.
                retriever.setDataSource(url, new HashMap<String, String>());
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            // unreachable, or not a readable audio file
            return null;
        } finally {
            try {
                retriever.release();
                if (asset != null)
                    asset.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
