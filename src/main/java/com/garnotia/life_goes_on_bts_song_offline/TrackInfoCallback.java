/*
 * Applies fetched track info to the activity for one item: after dialog 3 is removed and track
 * state cleared, it sets the item's name and path and the metadata, prepares playback, releases
 * the player and shows dialog 2.
 */
package com.garnotia.life_goes_on_bts_song_offline;

final class TrackInfoCallback implements TrackInfoListener {
    final Audioplayer_1615562215_a2851cd0a6 activity;

    final AudioItem item;

    TrackInfoCallback(Audioplayer_1615562215_a2851cd0a6 audioplayerMainActivity, AudioItem audioItem) {
        activity = audioplayerMainActivity;
        item = audioItem;
    }

    @Override
    public void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3);

        Audioplayer_1615562215_a2851cd0a6.clearTrackState(activity);

        activity.itemTitle = item.name;

        // A null result still goes ahead, with title, artist and album set to empty strings
        // instead of null.
        if (trackInfo != null) {
            activity.infoTitle = trackInfo.title;
            activity.infoArtist = trackInfo.artist;
            activity.infoAlbum = trackInfo.album;
        } else {
            activity.infoTitle = "";
            activity.infoArtist = "";
            activity.infoAlbum = "";
        }

        activity.infoLyrics = "";

        activity.itemUrl = item.path;

        Audioplayer_1615562215_a2851cd0a6.prepareTrackPlayback(activity);

        activity.showTrackInfo = true;

        Audioplayer_1615562215_a2851cd0a6.releasePlayer(activity);

        activity.showDialog(2);
    }
}
