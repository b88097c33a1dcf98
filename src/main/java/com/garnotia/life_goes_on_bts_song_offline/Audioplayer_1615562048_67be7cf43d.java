/*
 * Fills a set of info fields from a track's tags, or from the item alone, formats them into one
 * text and shows that text as dialog 2. The base screen gets its callbacks from the factory
 * overrides, each a small static nested class holding the activity and, where needed, the item.
 * Two kinds of download failure are kept as the last error message, which lastDownloadError
 * returns. Dialog 3 is removed before either the info dialog or the error toast appears.
 */
package com.garnotia.life_goes_on_bts_song_offline;

import android.app.Dialog;
import android.widget.Toast;

/**
 * Player screen whose track info dialog shows the item's name and path with the file's tags.
 */
public class Audioplayer_1615562048_67be7cf43d extends TrackListActivity {
    /**
     * Null until DownloadCallback first stores one of the two error kinds it keeps.
     */
    String lastErrorMessage;
    String infoName;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoComment;
    String infoPath;
    boolean trackInfoShown;
    /**
     * Set only by showTrackInfo and read when dialog 2 is created; null before the first info is
     * shown.
     */
    private String trackInfoText;

    /**
     * Blanks the fields to empty strings, not null, and marks the dialog as not shown;
     * trackInfoText is left as it was.
     */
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
        // The resource gets its arguments in this order: name, title, artist, album, comment,
        // path.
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
        return lastErrorMessage;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 is built from the text showTrackInfo last made; other ids go to the base
        // screen.
        return id == 2 ? buildTrackInfoDialog(trackInfoText) : super.onCreateDialog(id);
    }

    /**
     * Download callbacks bound to the single item this listener was created for.
     */
    static final class DownloadCallback implements TrackDownloader.DownloadListener {
        final AudioItem item;
        final Audioplayer_1615562048_67be7cf43d activity;

        DownloadCallback(Audioplayer_1615562048_67be7cf43d activity, AudioItem audioItem) {
            this.activity = activity;
            this.item = audioItem;
        }

        @Override
        public final void onDownloaded(final Track track) {
            // Passes along the item bound when the listener was made, so the handler knows which
            // entry the download belonged to.
            Audioplayer_1615562048_67be7cf43d.onTrackDownloaded(this.activity, this.item, track);
        }

        @Override
        public final void onStatus(String message, int what) {
            // Only ERROR_NOT_STARTED and ERROR_DOWNLOAD_FAILED keep the text as the last error.
            // Other codes are ignored.
            if (what == TrackDownloader.ERROR_NOT_STARTED || what == TrackDownloader.ERROR_DOWNLOAD_FAILED) {
                // Replaces any earlier message and is never cleared here, so lastDownloadError
                // gives the latest failure text.
                this.activity.lastErrorMessage = message;
            }
        }
    }

    /**
     * Tag callback that carries the item it was asked for, so the dialog can still name the item
     * when no tags came back.
     */
    static final class TrackInfoCallback implements TrackInfoListener {
        final AudioItem item;
        final Audioplayer_1615562048_67be7cf43d activity;

        TrackInfoCallback(Audioplayer_1615562048_67be7cf43d activity, AudioItem audioItem) {
            this.activity = activity;
            this.item = audioItem;
        }

        /**
         * Dialog 3 is removed before dialog 2 is shown. clearTrackFields runs first, so no values from
         * a previous track remain.
         */
        @Override
        public final void onTrackInfo(final TrackInfo info) {
            this.activity.removeDialog(3);
            Audioplayer_1615562048_67be7cf43d.clearTrackFields(this.activity);
            // Name and path always come from the item, whatever the info holds.
            this.activity.infoName = this.item.name;
            // Null info blanks title, artist and album instead of failing.
            if (info != null) {
                this.activity.infoTitle = info.title;
                this.activity.infoArtist = info.artist;
                this.activity.infoAlbum = info.album;
            } else {
                this.activity.infoTitle = "";
                this.activity.infoArtist = "";
                this.activity.infoAlbum = "";
            }
            // The comment is always left empty.
            this.activity.infoComment = "";
            this.activity.infoPath = this.item.path;
            // The text is built before dialog 2 is removed and shown, so the rebuilt dialog picks
            // up this track's fields.
            Audioplayer_1615562048_67be7cf43d.showTrackInfo(this.activity);
            this.activity.trackInfoShown = true;
            Audioplayer_1615562048_67be7cf43d.prepareDisplay(this.activity);
            this.activity.showDialog(2);
        }
    }

    /**
     * Shows the item's name and path with blank metadata. Dialog 3 is removed before dialog 2 opens.
     */
    static final class ClearTrackInfoRunnable implements Runnable {
        final AudioItem item;
        final Audioplayer_1615562048_67be7cf43d activity;

        ClearTrackInfoRunnable(Audioplayer_1615562048_67be7cf43d activity, AudioItem audioItem) {
            this.activity = activity;
            this.item = audioItem;
        }

        @Override
        public final void run() {
            this.activity.removeDialog(3);
            // Here dialog 2 is removed before the fields are filled. The rebuilt dialog still
            // shows this item, because its text is made by showTrackInfo just before showDialog.
            Audioplayer_1615562048_67be7cf43d.clearTrackFields(this.activity);
            Audioplayer_1615562048_67be7cf43d.prepareDisplay(this.activity);
            this.activity.infoName = this.item.name;
            this.activity.infoTitle = "";
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
            this.activity.infoComment = "";
            this.activity.infoPath = this.item.path;
            Audioplayer_1615562048_67be7cf43d.showTrackInfo(this.activity);
            this.activity.trackInfoShown = true;
            this.activity.showDialog(2);
        }
    }

    /**
     * Closes dialog 3 and shows a long toast.
     */
    static final class TrackInfoErrorRunnable implements Runnable {
        final Audioplayer_1615562048_67be7cf43d activity;

        TrackInfoErrorRunnable(Audioplayer_1615562048_67be7cf43d activity) {
            this.activity = activity;
        }

        @Override
        public final void run() {
            this.activity.removeDialog(3);
            // The info fields and any existing dialog 2 are left as they were.
            Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
