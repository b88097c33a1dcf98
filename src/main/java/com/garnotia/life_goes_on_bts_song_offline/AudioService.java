/*
 * Started service that plays one track per ACTION_PLAY request with a single MediaPlayer, replaced
 * on each request and released on destroy. The playlist arrives through the two static hooks and
 * sits in a volatile static field, so onStartCommand sees the latest one.
 */
package com.garnotia.life_goes_on_bts_song_offline;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * Plays a track of the playlist that the PlaylistManagers last told it of: from the track's
 * downloaded file when there is one, else from its address.
 */
public class AudioService extends Service {
    static final String ACTION_PLAY = "com.example.life_goes_on_bts_song_offline.AudioService.action.PLAY";
    static final String EXTRA_TRACK_INDEX = "com.example.life_goes_on_bts_song_offline.extra.TRACK_INDEX";
    private static final String TAG = "AudioService";

    private static volatile Playlist playlist;
    MediaPlayer player;

    static void onPlaylistLoaded(Playlist loadedPlaylist) {
        playlist = loadedPlaylist;
    }

    static void onPlaylistExpanded(Playlist expandedPlaylist) {
        playlist = expandedPlaylist;
    }

    static Intent buildPlayIntent(Context context, int trackIndex) {
        return new Intent(ACTION_PLAY, null, context, AudioService.class).putExtra(EXTRA_TRACK_INDEX, trackIndex);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Playlist current = playlist;
        // A null intent or a missing extra gives -1, which the range check below rejects.
        int index = intent == null ? -1 : intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        if (intent != null && ACTION_PLAY.equals(intent.getAction())
                && current != null && index >= 0 && index < current.tracks.size()) {
            Track track = current.tracks.get(index);
            String file = track.file;
            // The local file is used only when the track has one and it still exists; otherwise
            // the track is streamed from its url.
            play(file != null && new File(file).exists() ? file : track.url);
        }
        // If the process is killed, the system is not asked to recreate the service.
        return START_NOT_STICKY;
    }

    private void play(String source) {
        // The old player is released first, so at most one exists at a time.
        releasePlayer();
        player = new MediaPlayer();
        // Playback starts only once asynchronous preparation completes; a failing setDataSource
        // releases the new player at once.
        player.setOnPreparedListener(MediaPlayer::start);
        try {
            player.setDataSource(source);
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException e) {
            Log.e(TAG, "Unable to play " + source, e);
            releasePlayer();
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
