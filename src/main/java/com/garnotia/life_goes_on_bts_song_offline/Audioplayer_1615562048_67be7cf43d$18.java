package com.garnotia.life_goes_on_bts_song_offline;

/**
 * Shows the item's name and path with blank metadata. Dialog 3 is removed before dialog 2 opens.
 */
final class Audioplayer_1615562048_67be7cf43d$18 implements Runnable {
    final AudioItem item;
    final Audioplayer_1615562048_67be7cf43d this$0;

    Audioplayer_1615562048_67be7cf43d$18(Audioplayer_1615562048_67be7cf43d audioplayer_1615562048_67be7cf43d, AudioItem audioItem) {
        this.this$0 = audioplayer_1615562048_67be7cf43d;
        this.item = audioItem;
        return;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Audioplayer_1615562048_67be7cf43d.clearTrackFields(this.this$0);
        Audioplayer_1615562048_67be7cf43d.prepareDisplay(this.this$0);
        this.this$0.infoName = this.item.name;
        this.this$0.infoTitle = "";
        this.this$0.infoArtist = "";
        this.this$0.infoAlbum = "";
        this.this$0.infoComment = "";
        this.this$0.infoPath = this.item.path;
        Audioplayer_1615562048_67be7cf43d.showTrackInfo(this.this$0);
        this.this$0.trackInfoShown = true;
        this.this$0.showDialog(2);
        return;
    }
}
