/*
 * Runs playlist work one intent at a time on an IntentService worker thread. LOAD reads a saved
 * playlist file with an optional age limit. EXPAND builds a full playlist from string-array
 * resources plus the shared playlist's metadata, and may save it afterwards. SAVE writes the
 * shared playlist to a file. Each step records a PlaylistStatus both in a field and in private
 * preferences through setStatus, so the static query methods can report progress elsewhere.
 * Results go out as local broadcasts. A CANCEL intent is handled on the main thread in
 * onStartCommand, which marks the running loader or expander cancelled, and the worker checks
 * these flags after each stage.
 */
package com.obvavik.moalmanshawi;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Shoutcastradio_1619991091_f0427a6839_PlaylistManager extends IntentService
{
	/**
	 * Actions are this prefix plus "action.LOAD", "action.EXPAND", "action.SAVE" or
	 * "action.CANCEL". Extras use the shorter prefix below, so senders must build keys from
	 * EXTRA_PREFIX.
	 */
	private static final String ACTION_PREFIX = "com.obvavik.moalmanshawi.Shoutcastradio_1619991091_f0427a6839.PlaylistManager.";
	/**
	 * Broadcast actions are this prefix plus ERROR, PLAYLIST_LOADED, PLAYLIST_NOT_LOADED,
	 * PLAYLIST_SAVED or PLAYLIST_EXPANDED.
	 */
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	private static final String EXTRA_PREFIX = "com.obvavik.moalmanshawi.PlaylistManager.extra.";

	/**
	 * getStatus and saveStatus both use this preferences file, under the key STATUS.
	 */
	private static final String PREFS_NAME = "com.obvavik.moalmanshawi.Shoutcastradio_1619991091_f0427a6839.PlaylistManager";

	/**
	 * The field is volatile because the worker thread writes it and onDestroy reads it on the main
	 * thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only CANCEL sets this, and only ever to true, so it holds for every later intent this
	 * instance handles.
	 */
	private volatile boolean cancelled;

	/**
	 * The current worker objects are kept in fields so that onStartCommand and onDestroy can
	 * cancel them from the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;

	private LocalBroadcastManager broadcastManager;





	public static final String getActionPrefix()
	{
		return ACTION_PREFIX;
	}




	/**
	 * Returns UNKNOWN when the preferences are missing or hold no STATUS key. A stored name that
	 * matches no constant makes valueOf throw IllegalArgumentException.
	 */
	static final  PlaylistStatus getStatus(final ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		final SharedPreferences prefs = context.getSharedPreferences(Shoutcastradio_1619991091_f0427a6839_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
		{
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}




	static final  boolean isSavingOrExpanding(final ContextWrapper context)
	{
		final PlaylistStatus status = Shoutcastradio_1619991091_f0427a6839_PlaylistManager.getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}




	static final  boolean isExpanding(final ContextWrapper context)
	{
		return Shoutcastradio_1619991091_f0427a6839_PlaylistManager.getStatus(context) == PlaylistStatus.EXPANDING;
	}




	static final  boolean isLoadingOrExpanding(final ContextWrapper context)
	{
		final PlaylistStatus status = Shoutcastradio_1619991091_f0427a6839_PlaylistManager.getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}




	/**
	 * The max age is set to 0, which loadPlaylist treats as no age limit. The one-day default in
	 * onHandleIntent applies only when this extra is absent.
	 */
	static final  Intent createLoadIntent(final Context context, final String filename)
	{
        final Intent intent = new Intent(Shoutcastradio_1619991091_f0427a6839_PlaylistManager.ACTION_PREFIX + "action.LOAD", null, context, Shoutcastradio_1619991091_f0427a6839_PlaylistManager.class);
        intent.putExtra(Shoutcastradio_1619991091_f0427a6839_PlaylistManager.EXTRA_PREFIX + "FILENAME", filename);
        intent.putExtra(Shoutcastradio_1619991091_f0427a6839_PlaylistManager.EXTRA_PREFIX + "MAX_AGE_MILLISECS", 0L);
        return intent;
	}




	/**
	 * Loads the playlist file; a stale file (older than maxAgeMilliSecs, when positive) yields null.
	 *
	 * @param filename
	 * @param maxAgeMilliSecs
	 * @return the loaded playlist, or null
	 */
	private final Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs)
	{
		Playlist playlist = null;
		// The loader goes into the field before open, so a CANCEL that arrives during the read can
		// reach it.
		this.loader = new Playlist.PlaylistLoader();

		if (this.loader != null)
		{
			try
			{
				// The start time is taken before the read. Age is this time minus the file's
				// timestamp.
				final long startTimeMs = System.currentTimeMillis();

				this.loader.open(this, filename);
				// A cancelled read sets no status here, so the status stays LOADING and
				// onHandleIntent decides what to report. A failed read sets ERROR_LOADING.
				if (!this.loader.isCancelled() && !this.loader.hasFailed())
				{
					final long ageMs = startTimeMs - this.loader.timestamp;
					// Example: with a one-day limit of 86,400,000 ms, a file stamped two hours
					// before the start has an age of 7,200,000 ms and is FRESH. A timestamp after
					// the start gives a negative age and is STALE. A limit of zero or less skips
					// the check.
					if (maxAgeMilliSecs <= 0l || (ageMs >= 0 && ageMs <= maxAgeMilliSecs))
					{
						// The playlist is parsed only after the age check passes. AudioService
						// gets it before any broadcast goes out.
						playlist = this.loader.readPlaylist(this);

						this.setStatus(PlaylistStatus.FRESH);

						AudioService.onPlaylistLoaded(playlist);
					}
					else
					{
						this.setStatus(PlaylistStatus.STALE);
					}
				}
				else if (this.loader.hasFailed())
				{
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (final FileNotFoundException e)
			{
				// This catch must come before the IOException catch because FileNotFoundException
				// is its subclass.
				this.setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (final IOException e)
			{
				e.printStackTrace();

				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}








	/**
	 * The field is static, so it outlives each service instance. setCurrentPlaylist and the loaded
	 * and expanded broadcasts set it, and EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * @return the currentPlaylist
	 */
	static final Playlist getCurrentPlaylist()
	{
		return Shoutcastradio_1619991091_f0427a6839_PlaylistManager.currentPlaylist;
	}

	/**
	 * @param playlist the currentPlaylist to set
	 */
	static final void setCurrentPlaylist(final Playlist playlist)
	{
		Shoutcastradio_1619991091_f0427a6839_PlaylistManager.currentPlaylist = playlist;
	}









	private final void savePlaylist(final Playlist playlist, final String playlistFilename)
	{
        // A null playlist or a null or empty filename falls through to ERROR_SAVING. The error
        // broadcast then carries that filename when it is not null.
        if (playlist != null && playlistFilename != null && !"".equals(playlistFilename))
        {
        	// SAVING is set before work starts, so onDestroy leaves this loader running.
        	this.setStatus(PlaylistStatus.SAVING);

            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader == null)
            {
            	return;
            }

            try
			{
				this.loader.save(this, playlistFilename);

				this.setStatus(PlaylistStatus.SAVED);

				this.broadcastPlaylistSaved(playlistFilename);
				// The early return means the error tail below runs only on rejected input or an
				// IOException.
				return;
			}
			catch (final IOException e)
			{
				e.printStackTrace();
			}
        }

        this.setStatus(PlaylistStatus.ERROR_SAVING);

        this.broadcastError(playlistFilename, null);
	}








	/* (non-Javadoc)
	 * @see android.app.IntentService#onCreate()
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();

		// The manager is created here, before any onHandleIntent call sends a broadcast.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}




    /**
     * @see android.app.Service#onDestroy()
     */
    @Override
    public void onDestroy()
    {
    	// During a save the loader is left to finish. Otherwise a pending or running loader is
    	// marked CANCELLED by setting its state directly.
    	if (!PlaylistStatus.SAVING.equals(this.status))
    	{
	    	// The unbraced if takes the next if as its body, so isPending is checked only when a
	    	// loader exists.
	    	if (this.loader != null)
	    	if (this.loader.isPending() || this.loader.isRunning())
	    	{
	    		this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    	}
    	}

    	// The expander is cancelled whatever the status is.
    	if (this.expander != null)
    	{
    		if (this.expander.isPending() || this.expander.isRunning())
    		{
    			this.expander.cancel();
    		}
    	}

    	super.onDestroy();
    }




    /* (non-Javadoc)
     * @see android.app.IntentService#onStartCommand(android.content.Intent, int, int)
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
        // This runs on the main thread before the intent is queued, which is how CANCEL reaches
        // work already running on the worker.
        if (intent != null)
        {
            final String action = intent.getAction();
            if ((Shoutcastradio_1619991091_f0427a6839_PlaylistManager.ACTION_PREFIX + "action.CANCEL").equals(action))
            {
            	// Indicate that playlist loading and expanding are to be cancelled
                this.cancelled = true;

            	if (this.loader != null)
            	{
            		this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            	}

            	if (this.expander != null)
            	{
            		this.expander.cancel();
            	}

                // Stopping the service leads to onDestroy, which cancels anything still pending or
                // running. The CANCEL intent is still passed to super, but onHandleIntent has no
                // branch for it.
                this.stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }




	/**
     * A constructor is required, and must call the super IntentService(String)
     * constructor with a name for the worker thread.
     */
    public Shoutcastradio_1619991091_f0427a6839_PlaylistManager()
    {
        // The string names the worker thread.
        super("Shoutcastradio_1619991091_f0427a6839_PlaylistManager");
    }




    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(final Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if ((Shoutcastradio_1619991091_f0427a6839_PlaylistManager.ACTION_PREFIX + "action.LOAD").equals(action))
            {
            	// LOADING is persisted first, so isLoadingOrExpanding reports true while the extras are read
            	// and the file loads.
            	this.setStatus(PlaylistStatus.LOADING);

            	final String filename = intent.getStringExtra(Shoutcastradio_1619991091_f0427a6839_PlaylistManager.EXTRA_PREFIX + "FILENAME");
                // A missing extra means a one-day limit. createLoadIntent always sets 0, which
                // means no limit.
                final long maxAgeMilliSecs = intent.getLongExtra(Shoutcastradio_1619991091_f0427a6839_PlaylistManager.EXTRA_PREFIX + "MAX_AGE_MILLISECS", AlarmManager.INTERVAL_DAY);
                if (filename != null && !"".equals(filename))
                {
                	final Playlist playlist = this.loadPlaylist(filename, maxAgeMilliSecs);

                	// Cancellation is checked after loading and wins even if a playlist was read.
                	// Any of three flags counts: the service-wide flag, the loader's state, or a
                	// cancelled expander still held in the field.
                	if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled()))
                	{
                		this.setStatus(PlaylistStatus.CANCELLED_LOADING);

                    	this.broadcastError(filename, null);
                	}
                	else if (playlist != null)
                	{
                		this.broadcastPlaylistLoaded(filename, playlist);
                	}
                	else
                	{
                		// With no playlist and no cancellation, loadPlaylist has already set
                		// STALE, NOT_FOUND or ERROR_LOADING. That status goes into the broadcast.
                		this.broadcastPlaylistNotLoaded(filename);
                	}
                }
                else
                {
                	// A missing or empty filename gives ERROR_LOADING, and the error broadcast
                	// includes the filename only when it is not null.
                	this.setStatus(PlaylistStatus.ERROR_LOADING);

                	this.broadcastError(filename, null);
                }
            }
            else if ((Shoutcastradio_1619991091_f0427a6839_PlaylistManager.ACTION_PREFIX + "action.EXPAND").equals(action))
            {
            	this.setStatus(PlaylistStatus.EXPANDING);

            	Playlist playlist = null;

            	// The shared playlist is read once into a local, so a concurrent setCurrentPlaylist
            	// cannot swap it mid-expansion.
            	final Playlist sharedPlaylist = Shoutcastradio_1619991091_f0427a6839_PlaylistManager.currentPlaylist;
                if (sharedPlaylist != null)
                {
                    // The id is captured here so the error broadcasts after expansion can name the
                    // playlist.
                    final String playlistId = sharedPlaylist.id;

                    // Each resource id defaults to 0, so the sender must supply all four arrays.
                    final int filesResId = intent.getIntExtra(Shoutcastradio_1619991091_f0427a6839_PlaylistManager.EXTRA_PREFIX + "FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra(Shoutcastradio_1619991091_f0427a6839_PlaylistManager.EXTRA_PREFIX + "TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra(Shoutcastradio_1619991091_f0427a6839_PlaylistManager.EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra(Shoutcastradio_1619991091_f0427a6839_PlaylistManager.EXTRA_PREFIX + "TRACK_TYPES_RES_ID", 0);

                    final String playlistFilename = intent.getStringExtra(Shoutcastradio_1619991091_f0427a6839_PlaylistManager.EXTRA_PREFIX + "FILENAME");
                    // A null filename passes this check, because "".equals(null) is false.
                    // savePlaylist then rejects it with ERROR_SAVING after the expansion succeeds.
                    final boolean saveAfterExpanding = (!"".equals(playlistFilename) && intent.getBooleanExtra(Shoutcastradio_1619991091_f0427a6839_PlaylistManager.EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", false));

                    // A cancel seen before building returns at once, with no expander created.
                    if (this.cancelled)
                    {
                    	this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                    	this.broadcastError(null, sharedPlaylist.id);

                    	return;
                    }
                    else if (sharedPlaylist != null)
                    {
                    	final Resources res = this.getResources();
                    	if (res != null)
                    	{
	                    	// The expander goes into the field before the arrays are read, so a
	                    	// CANCEL during addTracks or build can reach it.
	                    	this.expander = new Playlist.PlaylistBuilder(sharedPlaylist.id, sharedPlaylist.title);
	                    	if (this.expander != null)
	                    	{
		                        final String[] files = res.getStringArray(filesResId);
		                        final String[] titles = res.getStringArray(titlesResId);
		                        final String[] descriptions = res.getStringArray(descriptionsResId);
		                        final String[] trackTypes = res.getStringArray(trackTypesResId);

		                        // Metadata comes from the shared playlist, and only the tracks
		                        // come from resources.
		                        this.expander.description = sharedPlaylist.description;
		                        this.expander.album = sharedPlaylist.album;
		                        this.expander.artist = sharedPlaylist.artist;
		                        this.expander.genre = sharedPlaylist.genre;
		                        playlist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
	                    	}
                    	}
                    }

                    // A cancelled expander wins over a playlist it may already have built.
                    if (this.expander != null && this.expander.isCancelled())
                    {
                		this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                    	this.broadcastError(null, playlistId);
                    }
                    else if (playlist != null)
                    {
                    	// The order is: EXPANDED, then AudioService, then the broadcast that
                    	// replaces the shared playlist, then an optional save that moves the
                    	// status to SAVING and on to SAVED or ERROR_SAVING.
                    	this.setStatus(PlaylistStatus.EXPANDED);

                    	// AudioService receives the expanded playlist. The broadcast that follows
                    	// makes it the shared playlist too.
                    	AudioService.onPlaylistExpanded(playlist);

                    	this.broadcastPlaylistExpanded(playlist);

                        if (saveAfterExpanding)
                        {
                        	// Save playlist
                            this.savePlaylist(playlist, playlistFilename);
                        }
                    }
                    else
                    {
                    	this.setStatus(PlaylistStatus.ERROR_EXPANDING);

                    	this.broadcastError(null, playlistId);
                    }
                }
                else
                {
                	// With no shared playlist, the error broadcast carries neither a filename nor
                	// an id.
                	this.setStatus(PlaylistStatus.ERROR_EXPANDING);

                	this.broadcastError(null,  null);
                }
            }
            else if ((Shoutcastradio_1619991091_f0427a6839_PlaylistManager.ACTION_PREFIX + "action.SAVE").equals(action))
            {
            	this.setStatus(PlaylistStatus.SAVING);

            	final String playlistFilename = intent.getStringExtra(Shoutcastradio_1619991091_f0427a6839_PlaylistManager.EXTRA_PREFIX + "FILENAME");
                // This saves whatever shared playlist exists at this moment; if there is none, the
                // result is ERROR_SAVING.
                this.savePlaylist(Shoutcastradio_1619991091_f0427a6839_PlaylistManager.currentPlaylist, playlistFilename);
            }
        }
    }




    /**
     * Every status change goes through here, so the field and the persisted value stay equal for
     * getStatus.
     */
    private final void setStatus(final PlaylistStatus statusValue)
    {
    	// The assignment inside the call updates the field first, then persists the same value.
    	this.saveStatus("STATUS", this.status = statusValue);
    }




    /**
     * Broadcast intent to report an error with the current status
     */
    private final void broadcastError(final String filename, final String playlistId)
    {
        // The STATUS extra holds the enum name, so receivers can turn it back with
        // PlaylistStatus.valueOf. The filename and id are added only when they are not null.
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Shoutcastradio_1619991091_f0427a6839_PlaylistManager.BROADCAST_PREFIX + "ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra(Shoutcastradio_1619991091_f0427a6839_PlaylistManager.EXTRA_PREFIX + "STATUS", this.status.name());

        if (filename != null)
        {
            broadcastIntent.putExtra(Shoutcastradio_1619991091_f0427a6839_PlaylistManager.EXTRA_PREFIX + "FILENAME", filename);
        }

        if (playlistId != null)
        {
            broadcastIntent.putExtra(Shoutcastradio_1619991091_f0427a6839_PlaylistManager.EXTRA_PREFIX + "PLAYLIST_ID", playlistId);
        }

        this.broadcastManager.sendBroadcast(broadcastIntent);
    }




    /**
     * @param key
     * @param value
     */
    private final void saveStatus(final String key, final PlaylistStatus value)
    {
        // This is the same file and key that getStatus reads.
        final SharedPreferences prefs = this.getSharedPreferences(Shoutcastradio_1619991091_f0427a6839_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null)
        {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(key, value.name());
                // commit writes synchronously on the worker thread, so a getStatus that follows
                // sees the new value. Its result is ignored.
                editor.commit();
            }
        }
    }




    /**
     * Broadcast intent that the playlist was loaded
     */
    private final void broadcastPlaylistLoaded(final String filename, final Playlist playlist)
    {
        // A null playlist sends nothing.
        if (playlist != null)
        {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(Shoutcastradio_1619991091_f0427a6839_PlaylistManager.BROADCAST_PREFIX + "PLAYLIST_LOADED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The shared playlist is replaced before the broadcast goes out, so receivers calling
            // getCurrentPlaylist see the new one.
            Shoutcastradio_1619991091_f0427a6839_PlaylistManager.currentPlaylist = playlist;
    		broadcastIntent.putExtra(Shoutcastradio_1619991091_f0427a6839_PlaylistManager.EXTRA_PREFIX + "FILENAME", filename);
    		broadcastIntent.putExtra(Shoutcastradio_1619991091_f0427a6839_PlaylistManager.EXTRA_PREFIX + "PLAYLIST_ID", playlist.id);
            this.broadcastManager.sendBroadcast(broadcastIntent);
        }
    }




    /**
     * Broadcast intent that the playlist was saved
     */
    private final void broadcastPlaylistSaved(final String filename)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Shoutcastradio_1619991091_f0427a6839_PlaylistManager.BROADCAST_PREFIX + "PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(Shoutcastradio_1619991091_f0427a6839_PlaylistManager.EXTRA_PREFIX + "FILENAME", filename);
        this.broadcastManager.sendBroadcast(broadcastIntent);
    }




    /**
     * Broadcast intent that the playlist was expanded
     */
    private final void broadcastPlaylistExpanded(final Playlist playlist)
    {
        if (playlist != null)
        {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(Shoutcastradio_1619991091_f0427a6839_PlaylistManager.BROADCAST_PREFIX + "PLAYLIST_EXPANDED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // As with loading, the shared playlist is replaced before receivers are told.
            Shoutcastradio_1619991091_f0427a6839_PlaylistManager.currentPlaylist = playlist;
            broadcastIntent.putExtra(Shoutcastradio_1619991091_f0427a6839_PlaylistManager.EXTRA_PREFIX + "PLAYLIST_ID", playlist.id);
            this.broadcastManager.sendBroadcast(broadcastIntent);
        }
    }




    /**
     * Broadcast intent that the playlist could not be loaded
     */
    private final void broadcastPlaylistNotLoaded(final String filename)
    {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Shoutcastradio_1619991091_f0427a6839_PlaylistManager.BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status here can be STALE, NOT_FOUND or ERROR_LOADING.
        broadcastIntent.putExtra(Shoutcastradio_1619991091_f0427a6839_PlaylistManager.EXTRA_PREFIX + "STATUS", this.status.name());
        // The filename is always added here, even when it is null.
        broadcastIntent.putExtra(Shoutcastradio_1619991091_f0427a6839_PlaylistManager.EXTRA_PREFIX + "FILENAME", filename);
        this.broadcastManager.sendBroadcast(broadcastIntent);
    }



}
