package com.garnotia.life_goes_on_bts_song_offline;

import android.app.Dialog;

/**
 * Player screen whose track info dialog shows the item's name and path with the file's tags.
 */
public class Audioplayer_1615562048_67be7cf43d extends TrackListActivity {
    String lastErrorMessage;
    String infoName;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoComment;
    String infoPath;
    boolean trackInfoShown;
    private String trackInfoText;

    static void clearTrackFields(Audioplayer_1615562048_67be7cf43d activity) {
        activity.infoName = "";
        activity.infoTitle = "";
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoComment = "";
        activity.infoPath = "";
        activity.trackInfoShown = false;
    }

    /**
     * Puts the info fields into the text that dialog 2 shows.
     */
    static void showTrackInfo(Audioplayer_1615562048_67be7cf43d activity) {
        activity.trackInfoText = activity.getString(R.string.track_info_67be7cf43d, activity.infoName,
                activity.infoTitle, activity.infoArtist, activity.infoAlbum, activity.infoComment, activity.infoPath);
    }

    /**
     * Drops a dialog 2 built for an earlier track, so the next one is built from the current text.
     */
    static void prepareDisplay(Audioplayer_1615562048_67be7cf43d activity) {
        activity.removeDialog(2);
    }

    @Override
    TrackInfoListener trackInfoListener(AudioItem item) {
        return new Audioplayer_1615562048_67be7cf43d$17(this, item);
    }

    @Override
    Runnable clearTrackInfo(AudioItem item) {
        return new Audioplayer_1615562048_67be7cf43d$18(this, item);
    }

    @Override
    Runnable trackInfoError() {
        return new Audioplayer_1615562048_67be7cf43d$19(this);
    }

    @Override
    TrackDownloader.DownloadListener downloadListener(AudioItem item) {
        return new Audioplayer_1615562048_67be7cf43d$16(this, item);
    }

    @Override
    String lastDownloadError() {
        return lastErrorMessage;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        return id == 2 ? buildTrackInfoDialog(trackInfoText) : super.onCreateDialog(id);
    }
}
