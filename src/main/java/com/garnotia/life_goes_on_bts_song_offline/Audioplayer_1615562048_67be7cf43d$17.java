package com.garnotia.life_goes_on_bts_song_offline;

final class Audioplayer_1615562048_67be7cf43d$17 implements TrackInfoListener {
    final AudioItem item;
    final Audioplayer_1615562048_67be7cf43d this$0;

    Audioplayer_1615562048_67be7cf43d$17(Audioplayer_1615562048_67be7cf43d audioplayer_1615562048_67be7cf43d, AudioItem audioItem) {
        this.this$0 = audioplayer_1615562048_67be7cf43d;
        this.item = audioItem;
        return;
    }

    /**
     * Dialog 3 is removed before dialog 2 is shown. clearTrackFields runs first, so no values from
     * a previous track remain.
     */
    @Override
    public final void onTrackInfo(final TrackInfo val$info) {
        this.this$0.removeDialog(3);
        Audioplayer_1615562048_67be7cf43d.clearTrackFields(this.this$0);
        this.this$0.infoName = this.item.name;
        // Null info blanks title, artist and album instead of failing.
        if (val$info != null) {
            String val$title = val$info.title;
            this.this$0.infoTitle = val$title;
            String val$artist = val$info.artist;
            this.this$0.infoArtist = val$artist;
            String val$album = val$info.album;
            this.this$0.infoAlbum = val$album;
        } else {
            this.this$0.infoTitle = "";
            this.this$0.infoArtist = "";
            this.this$0.infoAlbum = "";
        }
        // The comment is always left empty.
        this.this$0.infoComment = "";
        this.this$0.infoPath = this.item.path;
        Audioplayer_1615562048_67be7cf43d.showTrackInfo(this.this$0);
        this.this$0.trackInfoShown = true;
        Audioplayer_1615562048_67be7cf43d.prepareDisplay(this.this$0);
        this.this$0.showDialog(2);
        return;
    }
}
