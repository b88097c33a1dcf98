package com.garnotia.life_goes_on_bts_song_offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

import static com.garnotia.life_goes_on_bts_song_offline.PlaylistStatus.*;

/**
 * Carries out the loading, saving & expanding of playlists on a separate background thread.
 */
public class Audioplayer_1615562215_a2851cd0a6_PlaylistManager extends IntentService
{
	/*
	 Actions to perform. Only one operation (load, expand OR save) -a single action- can be carried
	 at a time.
	 */

	/** A playlist exists in a file. Load it. */
	private static final String ACTION_LOAD = "com.example.life_goes_on_bts_song_offline.Audioplayer_1615562215_a2851cd0a6.PlaylistManager.action.LOAD";
	/** Save the current playlist to a file. */
	private static final String ACTION_SAVE = "com.example.life_goes_on_bts_song_offline.Audioplayer_1615562215_a2851cd0a6.PlaylistManager.action.SAVE";
	/** The current playlist needs to be expanded from string array resources. Expand it. */
	private static final String ACTION_EXPAND = "com.example.life_goes_on_bts_song_offline.Audioplayer_1615562215_a2851cd0a6.PlaylistManager.action.EXPAND";
	/** Cancel whatever operation is in progress. */
	private static final String ACTION_CANCEL = "com.example.life_goes_on_bts_song_offline.Audioplayer_1615562215_a2851cd0a6.PlaylistManager.action.CANCEL";

	/*
	 Extra keys that can be put in the action/intent.
	 Not every action uses all of them.
	 */

	/** Extra key for the filename while loading & saving. */
	private static final String EXTRA_FILENAME = "com.example.life_goes_on_bts_song_offline.PlaylistManager.extra.FILENAME";
	// Extra keys for the string arrays while expanding
	private static final String EXTRA_FILES_RES_ID = "com.example.life_goes_on_bts_song_offline.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.example.life_goes_on_bts_song_offline.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.life_goes_on_bts_song_offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.life_goes_on_bts_song_offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/** Indicates that the playlist should be saved when expanding is done. */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.life_goes_on_bts_song_offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.example.life_goes_on_bts_song_offline.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/** Extra key for the current status, sent along with the error and not-loaded broadcasts. */
	private static final String EXTRA_PLAYLIST_STATUS = "com.example.life_goes_on_bts_song_offline.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.example.life_goes_on_bts_song_offline.PlaylistManager.extra.PLAYLIST_ID";

	// Preferences holding the last status
	private static final String PREFERENCES_NAME = "com.example.life_goes_on_bts_song_offline.Audioplayer_1615562215_a2851cd0a6.PlaylistManager";
	private static final String KEY_STATUS = "STATUS";

	/**
	 * A static method rather than a field, so the broadcast constants below can use it regardless
	 * of declaration order.
	 */
	public static String getActionPrefix()
	{
		return "com.example.life_goes_on_bts_song_offline.Audioplayer_1615562215_a2851cd0a6.PlaylistManager.";
	}

	private LocalBroadcastManager broadcastManager;
	public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_ERROR = getActionPrefix() + "broadcast.ERROR";

	// This can be modified by different threads (main and these doing the work),
	// so save it in a SharedPreference and make it volatile
	private volatile PlaylistStatus status = UNKNOWN;

	// The currently loaded playlist. This is used to immediately get the currently loaded playlist.
	private static Playlist currentPlaylist = null;

