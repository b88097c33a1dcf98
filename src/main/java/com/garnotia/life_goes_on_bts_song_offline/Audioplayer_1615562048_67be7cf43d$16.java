package com.garnotia.life_goes_on_bts_song_offline;

/**
 * Download callbacks bound to the single item this listener was created for.
 */
final class Audioplayer_1615562048_67be7cf43d$16 implements TrackDownloader.DownloadListener {
    final AudioItem item;
    final Audioplayer_1615562048_67be7cf43d this$0;

    Audioplayer_1615562048_67be7cf43d$16(Audioplayer_1615562048_67be7cf43d audioplayer_1615562048_67be7cf43d, AudioItem audioItem) {
        this.this$0 = audioplayer_1615562048_67be7cf43d;
        this.item = audioItem;
        return;
    }

    @Override
    public final void onDownloaded(final Track val$track) {
        Audioplayer_1615562048_67be7cf43d.onTrackDownloaded(this.this$0, this.item, val$track);
        return;
    }

    @Override
    public final void onStatus(String newShareText, int what) {
        String err = newShareText;
        // Only codes -3 and -1 keep the text as the last error. Other codes are ignored.
        if (what == -3 || what == -1) {
            this.this$0.lastErrorMessage = err;
        }
        return;
    }
}
