/*
 * Keeps the shown item's title, tags and url in fields, and onCreateDialog formats dialog 2 from
 * them each time it builds it. For that reason clearTrackState removes the dialog along with
 * blanking the fields. The screen owns one MediaPlayer, replaced by prepareTrackPlayback and
 * released in onDestroy.
 */
package com.garnotia.life_goes_on_bts_song_offline;

import android.app.Dialog;
import android.media.MediaPlayer;
import android.util.Log;

import java.io.IOException;

/**
 * Player screen whose track info dialog shows the item's title and address with the file's tags;
 * it prepares a player for the item it shows.
 */
public class Audioplayer_1615562215_a2851cd0a6 extends TrackListActivity {
    String downloadError;
    String itemTitle;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoLyrics;
    String itemUrl;
    boolean showTrackInfo;
    MediaPlayer player;

    /**
     * Forgets the track shown last, and its dialog 2.
     */
    static void clearTrackState(Audioplayer_1615562215_a2851cd0a6 activity) {
        // Removing the dialog first makes the next showDialog(2) rebuild it from the fields as
        // they are then.
        activity.removeDialog(2);
        activity.itemTitle = "";
        activity.infoTitle = "";
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoLyrics = "";
        activity.itemUrl = "";
        activity.showTrackInfo = false;
    }

    static void releasePlayer(Audioplayer_1615562215_a2851cd0a6 activity) {
        if (activity.player != null) {
            activity.player.release();
            activity.player = null;
        }
    }

    /**
     * Prepares a new player for itemUrl, without starting it.
     */
    static void prepareTrackPlayback(Audioplayer_1615562215_a2851cd0a6 activity) {
        // The previous player is released first, so only one exists at a time.
        releasePlayer(activity);
        activity.player = new MediaPlayer();
        try {
            activity.player.setDataSource(activity.itemUrl);
            // Any failure releases the new player, leaving player either null or preparing.
            activity.player.prepareAsync();
        } catch (IOException | IllegalArgumentException e) {
            Log.e("Audioplayer", "Unable to prepare " + activity.itemUrl, e);
            releasePlayer(activity);
        }
    }

    @Override
    TrackInfoListener trackInfoListener(AudioItem item) {
        return new TrackInfoCallback(this, item);
    }

    @Override
    Runnable clearTrackInfo(AudioItem item) {
        return new ClearTrackInfoRunnable(this, item);
    }

    @Override
    Runnable trackInfoError() {
        return new TrackInfoErrorRunnable(this);
    }

    @Override
    TrackDownloader.DownloadListener downloadListener(AudioItem item) {
        return new DownloadCallback(this, item);
    }

    @Override
    String lastDownloadError() {
        return downloadError;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // The arguments are, in order: item title, tag title, artist, album, lyrics and url.
        return id == 2 ? buildTrackInfoDialog(getString(R.string.track_info_a2851cd0a6, itemTitle,
                infoTitle, infoArtist, infoAlbum, infoLyrics, itemUrl)) : super.onCreateDialog(id);
    }

    @Override
    protected void onDestroy() {
        // The player is released before the base teardown, so it does not outlive the screen.
        releasePlayer(this);
        super.onDestroy();
    }
}
