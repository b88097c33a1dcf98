/*
 * Runs each of the three playlist-manager services through the same load, expand, save and cancel
 * scenarios under Robolectric. A helper builds an action intent, starts the service, drains its
 * worker looper and then the main looper, and turns the local broadcasts caught by one shared
 * receiver into short "ACTION:STATUS" names for the asserts. Each parameter row also names that
 * manager's status, is-loading, is-saving and current-playlist accessors, which differ between
 * managers and are called by reflection. setUp clears both the manager's current playlist and
 * AudioService's static playlist before each test, so no test sees another's state.
 */
package com.garnotia.life_goes_on_bts_song_offline;

import static com.garnotia.life_goes_on_bts_song_offline.PlaylistStatus.*;
import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.*;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.*;
import java.nio.file.Files;
import java.util.*;

/**
 * Load, expand, save, cancel and stored status of each of the three PlaylistManagers, driven
 * through intents and local broadcasts.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String EXTRA = "com.example.life_goes_on_bts_song_offline.PlaylistManager.extra.";
    /**
     * Kept in the order files, titles, descriptions, types: expand() pairs index i with its extra
     * name, and assertCurrentIsExpandedAndPlayed pairs it with the Track fields url, title,
     * description, type, so reordering only one of these breaks the match.
     */
    private static final int[] IDS = {R.array.track_files, R.array.track_titles, R.array.track_descriptions, R.array.track_types};

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> managers() {
        // Each row holds a display name, a service class and four space-separated accessor names
        // that the constructor splits; the fourth is a suffix to which "get" or "set" is
        // prepended.
        return asList(new Object[][] {
            {"cc6", Audioplayer_1615561762_cc6ac5be1b_PlaylistManager.class, "getStoredStatus isLoading isSaving LoadedPlaylist"},
            {"67b", Audioplayer_1615562048_67be7cf43d_PlaylistManager.class, "readStatus isLoadingOrExpanding isSavingOrExpanding CurrentPlaylist"},
            {"a28", Audioplayer_1615562215_a2851cd0a6_PlaylistManager.class, "readStatus isLoadingOrExpanding isSavingOrExpanding CurrentPlaylist"}});
    }

    private final Class<? extends Service> cls;
    private final String[] calls; // status, is-loading, is-saving, current playlist get/set suffix
    private final Application app = RuntimeEnvironment.getApplication();
    private final String prefix;
    /**
     * Filled by the receiver and cleared at the start of finish, so it only ever holds broadcasts
     * from the latest run.
     */
    private final List<Intent> got = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) { got.add(intent); }
    };

    public PlaylistManagerTest(String name, Class<? extends Service> cls, String calls) {
        this.cls = cls;
        this.calls = calls.split(" ");
        // Read once per manager from its static getActionPrefix; every action and broadcast name
        // below is built from it.
        prefix = ReflectionHelpers.callStaticMethod(cls, "getActionPrefix");
    }

    @Before
    public void setUp() {
        setCurrent(null);
        ReflectionHelpers.setStaticField(AudioService.class, "playlist", null);
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Only these five broadcast names reach got; a broadcast with any other action would be
        // missing from every result list.
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + b);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() { LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver); }

    @Test
    public void expandSavesAndTheFileLoadsFresh() {
        setCurrent(playlist());
        Intent expand = expand("mix.json").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        // With SAVE_AFTER_EXPANDING set, one expand must broadcast EXPANDED and then SAVED, in
        // that order.
        assertEquals(asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), run(expand));
        assertEquals("id-1", got.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertCurrentIsExpandedAndPlayed();

        // Clearing both static references before loading means the playlist found afterwards can
        // only have come from the saved file.
        setCurrent(null);
        ReflectionHelpers.setStaticField(AudioService.class, "playlist", null);
        // A 60 000 ms max age easily covers the time since the save, so the status must be FRESH.
        assertEquals(asList("PLAYLIST_LOADED"), run(load("mix.json", 60_000)));
        assertEquals("mix.json", got.get(0).getStringExtra(EXTRA + "FILENAME"));
        assertEquals("id-1", got.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(FRESH, status());
        assertCurrentIsExpandedAndPlayed();
    }

    @Test
    public void staleWhenOlderThanMaxAgeOrStampedAhead() throws Exception {
        Playlist saved = playlist();
        setCurrent(saved);
        assertEquals(asList("PLAYLIST_SAVED"), run(intent("SAVE", "old.json")));
        assertEquals("old.json", got.get(0).getStringExtra(EXTRA + "FILENAME"));
        assertEquals(SAVED, status());
        JSONObject json = new JSONObject(Files.readString(new File(app.getFilesDir(), "old.json").toPath()));
        assertEquals("id-1", json.getString("id"));
        long savedAt = json.getLong("savedAtMillis");
        // Spins until the clock is at least 2 ms past the stored stamp, so the 1 ms max age is
        // surely exceeded: with savedAt 1000, the loop ends at 1002 or later, giving an age of at
        // least 2.
        while (System.currentTimeMillis() < savedAt + 2) {
            Thread.yield();
        }
        assertEquals(asList("PLAYLIST_NOT_LOADED:STALE"), run(load("old.json", 1)));

        // Stamping the file one hour ahead must still report STALE, even with a one-day max age,
        // so a save time later than the clock counts as stale.
        write("old.json", json.put("savedAtMillis", System.currentTimeMillis() + 3_600_000).toString());
        assertEquals(asList("PLAYLIST_NOT_LOADED:STALE"), run(load("old.json", 86_400_000)));
        assertSame(saved, getCurrent());
        assertNull(audioService());
    }

    @Test
    public void missingUnreadableOrUnnamedFilesAreNotLoaded() throws Exception {
        write("junk.json", "not a playlist {");
        // Valid JSON with a timestamp but no id, so it fails loading for a different reason than
        // junk.json.
        write("bare.json", "{\"savedAtMillis\": 1}");
        assertEquals(asList("PLAYLIST_NOT_LOADED:NOT_FOUND"), run(load("none.json", 0)));
        assertEquals(NOT_FOUND, status());
        assertEquals(asList("PLAYLIST_NOT_LOADED:ERROR_LOADING"), run(load("junk.json", 0)));
        assertEquals(asList("PLAYLIST_NOT_LOADED:ERROR_LOADING"), run(load("bare.json", 0)));
        // An empty filename is reported through the generic ERROR broadcast instead of
        // PLAYLIST_NOT_LOADED, yet it stores the same ERROR_LOADING status.
        assertEquals(asList("ERROR:ERROR_LOADING"), run(load("", 0)));
        assertEquals(ERROR_LOADING, status());
        assertNull(getCurrent());
        assertNull(audioService());
    }

    @Test
    public void saveAndExpandWithNoCurrentPlaylistReportErrors() {
        assertEquals(asList("ERROR:ERROR_SAVING"), run(intent("SAVE", "none.json")));
        assertFalse(app.getFileStreamPath("none.json").exists());
        // expand(null) sends no FILENAME extra at all.
        assertEquals(asList("ERROR:ERROR_EXPANDING"), run(expand(null)));
        assertEquals(ERROR_EXPANDING, status());
    }

    @Test
    public void cancelBeforeAQueuedLoadOrExpandCancelsIt() {
        Playlist saved = playlist();
        setCurrent(saved);
        assertEquals(asList("PLAYLIST_SAVED"), run(intent("SAVE", "c.json")));
        setCurrent(null);
        assertEquals(asList("ERROR:CANCELLED_LOADING"), cancelQueued(load("c.json", 0)));
        assertEquals(CANCELLED_LOADING, status());
        assertNull(getCurrent());

        setCurrent(saved);
        assertEquals(asList("ERROR:CANCELLED_EXPANDING"), cancelQueued(expand("c.json")));
        assertEquals(CANCELLED_EXPANDING, status());
        // A cancelled expand must leave the existing current playlist object in place.
        assertSame(saved, getCurrent());
    }

    private List<String> cancelQueued(Intent queued) {
        // The worker looper is paused, so the first command is only queued. CANCEL is then sent as
        // start id 2 and arrives before the queued job runs. Unpausing lets the job see the
        // cancel.
        var controller = Robolectric.buildService(cls, queued).create();
        Looper worker = ReflectionHelpers.getField(controller.get(), "mServiceLooper");
        shadowOf(worker).pause();
        controller.startCommand(0, 1);
        controller.withIntent(intent("CANCEL", null)).startCommand(0, 2);
        shadowOf(worker).unPause();
        return finish(controller);
    }

    /** A named pipe holds the worker inside its read or write, so the status stored mid-way shows. */
    @Test
    public void statusCallsReadTheStoredStatus() throws Exception {
        File pipe = new File(app.getFilesDir(), "pipe.json");
        // Opening a named pipe blocks until its other end is opened, so the worker stays inside
        // its read or write until the test opens the pipe below. This needs a mkfifo program and
        // fails the assert if none runs.
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).inheritIO().start().waitFor());

        // Only started, not finished, so the worker can sit blocked on the pipe while the test
        // polls the status.
        var loading = start(load("pipe.json", 0));
        boolean[] whileLoading = awaitStatus(LOADING);
        try (FileOutputStream out = new FileOutputStream(pipe)) {
            out.write(new JSONObject().put("savedAtMillis", System.currentTimeMillis()).put("id", "id-2")
                    .put("tracks", new org.json.JSONArray()).toString().getBytes(UTF_8));
        }
        assertEquals(asList("PLAYLIST_LOADED"), finish(loading));
        // Captured while LOADING, in the order is-loading, is-saving, is-expanding: only the first
        // may be true.
        assertArrayEquals(new boolean[] {true, false, false}, whileLoading);

        var saving = start(intent("SAVE", "pipe.json"));
        boolean[] whileSaving = awaitStatus(SAVING);
        String written;
        try (InputStream in = new BufferedInputStream(new FileInputStream(pipe))) {
            written = new String(in.readAllBytes(), UTF_8); // FileInputStream.readAllBytes seeks
        }
        assertEquals(asList("PLAYLIST_SAVED"), finish(saving));
        assertArrayEquals(new boolean[] {false, true, false}, whileSaving);
        assertEquals("id-2", new JSONObject(written).getString("id"));
        // Once both jobs have finished, no flag may remain set.
        assertArrayEquals(new boolean[] {false, false, false}, flags());
    }

    private boolean[] awaitStatus(PlaylistStatus wanted) {
        // A 60 second deadline makes a job that never reaches the wanted status fail the assert
        // instead of hanging the test.
        long end = System.nanoTime() + 60_000_000_000L;
        while (status() != wanted) {
            assertTrue(System.nanoTime() < end);
            Thread.yield();
        }
        return flags();
    }

    /**
     * Uses the per-manager names for loading and saving; isExpanding has the same name in all
     * three managers.
     */
    private boolean[] flags() { return new boolean[] {call(calls[1]), call(calls[2]), call("isExpanding")}; }

    private <T> T call(String method) {
        // Every accessor called this way takes one ContextWrapper, and the application is passed.
        return ReflectionHelpers.callStaticMethod(cls, method, ClassParameter.from(ContextWrapper.class, app));
    }

    private void assertCurrentIsExpandedAndPlayed() {
        Playlist p = getCurrent();
        // The playlist left as current must be the very object handed to AudioService.
        assertSame(p, audioService());
        assertEquals("id-1", p.id);
        assertEquals("Mix", p.name);
        assertEquals(asList("desc", "me", "pop", "art.png"), asList(p.description, p.author, p.category, p.artworkUrl));
        // For each resource array i, the track count must equal the array's length, and track j's
        // matching field must equal entry j.
        for (int i = 0; i < 4; i++) {
            String[] want = app.getResources().getStringArray(IDS[i]);
            assertEquals(want.length, p.tracks.size());
            for (int j = 0; j < want.length; j++) {
                Track t = p.tracks.get(j);
                assertEquals(want[j], new String[] {t.url, t.title, t.description, t.type}[i]);
            }
        }
    }

    private static Playlist playlist() {
        Playlist p = new Playlist("id-1", "Mix");
        p.description = "desc";
        p.author = "me";
        p.category = "pop";
        p.artworkUrl = "art.png";
        return p;
    }

    private Intent intent(String action, String filename) {
        Intent intent = new Intent(prefix + "action." + action, null, app, cls);
        // A null filename leaves the FILENAME extra out rather than storing null.
        return filename == null ? intent : intent.putExtra(EXTRA + "FILENAME", filename);
    }

    private Intent expand(String filename) {
        Intent intent = intent("EXPAND", filename);
        for (int i = 0; i < 4; i++) {
            intent.putExtra(EXTRA + new String[] {"FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"}[i] + "_RES_ID", IDS[i]);
        }
        return intent;
    }

    private Intent load(String filename, long maxAge) {
        return intent("LOAD", filename).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    private ServiceController<? extends Service> start(Intent intent) {
        // Start flags 0 and start id 1; cancelQueued sends its CANCEL with id 2.
        return Robolectric.buildService(cls, intent).create().startCommand(0, 1);
    }

    private List<String> run(Intent intent) { return finish(start(intent)); }

    /** Waits for the worker, delivers the broadcasts, and names them (with their STATUS extra). */
    private List<String> finish(ServiceController<? extends Service> controller) {
        got.clear();
        // The worker looper is drained first so the job runs and posts its broadcasts. Then the
        // main looper delivers them to the receiver, and only after that is the service destroyed.
        shadowOf((Looper) ReflectionHelpers.getField(controller.get(), "mServiceLooper")).idle();
        shadowOf(Looper.getMainLooper()).idle();
        controller.destroy();
        List<String> names = new ArrayList<>();
        for (Intent i : got) {
            String status = i.getStringExtra(EXTRA + "STATUS");
            // For example, the action prefix + "broadcast.PLAYLIST_NOT_LOADED" with STATUS "STALE"
            // becomes "PLAYLIST_NOT_LOADED:STALE". A broadcast with no STATUS keeps its bare name.
            names.add(i.getAction().replace(prefix + "broadcast.", "") + (status == null ? "" : ":" + status));
        }
        return names;
    }

    private PlaylistStatus status() { return call(calls[0]); }

    /**
     * For example, the suffix CurrentPlaylist gives getCurrentPlaylist, and LoadedPlaylist gives
     * getLoadedPlaylist.
     */
    private Playlist getCurrent() { return ReflectionHelpers.callStaticMethod(cls, "get" + calls[3]); }

    private void setCurrent(Playlist p) {
        ReflectionHelpers.callStaticMethod(cls, "set" + calls[3], ClassParameter.from(Playlist.class, p));
    }

    private static Playlist audioService() { return ReflectionHelpers.getStaticField(AudioService.class, "playlist"); }

    private void write(String name, String text) throws Exception {
        // Replaces any existing file of that name in the app's files directory.
        Files.writeString(new File(app.getFilesDir(), name).toPath(), text);
    }
}
