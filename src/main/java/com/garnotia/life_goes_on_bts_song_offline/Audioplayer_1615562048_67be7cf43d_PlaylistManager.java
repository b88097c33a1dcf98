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

/**
 * Service that loads, expands and saves a playlist on its worker thread.
 * <p>
 * A playlist is 'loaded' when its core data is read from a file on the local storage of the device.
 * <p>
 * A playlist is 'expanded' when its derived fields are built from the string array resources
 * named in the request.
 * <p>
 * A playlist is 'saved' when all of its data is written to a file on the local storage of the device.
 * <p>
 * Results are reported through local broadcasts.
 * A request sent with ACTION_CANCEL stops a load or expansion in progress;
 * it is handled in onStartCommand.
 */
public class Audioplayer_1615562048_67be7cf43d_PlaylistManager extends IntentService {
    /**
     * Action names use this prefix while extras use EXTRA_PREFIX, which is a different string;
     * senders must use these constants and not rebuild the names.
     */
    static final String ACTION_PREFIX = "com.example.life_goes_on_bts_song_offline.Audioplayer_1615562048_67be7cf43d.PlaylistManager.";
    static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    static final String EXTRA_PREFIX = "com.example.life_goes_on_bts_song_offline.PlaylistManager.extra.";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String STATUS_PREF_KEY = "STATUS";
    /**
     * Volatile because onStartCommand sets these on the main thread while onHandleIntent reads
     * them on the worker thread.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Static, so the current playlist outlives a single service instance and can be read by other
     * components through getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * Creates the service; its worker thread is named after the class.
     */
    public Audioplayer_1615562048_67be7cf43d_PlaylistManager() {
        super(Audioplayer_1615562048_67be7cf43d_PlaylistManager.class.getSimpleName());
    }

    /**
     * Builds an intent that makes this service load the playlist in the given file.
     *
     * @see IntentService
     */
    static Intent buildLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1615562048_67be7cf43d_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // set max-age to 0 for no expiry
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Load the playlist in the specified file.
     * <p>
     * A file older than the given max age is treated as stale and not loaded.
     *
     * @param filename      the name of the file to load the playlist from.
     * @param maxAgeMillis  the max age you want the file to have
     *                      relative to the timestamp stored in the file as its save time.
     *                      If set to zero there is no expiry date.
     * @return loaded playlist or null if it could not be loaded
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist loadedPlaylist = null;

