/*
 * Passes a TrackDownloader's results to the activity: a finished track goes to the activity's
 * onTrackDownloaded together with the item it was requested for, and selected error statuses are
 * kept in the activity's downloadError field.
 */
package com.garnotia.life_goes_on_bts_song_offline;

final class DownloadCallback implements TrackDownloader.DownloadListener {
    final Audioplayer_1615562215_a2851cd0a6 activity;

    final AudioItem item;

    DownloadCallback(Audioplayer_1615562215_a2851cd0a6 audioplayerMainActivity, AudioItem audioItem) {
        activity = audioplayerMainActivity;
        item = audioItem;
    }

    @Override
    public void onDownloaded(Track track) {
        // The stored item is passed along with the track.
        Audioplayer_1615562215_a2851cd0a6.onTrackDownloaded(activity, item, track);
    }

    @Override
    public void onStatus(String message, int error) {
        // Only ERROR_NOT_STARTED and ERROR_DOWNLOAD_FAILED record the message for the activity; all
        // other codes are ignored.
        if(error == TrackDownloader.ERROR_NOT_STARTED || error == TrackDownloader.ERROR_DOWNLOAD_FAILED)
            activity.downloadError = message;
    }
}
