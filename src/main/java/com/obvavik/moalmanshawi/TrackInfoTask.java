package com.obvavik.moalmanshawi;

import android.os.AsyncTask;

/**
 * A track-info lookup (StreamProbeTask, AssetProbeTask, FetchTask). A screen keeps the running one
 * in a single field so that cancelling the progress dialog can cancel it: a cancelled task calls
 * no listener. The listener is called on the main thread.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
