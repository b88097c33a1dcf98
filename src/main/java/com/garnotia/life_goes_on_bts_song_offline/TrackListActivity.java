/*
 * Base for the player screens. onCreate registers for the PlaylistManager's playlist broadcasts
 * and starts a load of playlist.json. NOT_LOADED makes the screen set an empty current playlist
 * and ask the manager to expand the four track arrays and save the result; LOADED or EXPANDED
 * makes it list the manager's current playlist as AudioItems. A tap opens the action dialog, whose
 * choices start AudioService, read tags on a background thread, or download through a
 * TrackDownloader made on first use. Subclasses supply the listeners that show each outcome.
 */
package com.garnotia.life_goes_on_bts_song_offline;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * What both player screens share: the playlist, loaded through the PlaylistManager (or expanded
 * from the app's arrays and saved when no saved file loads), listed in a RecyclerView; a tap on a
 * track offers play, track info and download. Each screen hands in its own listeners.
 */
abstract class TrackListActivity extends Activity {
    static final String PLAYLIST_FILENAME = "playlist.json";
    private static final String PLAYLIST_ID = "offline";
    private static final int BASE_COLUMNS = 2;

    /**
     * Rebuilt from the playlist on each broadcast. Adapter positions index into it, and play
     * intents and autoplay request codes use the same index.
     */
    final List<AudioItem> items = new ArrayList<>();
    private final RecyclerView.Adapter<TrackHolder> adapter = new TrackAdapter();
    private TextView status;
    private TrackDownloader downloader;

    /**
     * Given the filter, any action other than NOT_LOADED is LOADED or EXPANDED, and both show the
     * current playlist.
     */
    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Audioplayer_1615562048_67be7cf43d_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(intent.getAction())) {
                expandPlaylist();
            } else {
                showTracks(Audioplayer_1615562048_67be7cf43d_PlaylistManager.getCurrentPlaylist());
            }
        }
    };

    abstract TrackInfoListener trackInfoListener(AudioItem item);

    abstract Runnable clearTrackInfo(AudioItem item);

    abstract Runnable trackInfoError();

    abstract TrackDownloader.DownloadListener downloadListener(AudioItem item);

    abstract String lastDownloadError();

    /**
     * Gives the item the file of its downloaded track, so track info and play use it, and saves
     * the playlist, so they still do after a restart.
     */
    static void onTrackDownloaded(TrackListActivity activity, AudioItem item, Track track) {
        // Only file is copied, because TrackDownloader hands back a new Track while the item keeps
        // its own.
        item.track.file = track.file;
        activity.startService(new Intent(Audioplayer_1615562048_67be7cf43d_PlaylistManager.ACTION_SAVE, null, activity,
                Audioplayer_1615562048_67be7cf43d_PlaylistManager.class)
                .putExtra(Audioplayer_1615562048_67be7cf43d_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILENAME));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);
        status = findViewById(R.id.status);
        RecyclerView list = findViewById(R.id.track_list);
        list.setLayoutManager(new ColumnGridLayoutManager(this, BASE_COLUMNS));
        list.setAdapter(adapter);
        IntentFilter filter = new IntentFilter(Audioplayer_1615562048_67be7cf43d_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        filter.addAction(Audioplayer_1615562048_67be7cf43d_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        filter.addAction(Audioplayer_1615562048_67be7cf43d_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered before the load starts, so the manager's answer can't arrive
        // unheard.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(Audioplayer_1615562048_67be7cf43d_PlaylistManager.buildLoadIntent(this, PLAYLIST_FILENAME));
    }

    @Override
    protected void onDestroy() {
        // Closing the downloader also releases its own receiver and service binding.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        if (downloader != null) {
            downloader.close();
        }
        super.onDestroy();
    }

    private void expandPlaylist() {
        Audioplayer_1615562048_67be7cf43d_PlaylistManager.setCurrentPlaylist(new Playlist(PLAYLIST_ID, getString(R.string.app_name)));
        Intent intent = new Intent(Audioplayer_1615562048_67be7cf43d_PlaylistManager.ACTION_EXPAND, null, this, Audioplayer_1615562048_67be7cf43d_PlaylistManager.class);
        // The four arrays are parallel: one entry per track, matched by index.
        intent.putExtra(Audioplayer_1615562048_67be7cf43d_PlaylistManager.EXTRA_FILES_RES_ID, R.array.track_files);
        intent.putExtra(Audioplayer_1615562048_67be7cf43d_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.track_titles);
        intent.putExtra(Audioplayer_1615562048_67be7cf43d_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.track_descriptions);
        intent.putExtra(Audioplayer_1615562048_67be7cf43d_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.track_types);
        intent.putExtra(Audioplayer_1615562048_67be7cf43d_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILENAME);
        // The result is saved to the same PLAYLIST_FILENAME that onCreate loads, so a later start
        // can find the expanded playlist.
        intent.putExtra(Audioplayer_1615562048_67be7cf43d_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(intent);
    }

    private void showTracks(Playlist playlist) {
        // Clearing first means a repeated broadcast replaces the rows instead of adding to them.
        items.clear();
        for (Track track : playlist.tracks) {
            items.add(new AudioItem(track));
        }
        adapter.notifyDataSetChanged();
    }

    private void showActions(final int index) {
        new AlertDialog.Builder(this)
                .setTitle(items.get(index).name)
                .setItems(R.array.track_actions, (dialog, which) -> {
                    // which is the chosen position in R.array.track_actions; every position past 1
                    // downloads.
                    if (which == 0) {
                        startService(AudioService.buildPlayIntent(this, index));
                    } else if (which == 1) {
                        requestTrackInfo(items.get(index));
                    } else {
                        download(index);
                    }
                })
                .show();
    }

    /**
     * Shows dialog 3 while the tags of the item's downloaded file are read off the main thread,
     * then hands them to the screen's listener.
     */
    private void requestTrackInfo(final AudioItem item) {
        showDialog(3);
        // The path is read on the main thread before the worker starts, so the worker sees one
        // fixed value.
        final String file = item.track.file;
        new Thread(() -> {
            // A track with no downloaded copy, or whose copy has since been deleted, is not an
            // error; the screen's clear action runs instead.
            if (file == null || !new File(file).exists()) {
                runOnUiThread(clearTrackInfo(item));
                return;
            }
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(file);
                final TrackInfo info = new TrackInfo(
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM));
                // Every listener call is posted to the UI thread, because the retriever runs on
                // this worker thread.
                runOnUiThread(() -> trackInfoListener(item).onTrackInfo(info));
            } catch (RuntimeException e) {
                runOnUiThread(trackInfoError());
            } finally {
                try {
                    // release runs on every path, the error path included.
                    retriever.release();
                } catch (IOException ignored) {
                    // nothing is left to release
                }
            }
        }).start();
    }

    /**
     * Downloads the item into the audio cache; once downloaded, AudioService plays it.
     */
    private void download(int index) {
        if (downloader == null) {
            // Made on first download, so the cache service is bound only when needed. onReported
            // shows the screen's latest error text after every outcome, success included.
            downloader = new TrackDownloader(this, () -> status.setText(lastDownloadError()));
        }
        AudioItem item = items.get(index);
        // The track index is the request code, so each track gets its own autoplay intent;
        // FLAG_UPDATE_CURRENT refreshes its extras when the same track is downloaded again.
        PendingIntent autoplay = PendingIntent.getService(this, index, AudioService.buildPlayIntent(this, index),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        downloader.download(item.track, downloadListener(item), autoplay);
    }

    Dialog buildTrackInfoDialog(String message) {
        return new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, null).create();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Id 3 matches the showDialog call in requestTrackInfo; other ids get the default
        // handling.
        if (id == 3) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setIndeterminate(true);
            dialog.setMessage(getString(R.string.reading_track_info));
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    static final class TrackHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;

        TrackHolder(View view) {
            super(view);
            title = view.findViewById(R.id.track_title);
            description = view.findViewById(R.id.track_description);
        }
    }

    private final class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {
        @Override
        public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new TrackHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.track_item, parent, false));
        }

        @Override
        public void onBindViewHolder(final TrackHolder holder, int position) {
            AudioItem item = items.get(position);
            holder.title.setText(item.name);
            holder.description.setText(item.track.description);
            // The position is read when the click happens, not when the row was bound, so it
            // follows the row's current place in the list.
            holder.itemView.setOnClickListener(view -> showActions(holder.getAdapterPosition()));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }
}
