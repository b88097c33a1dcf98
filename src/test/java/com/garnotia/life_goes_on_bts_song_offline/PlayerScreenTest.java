/*
 * Runs each player-screen test against both TrackListActivity subclasses. A test starts a fresh
 * simulated process through setUpNewProcess, starts the screen, taps rows and dialog items, calls
 * host.settle() so the services finish their work, then checks the list, reflected activity
 * fields, files on disk and the MediaPlayer held by AudioService. The activity controllers, the
 * Host and the HTTP server are shared state that tearDown destroys and stops.
 */
package com.garnotia.life_goes_on_bts_song_offline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;
import android.widget.Toast;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Both player screens, started as Android starts them (Host), with a loopback HTTP server that
 * serves /song.mp3 and answers 404 elsewhere.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlayerScreenTest {
    /**
     * The same bytes are served over HTTP and written to the tagged file, so the download test can
     * compare the saved file byte for byte.
     */
    private static final byte[] SONG = "ID3 served audio bytes".getBytes();

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // Each row gives a display name, the screen class and the activity fields that track info
        // fills, in the order name, title, artist, album, path; the two screens name the first and
        // last fields differently.
        return Arrays.asList(
                new Object[] {"67b", Audioplayer_1615562048_67be7cf43d.class,
                        new String[] {"infoName", "infoTitle", "infoArtist", "infoAlbum", "infoPath"}},
                new Object[] {"a28", Audioplayer_1615562215_a2851cd0a6.class,
                        new String[] {"itemTitle", "infoTitle", "infoArtist", "infoAlbum", "itemUrl"}});
    }

    private final Class<? extends TrackListActivity> screen;
    private final String[] infoFields;
    /**
     * Every controller started is kept here so tearDown can destroy it, including those from
     * before a simulated restart until that test clears the list.
     */
    private final List<ActivityController<?>> activities = new ArrayList<>();
    private Host host;
    private HttpServer server;

    public PlayerScreenTest(String name, Class<? extends TrackListActivity> screen, String[] infoFields) {
        this.screen = screen;
        this.infoFields = infoFields;
    }

    @Before
    public void setUp() throws Exception {
        setUpNewProcess();
        // Deleting the playlist file makes start() begin with no saved playlist.
        host.app.deleteFile(TrackListActivity.PLAYLIST_FILENAME);
        // ShadowMediaPlayer is given a 1000 ms duration and no preparation delay for every source,
        // so any URL or file path can be prepared and started.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Port 0 lets the system pick a free port; startWith reads it back through
        // getAddress().getPort().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            if (exchange.getRequestURI().getPath().equals("/song.mp3")) {
                // The Content-Length is exactly SONG.length; the 404 reply passes -1, so it has no
                // body.
                exchange.sendResponseHeaders(200, SONG.length);
                exchange.getResponseBody().write(SONG);
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        for (ActivityController<?> activity : activities) {
            activity.destroy();
        }
        for (ServiceController<?> service : host.services.values()) {
            service.destroy();
        }
        server.stop(0);
    }

    @Test
    public void startListsTheArrayTracksThenTheSavedPlaylist() {
        // The first start has no playlist file, so it shows the array titles.
        List<String> titles = Arrays.asList(host.app.getResources().getStringArray(R.array.track_titles));
        assertEquals(titles, shownTitles(start()));
        assertEquals(PlaylistStatus.SAVED, Audioplayer_1615562048_67be7cf43d_PlaylistManager.readStatus(host.app));

        // Clearing the in-memory playlist forces the second start to load what the first one
        // saved.
        Audioplayer_1615562048_67be7cf43d_PlaylistManager.setCurrentPlaylist(null);
        assertEquals(titles, shownTitles(start()));
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1615562048_67be7cf43d_PlaylistManager.readStatus(host.app));
    }

    @Test
    public void trackInfoShowsTheFileTagsBlankTagsWithoutAFileAndAToastWhenTheReadFails() throws Exception {
        TrackListActivity activity = startWith("/song.mp3");
        AudioItem item = activity.items.get(0);
        File file = new File(host.app.getCacheDir(), "tagged.mp3");
        Files.write(file.toPath(), SONG);
        // Tags are registered under this file's path only, so only a read of this file gets them.
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_TITLE, "Tag Title");
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tag Artist");
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tag Album");

        // Pointing the track at the tagged file makes the info read come from it.
        item.track.file = file.getPath();
        trackInfo(activity);
        assertInfoShown(activity, item.name, "Tag Title", "Tag Artist", "Tag Album", item.path);

        // With no file, the tag fields are expected blank while name and path still come from the
        // item.
        item.track.file = null;
        trackInfo(activity);
        assertInfoShown(activity, item.name, "", "", "", item.path);

        // The retriever now throws for this file. The progress dialog staying the latest dialog
        // shows that no info dialog was opened; a long toast is shown instead.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(file.getPath()), new IllegalArgumentException());
        item.track.file = file.getPath();
        Dialog progress = trackInfo(activity);
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
    }

    @Test
    public void downloadPlaysTheServedFileAlsoOfflineAfterARestartOrShowsTheHttpError() throws Exception {
        TrackListActivity activity = startWith("/song.mp3", "/missing.mp3");
        // Action 2 downloads the first track; settle runs the services that fetch it and set
        // track.file.
        tap(activity, 0, 2);
        host.settle();
        String file = activity.items.get(0).track.file;
        assertArrayEquals(SONG, Files.readAllBytes(new File(file).toPath()));
        assertPlaying(file);

        // The second URL answers 404, so no file is set and the status text carries the code.
        tap(activity, 1, 2);
        host.settle();
        assertNull(activity.items.get(1).track.file);
        TextView status = activity.findViewById(R.id.status);
        assertTrue(status.getText().toString(), status.getText().toString().contains("404"));

        // Android ends the app (screen and services destroyed, memory gone, files kept); it starts offline.
        for (ActivityController<?> controller : activities) {
            controller.destroy();
        }
        activities.clear();
        for (ServiceController<?> service : host.services.values()) {
            service.destroy();
        }
        // Settling after the destroys handles any intents they queued before the old Host is
        // dropped.
        host.settle();
        setUpNewProcess();
        // No active network means the restarted process is offline.
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        activity = start();
        // Playing the first track offline must use the file kept on disk from before the restart.
        tap(activity, 0, 0);
        host.settle();
        assertPlaying(file);

        // With the file reference cleared, an offline download is expected to find the same file
        // again, with no status text and no foreground notification from the cache service.
        activity.items.get(0).track.file = null;
        tap(activity, 0, 2);
        host.settle();
        assertEquals(file, activity.items.get(0).track.file);
        assertEquals("", ((TextView) activity.findViewById(R.id.status)).getText().toString());
        assertNull(shadowOf(host.cacheService).getLastForegroundNotification());
    }

    @Test
    public void playStartsTheTappedTrackFromItsUrlWhenNotDownloaded() throws Exception {
        TrackListActivity activity = startWith("/song.mp3", "/missing.mp3");
        // The second track was never downloaded, so playing it must use its URL as the data
        // source.
        tap(activity, 1, 0);
        host.settle();
        assertPlaying(activity.items.get(1).path);
    }

    /** Drops what only the app's memory holds, and starts Android's part anew. */
    private void setUpNewProcess() {
        // These statics outlive a destroyed activity in the JVM, so they are reset here, as a new
        // process would start without them.
        Audioplayer_1615562048_67be7cf43d_PlaylistManager.setCurrentPlaylist(null);
        AudioService.onPlaylistLoaded(null);
        AudioCacheService.putCacheMap(TrackDownloader.CACHE_FILENAME, null);
        host = new Host();
    }

    private TrackListActivity start() {
        // setup() runs the activity through create, start and resume; settle then lets the
        // services it started finish.
        ActivityController<? extends TrackListActivity> controller = Robolectric.buildActivity(screen).setup();
        activities.add(controller);
        host.settle();
        return controller.get();
    }

    /** Saves a playlist of tracks on the local server as the app's playlist file, then starts. */
    private TrackListActivity startWith(String... paths) throws Exception {
        String[] urls = new String[paths.length];
        String[] titles = new String[paths.length];
        for (int i = 0; i < paths.length; i++) {
            // The URLs point at the loopback server's real port, and each title is "Served "
            // followed by the index.
            urls[i] = "http://127.0.0.1:" + server.getAddress().getPort() + paths[i];
            titles[i] = "Served " + i;
        }
        Playlist playlist = new Playlist.PlaylistExpander("test", "Test").addTracks(urls, titles, titles, titles).build();
        new Playlist.PlaylistLoader(playlist).save(host.app, TrackListActivity.PLAYLIST_FILENAME);
        TrackListActivity activity = start();
        // This checks that the screen shows the saved playlist rather than the array tracks.
        assertEquals(Arrays.asList(titles), shownTitles(activity));
        return activity;
    }

    private static List<String> shownTitles(TrackListActivity activity) {
        RecyclerView list = activity.findViewById(R.id.track_list);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Every row must be laid out; a row not bound would return a null holder here.
            TextView title = list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.track_title);
            titles.add(title.getText().toString());
        }
        return titles;
    }

    /** Taps the listed track, then the action (0 play, 1 track info, 2 download). */
    private static void tap(TrackListActivity activity, int index, int action) {
        RecyclerView list = activity.findViewById(R.id.track_list);
        list.findViewHolderForAdapterPosition(index).itemView.performClick();
        // Clicking a row opens a list dialog, and clickOnItem picks the action by its position in
        // that list.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(action);
    }

    /** Asks for track info of the first track; returns dialog 3 once the screen has removed it. */
    private static Dialog trackInfo(TrackListActivity activity) throws InterruptedException {
        tap(activity, 0, 1);
        ShadowActivity shadow = shadowOf(activity);
        // Dialog id 3 is the progress dialog shown while tags are read; the info dialog in
        // assertInfoShown has id 2.
        Dialog progress = shadow.getDialogById(3);
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        // The tags are read on a plain thread: wait for its result, for at most 10 s.
        for (int i = 0; i < 1000 && shadow.getDialogById(3) != null; i++) {
            Thread.sleep(10);
            // Each round idles the main looper so that the result posted by the thread can remove
            // dialog 3.
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNull(shadow.getDialogById(3));
        return progress;
    }

    private void assertInfoShown(TrackListActivity activity, String... expected) {
        Dialog dialog = shadowOf(activity).getDialogById(2);
        assertSame(dialog, ShadowDialog.getLatestDialog());
        assertTrue(dialog.isShowing());
        String message = shadowOf((AlertDialog) dialog).getMessage().toString();
        for (int i = 0; i < expected.length; i++) {
            // Each value is checked both in the reflected field and in the message; an empty
            // expected value always passes the contains check, so blank tags are verified only
            // through the fields.
            assertEquals(infoFields[i], expected[i], ReflectionHelpers.getField(activity, infoFields[i]));
            assertTrue(message, message.contains(expected[i]));
        }
    }

    private void assertPlaying(String source) {
        // This needs AudioService to have been started in the current Host, since its controller
        // is taken from host.services.
        MediaPlayer player = ((AudioService) host.services.get(AudioService.class).get()).player;
        // DataSource.toDataSource turns a path or URL into the same key the shadow recorded; the
        // STARTED state shows start() was reached.
        assertEquals(DataSource.toDataSource(source), shadowOf(player).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
    }
}
