package com.garnotia.life_goes_on_bts_song_offline;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast, since 1 is Toast.LENGTH_LONG.
 */
final class Audioplayer_1615562048_67be7cf43d$19 implements Runnable {
    final Audioplayer_1615562048_67be7cf43d this$0;

    Audioplayer_1615562048_67be7cf43d$19(Audioplayer_1615562048_67be7cf43d audioplayer_1615562048_67be7cf43d) {
        this.this$0 = audioplayer_1615562048_67be7cf43d;
        return;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
        return;
    }
}
