/*
 * Runs as an Android IntentService that loads, expands and saves a playlist on its worker thread,
 * driven by intent actions built from one shared prefix. onHandleIntent dispatches LOAD, EXPAND
 * and SAVE. LOAD reads a file through a Playlist.PlaylistLoader with an optional age limit. EXPAND
 * rebuilds the static loadedPlaylist from string-array resources and may save the result. Each
 * outcome passes through setStatus, which keeps the status in a volatile field and in
 * SharedPreferences so other components can poll it through the static
 * isLoading/isSaving/isExpanding checks, and is then announced by a LocalBroadcastManager
 * broadcast. A CANCEL intent handled in onStartCommand, on the main thread, flags and cancels
 * whatever loader or expander the worker is using.
 */
package com.garnotia.life_goes_on_bts_song_offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * The loader, expander, cancelled and status fields are volatile because onStartCommand and
 * onDestroy read or change them on the main thread while onHandleIntent runs on the worker thread.
 */
public class Audioplayer_1615561762_cc6ac5be1b_PlaylistManager extends IntentService {
	/**
	 * Every action, broadcast and preferences name starts with this prefix, so callers must build
	 * them the same way to match the equals checks below.
	 */
	private static final String ACTION_PREFIX = "com.example.life_goes_on_bts_song_offline.Audioplayer_1615561762_cc6ac5be1b.";

	// intent actions that control the manager
	private static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "PlaylistManager.action.LOAD";

	// broadcasts to advertise playlist was loaded
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "PlaylistManager.broadcast.PLAYLIST_LOADED";

	// corresponding intent extras
	private static final String EXTRA_PREFIX = "com.example.life_goes_on_bts_song_offline.PlaylistManager.extra.";
	/**
	 * The extras use their own prefix, separate from the action prefix.
	 */
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String STORED_STATUS = "STATUS";
	private static final String PREF_NAME = "PlaylistManager";

	/**
	 * Evaluates to 86,400,000, which still fits in int arithmetic before widening to long.
	 */
	private static final long MILLISECS_PER_DAY = 1000 * 60 * 60 * 24;

    /**
     * Set in onCreate, so the broadcast helpers depend on onCreate having run first.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * This one field holds the loader from loadPlaylist and, later, the loader that savePlaylist
	 * creates, so cancel and destroy act on whichever was assigned last.
	 */
	private volatile Playlist.PlaylistLoader loader;
    private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistExpander expander;
	
	/**	
	 * the playlist most recently loaded or expanded.
	 */
	private static Playlist loadedPlaylist;

	/**
	 * Returns the prefix plus "PlaylistManager.", the stem that the CANCEL, EXPAND and SAVE
	 * actions are matched against.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX + "PlaylistManager.";
	}

	/**
	 * Puts a max age of 0 so the loaded file is accepted at any age; the one-day default only
	 * applies when the extra is absent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audioplayer_1615561762_cc6ac5be1b_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		loadIntent.putExtra(EXTRA_MAX_AGE, 0L);
		return loadIntent;
	}

	/***
	 * creates the service with a named worker thread.
	 */
	public Audioplayer_1615561762_cc6ac5be1b_PlaylistManager() {
		super("Audioplayer_1615561762_cc6ac5be1b_PlaylistManager");
	}

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

	/**
	 * reads the status stored by {@link #storeStatus(String, PlaylistStatus)}.
	 * 
	 * @param context the context to use
	 * @return the stored status, or UNKNOWN if none is stored
	 */
	static PlaylistStatus getStoredStatus(ContextWrapper context) {
		// Stays UNKNOWN when the key was never written.
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

		SharedPreferences sharedPreferences = context.getSharedPreferences(ACTION_PREFIX + PREF_NAME, Context.MODE_PRIVATE);
		if ((sharedPreferences != null) && sharedPreferences.contains(STORED_STATUS)) {
			String value = sharedPreferences.getString(STORED_STATUS, PlaylistStatus.UNKNOWN.name());
			// Enum.valueOf throws IllegalArgumentException for a string that is not a constant
			// name; the stored strings come from name() in storeStatus.
			playlistStatus = PlaylistStatus.valueOf(value);
		} 
		
		return playlistStatus;
	}
	
