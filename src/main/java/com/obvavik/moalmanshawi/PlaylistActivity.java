package com.obvavik.moalmanshawi;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.TextView;

import java.io.IOException;

/**
 * What the playlist screens Audioplayer_1619985070_02badf0e28, Audioplayer_1619987865_349227b455
 * and Shoutcastradio_1619991091_f0427a6839 share: the tracks of the screen's playlist, which its
 * PlaylistManager loads from "&lt;Name&gt;_playlist.json", or else expands from the screen's
 * R.array.&lt;Name&gt;_track_* arrays and saves there; a tap plays the track through AudioService;
 * a row's Track info fetches the track's info behind dialog 3 with the screen's own helpers, which
 * fill the screen's fields and show them in dialog 2.
 */
abstract class PlaylistActivity extends AndromoActivity
        implements EpisodeListeners.EpisodeClickListener, EpisodeListeners.EpisodeMenuListener {

    private static final String EXTRA = "com.obvavik.moalmanshawi.PlaylistManager.extra.";

    /** The rows of audio_track_info below the title: heading, line, text. */
    private static final int[][] INFO_ROWS = {
            {R.id.artist_heading, R.id.artist_line, R.id.artist_text},
            {R.id.album_heading, R.id.album_line, R.id.album_text},
            {R.id.year_heading, R.id.year_line, R.id.year_text},
            {R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text},
            {R.id.description_heading, R.id.description_line, R.id.description_text}};

    private final int titleId, filesId, titlesId, descriptionsId, typesId;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private EpisodeAdapter adapter;
    Playlist playlist;
    AudioService audioService;
    /** The running track-info task, and the item dialog 3 fetches the info of. */
    TrackInfoTask infoTask;
    AudioItem pendingItem;
    /** The content of dialog 2 (audio_track_info). */
    View trackInfoView;

    PlaylistActivity(int titleId, int filesId, int titlesId, int descriptionsId, int typesId) {
        this.titleId = titleId;
        this.filesId = filesId;
        this.titlesId = titlesId;
        this.descriptionsId = descriptionsId;
        this.typesId = typesId;
    }

    /** The screen's manager (its static API): its load intent, action prefix and current playlist. */
    abstract Intent createLoadIntent(String filename);

    abstract String getManagerPrefix();

    abstract Playlist getManagerPlaylist();

    abstract void setManagerPlaylist(Playlist playlist);

    /** The screen's helpers: the stream statistics callback, the tags listener, the fallback and the error toast. */
    abstract StreamProbeTask.PlaylistCallback newStatsCallback(AudioItem item);

    abstract TrackInfoListener newInfoListener(AudioItem item);

    abstract Runnable newFallback(AudioItem item);

    abstract Runnable newErrorToast();

    /** The stream whose status page failed last, as the stats callback keeps it. */
    abstract String getLastBadUrl();

    /** Dialog 2 opens: show the screen's track-info fields in it (fillTrackInfo). */
    abstract void prepareTrackInfo();

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(getManagerPrefix() + "broadcast.PLAYLIST_NOT_LOADED")) {
                // No saved playlist: the manager expands one from the arrays into the file. The
                // load intent names the manager and the file.
                setManagerPlaylist(new Playlist.PlaylistBuilder(PlaylistActivity.this.getClass().getSimpleName() + "/playlist", getString(titleId)).build());
                startService(createLoadIntent(getFileName()).setAction(getManagerPrefix() + "action.EXPAND")
                        .putExtra(EXTRA + "FILES_RES_ID", filesId).putExtra(EXTRA + "TITLES_RES_ID", titlesId)
                        .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", descriptionsId).putExtra(EXTRA + "TRACK_TYPES_RES_ID", typesId)
                        .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
            } else if (action.startsWith(getManagerPrefix())) {
                // Loaded or expanded: the manager hands the playlist over as its current one.
                playlist = getManagerPlaylist();
                adapter.setPlaylist(playlist);
            } else {
                updateControls();
            }
        }
    };

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            updateControls();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioService = null;
        }
    };

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return new ParentChecker().check(this, "material");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(titleId);
        adapter = new EpisodeAdapter(this, this, this, null, null, R.layout.audio_list_row_audio227461);
        RecyclerView list = (RecyclerView) findViewById(R.id.recycler);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(adapter);
        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        controls.setLayoutResource(R.layout.music_controls);
        controls.inflate();
        // These screens have no shuffle, repeat or seeking.
        findViewById(R.id.indicator_shuffle).setVisibility(View.GONE);
        findViewById(R.id.indicator_repeat).setVisibility(View.GONE);
        ((View) findViewById(R.id.seekbar).getParent()).setVisibility(View.GONE);

        IntentFilter filter = new IntentFilter("com.obvavik.moalmanshawi.broadcast.STATE_CHANGED");
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED"}) {
            filter.addAction(getManagerPrefix() + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
        bindService(new Intent(this, AudioService.class), connection, BIND_AUTO_CREATE);
        startService(createLoadIntent(getFileName()));
    }

    @Override
    protected void onDestroy() {
        // A fetch still running would call back a screen that is gone.
        cancelInfoTask();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        unbindService(connection);
        super.onDestroy();
    }

    private String getFileName() {
        return getClass().getSimpleName() + "_playlist.json";
    }

    /** The controls follow the service: the title of its track, Play or Pause, the current row. */
    private void updateControls() {
        boolean playing = audioService != null && audioService.isPlaying();
        ((TextView) findViewById(R.id.track_title)).setText(audioService != null ? audioService.getNowPlayingText() : getString(R.string.no_track));
        findViewById(R.id.play).setVisibility(playing ? View.GONE : View.VISIBLE);
        findViewById(R.id.pause).setVisibility(playing ? View.VISIBLE : View.GONE);
        adapter.notifyDataSetChanged();
    }

    /** A tap on a row plays its track: the service takes this playlist. */
    @Override
    public void onItemClick(int index) {
        if (index < 0 || audioService == null) {
            return;
        }
        audioService.setPlaylist(playlist);
        audioService.setActive(true);
        startService(new Intent(audioService.getPlayAction(), null, this, AudioService.class)
                .putExtra("com.obvavik.moalmanshawi.extra.TRACK_INDEX", index)
                .putExtra("com.obvavik.moalmanshawi.extra.PLAYER_TYPE", 0)
                .putExtra("com.obvavik.moalmanshawi.extra.TITLE", getString(titleId)));
    }

    /** The music_controls buttons (android:onClick). Play plays the current track, or the first. */
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.play) {
            onItemClick(playlist != null ? Math.max(playlist.getCurrentIndex(), 0) : -1);
        } else if (audioService != null) {
            String action = id == R.id.pause ? audioService.getPauseAction() : id == R.id.stop ? audioService.getStopAction()
                    : id == R.id.prev ? audioService.getPrevAction() : audioService.getNextAction();
            startService(new Intent(action, null, this, AudioService.class));
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int index) {
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // Group 6 is Track info, as in the other screens; the item id is the row.
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getGroupId() != 6) {
            return super.onContextItemSelected(item);
        }
        // onPrepareDialog(3) fetches the info of pendingItem.
        pendingItem = playlist.getItem(item.getItemId());
        showDialog(3);
        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 2) {
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, null).create();
        }
        if (id == 3) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            // Cancelling stops the fetch; the next Track info builds the dialog afresh.
            progress.setOnCancelListener(dialog -> {
                cancelInfoTask();
                removeDialog(3);
            });
            return progress;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            prepareTrackInfo();
        } else if (id == 3) {
            fetchInfo(pendingItem);
        }
    }

    /**
     * Dialog 3 opens: a live stream's listener statistics come from its status page, unless that
     * failed before (then the fallback shows the item alone); an asset's or a file's tags from the
     * file. No item (the fetch was lost when the screen was recreated) gives the error toast.
     * Dialog 3 is still opening, so the fallback and the toast come through the handler.
     */
    private void fetchInfo(AudioItem item) {
        if (item == null) {
            handler.post(newErrorToast());
        } else if (item.type.isLive() && item.uri.equals(getLastBadUrl())) {
            handler.post(newFallback(item));
        } else if (item.type.isLive()) {
            infoTask = (TrackInfoTask) new StreamProbeTask(newStatsCallback(item)).execute(item.uri);
        } else if (item.isAsset()) {
            try {
                infoTask = (TrackInfoTask) new AssetProbeTask(newInfoListener(item)).execute(getAssets().openFd(item.uri));
            } catch (IOException e) {
                handler.post(newFallback(item));
            }
        } else {
            infoTask = (TrackInfoTask) new FetchTask(newInfoListener(item)).execute(item.uri);
        }
    }

    /** Stops the running fetch, if any: it calls no helper then. */
    void cancelInfoTask() {
        if (infoTask != null) {
            infoTask.cancel(true);
        }
        infoTask = null;
    }

    /** Dialog 2, once built, shows the fields as they are now, from the top. */
    void updateTrackInfoView() {
        if (trackInfoView != null) {
            prepareTrackInfo();
            trackInfoView.scrollTo(0, 0);
        }
    }

    /**
     * Shows a track's info in dialog 2: the title, then the layout's five rows with the given
     * headings and texts; a row whose text is empty is hidden.
     */
    void fillTrackInfo(String title, int[] headings, String... texts) {
        ((TextView) trackInfoView.findViewById(R.id.title_text))
                .setText(title == null || title.isEmpty() ? getString(R.string.track_has_no_title) : title);
        for (int i = 0; i < INFO_ROWS.length; i++) {
            ((TextView) trackInfoView.findViewById(INFO_ROWS[i][0])).setText(headings[i]);
            ((TextView) trackInfoView.findViewById(INFO_ROWS[i][2])).setText(texts[i]);
            for (int row : INFO_ROWS[i]) {
                trackInfoView.findViewById(row).setVisibility(texts[i] == null || texts[i].isEmpty() ? View.GONE : View.VISIBLE);
            }
        }
    }

    /** A stream's title with the song it plays now below it. */
    static String titleWithSong(AudioItem item, ListenerStats stats) {
        return stats.getCurrentSong().isEmpty() ? item.title : item.title + "\n\n" + stats.getCurrentSong();
    }

    /** A stream's statistics, one a line; "" for ListenerStats.empty(), no statistics. */
    String describeStats(ListenerStats stats) {
        if (stats == ListenerStats.empty()) {
            return "";
        }
        return getString(stats.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + "\n"
                + getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + "\n"
                + getString(R.string.metadata_peak_listeners, stats.peakListeners) + "\n"
                + getString(R.string.metadata_max_listeners, stats.maxListeners) + "\n"
                + getString(R.string.metadata_bitrate, stats.bitrate);
    }
}
