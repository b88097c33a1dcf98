/*
 * Runnable that resets the activity for one item: it removes dialog 3, clears track state,
 * releases the player, sets the item's name and path with empty title, artist, album and lyrics,
 * then prepares playback and shows dialog 2.
 */
package com.garnotia.life_goes_on_bts_song_offline;

final class ClearTrackInfoRunnable implements Runnable {
    final Audioplayer_1615562215_a2851cd0a6 activity;

    final AudioItem item;

    ClearTrackInfoRunnable(Audioplayer_1615562215_a2851cd0a6 audioplayerMainActivity, AudioItem audioItem) {
        activity = audioplayerMainActivity;
        item = audioItem;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);

        Audioplayer_1615562215_a2851cd0a6.clearTrackState(activity);

        Audioplayer_1615562215_a2851cd0a6.releasePlayer(activity);

        activity.itemTitle = item.name;
        activity.infoTitle = "";
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoLyrics = "";
        // itemUrl is assigned before prepareTrackPlayback runs, and that call comes only after the
        // player has been released.
        activity.itemUrl = item.path;

        Audioplayer_1615562215_a2851cd0a6.prepareTrackPlayback(activity);

        activity.showTrackInfo = true;

        activity.showDialog(2);
    }
}