	static boolean isExpanding(ContextWrapper context) {		
		return getStoredStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper context) {		
		PlaylistStatus playlistStatus = getStoredStatus(context);
		// EXPANDING counts as loading here and as saving in isSaving, so either check reports true
		// while an expansion is in progress.
		return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {		
		PlaylistStatus playlistStatus = getStoredStatus(context);
		return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String intentAction = intent.getAction();

			// The cancel action is caught here instead of in onHandleIntent because the worker
			// handles intents one at a time; waiting there would leave the running load or
			// expansion unaffected.
			if ((ACTION_PREFIX + "PlaylistManager.action.CANCEL").equals(intentAction)) {
				cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                // The cancel intent is still passed to super below and queued, but onHandleIntent
                // has no branch for it.
                stopSelf();
    		}	
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		// Loaders are marked cancelled only when not saving, because a save reuses the loader
		// field and would otherwise be interrupted on destroy.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning()))
			  loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
		if ((this.expander != null) && (this.expander.isPending() || this.expander.isRunning())) {
			this.expander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String intentAction = intent.getAction();

			if (ACTION_LOAD_PLAYLIST.equals(intentAction)) {
				// Status is set before validation so pollers see LOADING for the whole request.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra means a one-day limit; createLoadIntent always sends 0, which
				// disables the check.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, MILLISECS_PER_DAY );

				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);

					// Cancellation is checked first, so a playlist that finished loading just
					// before a cancel is still reported as CANCELLED_LOADING.
					if (cancelled || (loader != null && loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
						// we were cancelled, broadcast that loading was cancelled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						// broadcast the loaded playlist
						broadcastPlaylistLoaded(filename, playlist);
					} else {
						// Reached when loadPlaylist returned null; the broadcast carries the
						// status it left, such as STALE, NOT_FOUND or ERROR_LOADING.
						broadcastPlaylistNotLoaded(filename);
					}
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ((ACTION_PREFIX + "PlaylistManager.action.EXPAND").equals(intentAction)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion works on the playlist kept by the last load or expansion broadcast; if
                // nothing has been loaded it fails with ERROR_EXPANDING.
                final Playlist playlistToExpand = loadedPlaylist;

                if (playlistToExpand != null) {
                    final String id = playlistToExpand.id;
                    // Each of the four resource ids falls back to 0 when its extra is missing.
                    int filesResId = intent.getIntExtra(EXTRA_PREFIX + "FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra(EXTRA_PREFIX + "TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", 0);
                    String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty check, so saving then depends only on the
                    // boolean extra, and savePlaylist reports ERROR_SAVING for the null name.
                    boolean saveExpandedPlaylist = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", false);

                    Playlist expandedPlaylist = null;

                    if (cancelled) {
                        // we were cancelled, broadcast that expansion was cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;
                    } else if (playlistToExpand != null) {
                        Resources resources = getResources();

                        if (resources != null) {
                            // create an expansion
                            this.expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);

                            if (this.expander != null) {
                                // The four arrays are passed together to addTracks, so they are
                                // read from the ids the caller supplied for files, titles,
                                // descriptions and track types.
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // Metadata not given to the PlaylistExpander constructor is copied
                                // from the source playlist so the expanded copy keeps it.
                                this.expander.description = playlistToExpand.description;
                                this.expander.artworkUrl = playlistToExpand.artworkUrl;
                                this.expander.author = playlistToExpand.author;
                                this.expander.category = playlistToExpand.category;
                                expandedPlaylist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // id was captured before expansion, so error broadcasts still name the source
                    // playlist.
                    if (this.expander != null && this.expander.isCancelled()) {
                        // we were cancelled, broadcast that expansion was cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before the broadcast, and the broadcast helper also
                        // replaces loadedPlaylist with the expanded copy before a possible save.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        broadcastPlaylistExpanded(fileName, expandedPlaylist);

                        if (saveExpandedPlaylist) {
                            savePlaylist(expandedPlaylist, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ((ACTION_PREFIX + "PlaylistManager.action.SAVE").equals(intentAction)) {
                setStatus(PlaylistStatus.SAVING);

                final Playlist playlistToSave = loadedPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // savePlaylist sets SAVING again and checks the playlist and filename itself, so a
                // missing loaded playlist or name ends in ERROR_SAVING.
                savePlaylist(playlistToSave, filename);
            }
        }
    }

	/**
	 * loads the playlist from the given file if its age is less than or equal to maxAge.
	 *
	 * @param maxAge long - if greater than zero, then loads the file only if the age of the file is less than or equal to this value.
	 * 		maxAge < 0 or zero indicates no age requirement.
	 * @return the loaded playlist or null otherwise.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist newPlaylist = null;
		Long timestamp = null;
		this.loader = new Playlist.PlaylistLoader();
		
		if(this.loader != null) {
			try {
				// load the playlist					
				timestamp = System.currentTimeMillis();
				this.loader.read(this, filename);

				if (! this.loader.isCancelled() && ! this.loader.isFailed()) {
					// For example, with maxAge 86,400,000 and a file saved two days earlier, age
					// is 172,800,000 and the status becomes STALE with no playlist returned; a
					// negative age, meaning a save time in the future, is also stale.
					long age = timestamp - this.loader.savedAtMillis;

					//expiry - the data could be very old (maxAge)
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						newPlaylist = this.loader.load(this);
						setStatus(PlaylistStatus.FRESH);	

						AudioService.onPlaylistLoaded(newPlaylist);
					}
	            } else if (this.loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				} // end of not (cancelled or error) blocks
	            
			} catch (final FileNotFoundException fileException) {
				setStatus(PlaylistStatus.NOT_FOUND);		
			} catch (final IOException ex) {
				ex.printStackTrace();
		        setStatus(PlaylistStatus.ERROR_LOADING);
		    }
		}
		
		return newPlaylist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);

            // Assigning the saving loader to the shared field lets onStartCommand mark it
            // cancelled, while onDestroy skips it because the status is SAVING.
            if ((this.loader = new Playlist.PlaylistLoader(playlist)) != null) {
                try {
                    this.loader.save(this, filename);

                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
	}

	/**
	 * Callers set the status before broadcastError or broadcastPlaylistNotLoaded, because those
	 * broadcasts read the status field to fill their STATUS extra.
	 */
	private void setStatus(PlaylistStatus playlistStatus) {
		this.status = playlistStatus;
		
		storeStatus(STORED_STATUS, playlistStatus);
	}

	private void broadcastPlaylistSaved(String filename) {
		final Intent savedIntent = new Intent();
    	savedIntent.setAction(ACTION_PREFIX + "PlaylistManager.broadcast.PLAYLIST_SAVED");
    	savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	savedIntent.putExtra(EXTRA_FILENAME, filename);
		
		this.broadcastManager.sendBroadcast(savedIntent);
	}

	private void broadcastError(String filename, String playlistId) {
		final Intent errorIntent = new Intent();
		errorIntent.setAction(ACTION_PREFIX + "PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The extra carries the status name, so receivers can tell cancellation, missing input and
		// I/O failure apart without a separate action for each.
		errorIntent.putExtra(EXTRA_PREFIX + "STATUS", status.name());

		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);	
		}
		
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);	
		}
		
		this.broadcastManager.sendBroadcast(errorIntent);
	}

	/**
	 * stores the received playlist and broadcasts that it was loaded.
	 * @param filename
	 * @param received
	 */
	private void broadcastPlaylistLoaded(String filename, Playlist received) {
    	final Intent loadedIntent = new Intent();
    	loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
    	loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // Storing the playlist here, before sending, lets a receiver that reacts to the broadcast
        // and sends an EXPAND or SAVE find it in loadedPlaylist.
        loadedPlaylist = received;

        loadedIntent.putExtra(EXTRA_FILENAME, filename);
        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, received.id);

    	broadcastManager.sendBroadcast(loadedIntent);		
	}

	private void broadcastPlaylistExpanded(String filename, Playlist received) {
    	final Intent expandedIntent = new Intent();
    	expandedIntent.setAction(ACTION_PREFIX + "PlaylistManager.broadcast.PLAYLIST_EXPANDED");
    	expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

        loadedPlaylist = received;
        // Only the playlist id is sent; receivers can fetch the playlist itself through
        // getLoadedPlaylist.
        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, received.id);

    	broadcastManager.sendBroadcast(expandedIntent);
	}
	
	private void broadcastPlaylistNotLoaded(String filename) {
    	final Intent notLoadedIntent = new Intent();
		notLoadedIntent.setAction(ACTION_PREFIX + "PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		notLoadedIntent.putExtra(EXTRA_PREFIX + "STATUS", status.name());
		notLoadedIntent.putExtra(EXTRA_FILENAME, filename);	
    	
    	broadcastManager.sendBroadcast(notLoadedIntent);		
	}

    /**
     * Package-level accessors let other components read or replace the static playlist that EXPAND
     * and SAVE operate on.
     */
    static Playlist getLoadedPlaylist() {
       return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist newLoadedPlaylist) {
       loadedPlaylist = newLoadedPlaylist;
    }

    /**
	 * store the current status to a persistent store so that a client
	 * can query the store and act accordingly
	 * 
	 * @param name the key to store
	 * @param playlistStatus the value to store against the key 
	 */
	private void storeStatus(String name, PlaylistStatus playlistStatus) {

		SharedPreferences sharedPreferences = getSharedPreferences(ACTION_PREFIX + PREF_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {

			SharedPreferences.Editor prefsEditor = sharedPreferences.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(name, playlistStatus.name()); 
				// commit writes synchronously on the worker thread, so the status is already
				// stored by the time the following broadcast is sent.
				prefsEditor.commit();
			}
		}
	}
}