        this.loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // The time is taken before reading, so the time spent reading does not count
                // towards the file's age.
                long loadTimeMillis = System.currentTimeMillis();
                loader.read(this, filename);
                if (loader.isCancelled() || loader.isFailed()) {
                    loadedPlaylist = null;
                    if (loader.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    long fileTimestamp = loader.savedAtMillis;
                    long differenceInAge = loadTimeMillis - fileTimestamp;

                    // Age must lie in [0, maxAgeMillis]. For example, saved at 1,000 ms, loaded at
                    // 5,000 ms, max 86,400,000: age 4,000 is fresh. A save time later than the
                    // load time gives a negative age, which counts as stale.
                    if ((maxAgeMillis <= 0) || (differenceInAge >= 0 && differenceInAge <= maxAgeMillis)) {
                        loadedPlaylist = loader.load(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is told about the playlist before any broadcast is sent.
                        AudioService.onPlaylistLoaded(loadedPlaylist);
                    } else {
                        loadedPlaylist = null;
                        setStatus(PlaylistStatus.STALE);
                    }
                }

            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return loadedPlaylist;
    }

    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // This preferences name must match the one in writeStatus, or status reads and writes go
        // to different files.
        SharedPreferences pref = contextWrapper.getSharedPreferences("com.example.life_goes_on_bts_song_offline.Audioplayer_1615562048_67be7cf43d.PlaylistManager", Context.MODE_PRIVATE);
        if (pref != null) {
            if (pref.contains(STATUS_PREF_KEY)) {
                // valueOf throws IllegalArgumentException for a name that is not a constant, so
                // renaming PlaylistStatus constants breaks statuses already stored.
                status = PlaylistStatus.valueOf(pref.getString(STATUS_PREF_KEY, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1615562048_67be7cf43d_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Save the specified playlist to local storage with the specified filename.
     *
     * @param playlist the playlist that will be saved
     * @param filename the name of the file to save to.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        // A null playlist, or a null or empty filename, skips to ERROR_SAVING and an error
        // broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {

            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistLoader(playlist);

            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // Returning here keeps a successful save from falling through to the error report
                // below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);

    }

    /**
     * The status is kept in memory for broadcasts and also persisted, so the static is* checks can
     * read it without a service instance.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus(STATUS_PREF_KEY, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(Audioplayer_1615562048_67be7cf43d_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FILENAME, filename);

        localBroadcastManager.sendBroadcast(intent);
    }

    private void writeStatus(String key, PlaylistStatus status) {
        SharedPreferences pref = getSharedPreferences("com.example.life_goes_on_bts_song_offline.Audioplayer_1615562048_67be7cf43d.PlaylistManager", Context.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a readStatus that follows sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Broadcast an error with the current status.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(Audioplayer_1615562048_67be7cf43d_PlaylistManager.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // status to indicate which error occurred
        intent.putExtra(EXTRA_STATUS, status.name());

        // filename is only given for a failed load or save
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        // playlist id is only given for a failed expansion
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        localBroadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper uses this instance, so nothing may broadcast before onCreate
        // runs.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Handles load, expand and save requests on the worker thread of the IntentService.
     *
     * @param intent Intent describing the request.
     *               The client places the input data for the request in the intent.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // default to expire playlist in one day
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                final Playlist loadedPlaylist;
                if (filename != null && !"".equals(filename)) {
                    loadedPlaylist = loadPlaylist(filename, maxAgeMilliSecs);
                } else {
                    loadedPlaylist = null;
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // Cancellation is checked after the load returns, because a cancel from
                // onStartCommand can arrive while the read runs.
                if (cancelled ||
                        (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())
                        ) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (loadedPlaylist != null) {
                    broadcastPlaylistLoaded(filename, loadedPlaylist);
                } else {
                    broadcastPlaylistNotLoaded(filename);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist currentPlaylist = getCurrentPlaylist();
                if (currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // The id is captured first so error broadcasts still carry it.
                final String originalPlaylistId = currentPlaylist.id;

                // All four resource ids are required; a missing extra gives 0, and getStringArray
                // throws Resources.NotFoundException for an id that does not exist.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                final String saveAsFilename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing filename is null, which passes this check, so saving can still be
                // requested; savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpanding =
                        !"".equals(saveAsFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist expandedPlaylist = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                    return;
                } else if (currentPlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                        if (expander != null) {
                            String[] fileURLs = resources.getStringArray(filesResId);
                            String[] trackTitles = resources.getStringArray(titlesResId);
                            String[] trackDescriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);

                            // take the original playlist details and give them to the expander
                            // so that this playlist is the one that is expanded.
                            expander.description = currentPlaylist.description;
                            expander.author = currentPlaylist.author;
                            expander.category = currentPlaylist.category;
                            expander.artworkUrl = currentPlaylist.artworkUrl;

                            expandedPlaylist = expander.addTracks(fileURLs, trackTitles, trackDescriptions, trackTypes).build();
                        }
                    }
                }

                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, originalPlaylistId);
                    return;
                }
                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    // The broadcast makes the expanded playlist current before the optional save,
                    // which writes that same playlist.
                    broadcastPlaylistExpanded(expandedPlaylist);
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, saveAsFilename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, originalPlaylistId);
                }
            } else if (Audioplayer_1615562048_67be7cf43d_PlaylistManager.ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again and reports any failure itself.
                setStatus(PlaylistStatus.SAVING);

                String saveAsFilename = intent.getStringExtra(EXTRA_FILENAME);
                Playlist playlistToBeSaved = getCurrentPlaylist();

                savePlaylist(playlistToBeSaved, saveAsFilename);

            } else if (Audioplayer_1615562048_67be7cf43d_PlaylistManager.ACTION_CANCEL.equals(action)) {
                // no processing code defined for this action here - it is intercepted in onStartCommand

            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Cancel is handled here on the main thread because IntentService runs queued intents
            // one at a time; a cancel handled in onHandleIntent would only run after the work it
            // should stop.
            if (ACTION_CANCEL.equals(action)) {
                // set the cancellation flag
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();

                // Stopping the service leads to onDestroy, which also cancels an expansion in
                // progress.
                stopSelf();
            }
        }

        // The super call still queues the cancel intent, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    private void broadcastPlaylistLoaded(String filename, Playlist loadedPlaylist) {
        if (loadedPlaylist != null) {

            Intent intent = new Intent();
            intent.setAction(Audioplayer_1615562048_67be7cf43d_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            // set the current playlist and insert broadcast data into the intent
            setCurrentPlaylist(loadedPlaylist);
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);

            localBroadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistExpanded(Playlist expandedPlaylist) {
        if (expandedPlaylist != null) {

            Intent intent = new Intent();
            intent.setAction(Audioplayer_1615562048_67be7cf43d_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            // set the current playlist and insert broadcast data into the intent
            setCurrentPlaylist(expandedPlaylist);
            intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

            localBroadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Broadcast that the playlist in the given file was not loaded, with the current status.
     */
    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(Audioplayer_1615562048_67be7cf43d_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // The receiver tells stale, missing and failed loads apart by this status.
        intent.putExtra(Audioplayer_1615562048_67be7cf43d_PlaylistManager.EXTRA_STATUS, status.name());

        intent.putExtra(Audioplayer_1615562048_67be7cf43d_PlaylistManager.EXTRA_FILENAME, filename);

        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        // do not destroy a save in mid-flight
        if (status != PlaylistStatus.SAVING) {
            // destroy a load in progress
            if (loader != null)
                if (loader.isPending() || loader.isRunning())
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // destroy an expansion in progress
        if (expander != null)
            if (expander.isRunning() || expander.isPending())
                expander.cancel();

        // A save in progress is left to finish; only reads, writes and expansions are cancelled
        // above.
        super.onDestroy();
    }
}