	/**
	 * Set on the main thread by onStartCommand and read on the worker thread, hence volatile, like
	 * loader and expander below.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;


	/**
	 * Builds a load request with a max age of 0, so the file is loaded however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent actionIntent = new Intent(
				Audioplayer_1615562215_a2851cd0a6_PlaylistManager.ACTION_LOAD,
				null, context, Audioplayer_1615562215_a2851cd0a6_PlaylistManager.class);
		actionIntent.putExtra(EXTRA_FILENAME, filename);
		// Load from filename without checking its age
		actionIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return actionIntent;
	}

	public Audioplayer_1615562215_a2851cd0a6_PlaylistManager() {
		super(Audioplayer_1615562215_a2851cd0a6_PlaylistManager.class.getSimpleName());
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Stops a load or an expansion that is still in progress.
	 */
	@Override
	public void onDestroy() {
		// Stop loading if it hadn't finished, and it's not being saved
		if (status != SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			// savePlaylist reuses the loader field, hence the SAVING check above: a save in
			// progress is left to finish.
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		// Stop expanding if it hadn't finished
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * This method is invoked on the worker thread with a request to process. Only one Intent is
	 * processed at a time, but the processing happens on a worker thread that runs independently
	 * from other application logic.
	 *
	 * @param intent The value passed to startService(Intent).
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();

		// Load an existing playlist from a file
		if (ACTION_LOAD.equals(action)) {
			setStatus(LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Without the extra, files older than a day count as stale; 0 or less turns the age
			// check off.
			long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
			if (filename == null || "".equals(filename)) {
				setStatus(ERROR_LOADING);
				broadcastError(filename, null);
			} else {
				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
				// Cancel flags are set on the main thread by onStartCommand while loading runs
				// here, so they are checked after the load returns, whatever its result.
				if (cancelled || (loader != null && loader.isCancelled()) ||
					(expander != null && expander.isCancelled())) {
					setStatus(CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (playlist == null) {
					final Intent playlistNotLoadedIntent = new Intent();
					playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries the status loadPlaylist left, such as STALE or NOT_FOUND, so
					// receivers can tell why nothing was loaded.
					playlistNotLoadedIntent.putExtra(EXTRA_PLAYLIST_STATUS, status.name());
					playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
					// Notify that the playlist wasn't loaded
					broadcastManager.sendBroadcast(playlistNotLoadedIntent);
				} else {
					if (playlist != null) {
						final Intent playlistLoadedIntent = new Intent();
						playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before broadcasting so receivers calling getCurrentPlaylist get this
						// playlist.
						Audioplayer_1615562215_a2851cd0a6_PlaylistManager.setCurrentPlaylist(playlist);
						playlistLoadedIntent.putExtra(Audioplayer_1615562215_a2851cd0a6_PlaylistManager.EXTRA_FILENAME, filename);
						playlistLoadedIntent.putExtra(Audioplayer_1615562215_a2851cd0a6_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(playlistLoadedIntent);
					}
				}
			}

		} else if (ACTION_SAVE.equals(action)) {
			Playlist playlist;
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			setStatus(SAVING);
			// Saving always writes the shared current playlist; with none loaded, savePlaylist
			// reports ERROR_SAVING.
			playlist = Audioplayer_1615562215_a2851cd0a6_PlaylistManager.getCurrentPlaylist();
			savePlaylist(playlist, filename);

		} else if (ACTION_EXPAND.equals(action)) {
			Playlist playlist = null, expandedPlaylist = null;
			String filename = null;
			int filesResId = 0;
			int titlesResId = 0;
			int descriptionsResId = 0;
			int trackTypesResId = 0;
			boolean saveAfterExpanding;
			setStatus(EXPANDING);
			playlist = Audioplayer_1615562215_a2851cd0a6_PlaylistManager.getCurrentPlaylist();
			if (playlist == null) {
				setStatus(ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playlistId = playlist.id;
			filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			filename = intent.getStringExtra(
					Audioplayer_1615562215_a2851cd0a6_PlaylistManager.EXTRA_FILENAME);
			// An empty filename turns saving off; a null one passes here and is rejected by
			// savePlaylist with ERROR_SAVING.
			saveAfterExpanding = !"".equals(filename) &&
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			//========== EXPAND ==========//

			if (cancelled) {
				setStatus(CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			} else {
				Resources res = getResources();
				if (res != null) {
					// Stored in the field before expanding so onStartCommand and onDestroy can
					// cancel it from the main thread.
					expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);

					if (expander != null)
					{
						String[] files = res.getStringArray(filesResId);
						String[] titles = res.getStringArray(titlesResId);
						String[] descriptions = res.getStringArray(descriptionsResId);
						String[] trackTypes = res.getStringArray(trackTypesResId);

						expander.description = playlist.description;
						expander.author = playlist.author;
						expander.category = playlist.category;
						expander.artworkUrl = playlist.artworkUrl;
						expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
					}
				}
			}

			//========== END OF EXPAND ==========//

			if (expander != null && expander.isCancelled()) {
				setStatus(CANCELLED_EXPANDING);
				broadcastError(null, playlistId);

			} else if (expandedPlaylist != null) {
				setStatus(EXPANDED);
				AudioService.onPlaylistExpanded(expandedPlaylist);

				final Intent playlistExpandedIntent = new Intent();
				playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
				playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Replaced before broadcasting so receivers calling getCurrentPlaylist get the
				// expanded playlist.
				Audioplayer_1615562215_a2851cd0a6_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
				playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
				broadcastManager.sendBroadcast(playlistExpandedIntent);

				if (saveAfterExpanding) {
					// savePlaylist sends its own saved or error broadcast, after the expanded one.
					savePlaylist(expandedPlaylist, filename);
				}

			} else {
				setStatus(ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}

		} else if (ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand()
		}
	}

	/**
	 * Handles a cancel request right away, instead of queueing it behind the work in progress.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
		// work already running in onHandleIntent instead of waiting behind it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;

			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}

			stopSelf();
		}
		// The cancel intent is still queued; onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}


	/**
	 * Saves the playlist to the given file, and broadcasts the result.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(ERROR_SAVING);
			broadcastError(filename, null);

		} else {
			setStatus(SAVING);
			// The same loader field serves loading and saving, so a cancel from onStartCommand
			// also marks this save's loader as cancelled.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);

				setStatus(SAVED);
				broadcastPlaylistSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();

				setStatus(ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}


	/**
	 * Loads a playlist from the given file. Returns null if it couldn't be loaded, or if it's
	 * older than maxAgeMillisecs (when that is positive).
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist playlist = null;

		// Assigned to the field before loading so a cancel from the main thread can reach it.
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return playlist;
		}
		try {
			// Taken before loading, so the time the load itself takes isn't counted in the file's
			// age.
			long now = System.currentTimeMillis();
			loader.read(this, filename);
			// Only go on if loading wasn't cancelled and didn't fail
			if (!(loader.isCancelled() || loader.isFailed())) {
				long elapsedTime = now - loader.savedAtMillis;
				// A negative elapsed time means a timestamp in the future, also treated as stale.
				// Example: a max age of 86,400,000 and a file saved 25 h ago give 90,000,000, so
				// STALE and no playlist.
				if (maxAgeMillisecs > 0 && (elapsedTime < 0 || elapsedTime > maxAgeMillisecs)) {
					setStatus(STALE);
				} else {
					playlist = loader.load(this);
					setStatus(FRESH);
					// Let the audio service know about the loaded playlist
					AudioService.onPlaylistLoaded(playlist);
				}
			} else if (loader.isFailed()) {
				setStatus(ERROR_LOADING);
			}

		} catch (FileNotFoundException e){
			// FileNotFoundException is an IOException, so this catch has to stay before the
			// general one.
			setStatus(NOT_FOUND);
			return playlist;
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(ERROR_LOADING);
		}

		return playlist;
	}


	/**
	 * Stores the status in the volatile status field, and also in preferences, so it can be
	 * read while the service isn't running.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		putStatus(KEY_STATUS, status);
	}


	private void putStatus(String key, PlaylistStatus status)
	{
		SharedPreferences preferences = getSharedPreferences(
				PREFERENCES_NAME, Context.MODE_PRIVATE
		);
		SharedPreferences.Editor editor;
		if (preferences != null) {
			editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so a readStatus right after sees the new value.
				editor.commit();
			}
		}
	}


	/**
	 * Reads the last status stored in preferences.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		// UNKNOWN is returned when no status was ever stored.
		PlaylistStatus status = UNKNOWN;
		String statusString = null;
		SharedPreferences preferences = context.getSharedPreferences(
				PREFERENCES_NAME, Context.MODE_PRIVATE
		);
		if (preferences != null && preferences.contains(KEY_STATUS)) {
			statusString = preferences.getString(KEY_STATUS, UNKNOWN.name());
			// valueOf throws IllegalArgumentException for a name that isn't a PlaylistStatus
			// constant, so renaming a constant breaks reading a status stored under the old name.
			status = PlaylistStatus.valueOf(statusString);
		}
		return status;
	}


	/**
	 * Reads the stored status, so it works without a running service instance and reflects the
	 * last status written.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == LOADING || status == EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == SAVING || status == EXPANDING);
	}


	/**
	 * Keeps its current status with the created broadcast intent, so the receiver knows what's the
	 * problem with this operation.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		final Intent playlistErrorIntent = new Intent();
		playlistErrorIntent.setAction(
				Audioplayer_1615562215_a2851cd0a6_PlaylistManager.BROADCAST_PLAYLIST_ERROR);
		playlistErrorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the status field as it is at send time, so callers set the status before calling.
		playlistErrorIntent.putExtra(
				Audioplayer_1615562215_a2851cd0a6_PlaylistManager.EXTRA_PLAYLIST_STATUS,
				status.name());
		if (filename != null) {
			playlistErrorIntent.putExtra(
					Audioplayer_1615562215_a2851cd0a6_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			playlistErrorIntent.putExtra(
					Audioplayer_1615562215_a2851cd0a6_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(playlistErrorIntent);
	}

	/**
	 * Broadcasts that the playlist has been saved to the given file.
	 */
	private void broadcastPlaylistSaved(String filename)
	{
		final Intent playlistSavedIntent = new Intent();
		playlistSavedIntent.setAction(
				Audioplayer_1615562215_a2851cd0a6_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
		playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		playlistSavedIntent.putExtra(
				Audioplayer_1615562215_a2851cd0a6_PlaylistManager.EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(playlistSavedIntent);
	}

	/**
	 * currentPlaylist is static: it outlives the service instance and is shared by every caller in
	 * the process.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Audioplayer_1615562215_a2851cd0a6_PlaylistManager.currentPlaylist = playlist;
	}
}
