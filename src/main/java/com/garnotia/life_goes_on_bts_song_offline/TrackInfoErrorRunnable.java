/*
 * Removes dialog 3 and shows a long error toast from the activity; Toast needs a Looper thread, so
 * post this to the UI thread.
 */
package com.garnotia.life_goes_on_bts_song_offline;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audioplayer_1615562215_a2851cd0a6 activity;

    TrackInfoErrorRunnable(Audioplayer_1615562215_a2851cd0a6 audioplayerMainActivity) {
        activity = audioplayerMainActivity;
    }

    @Override
    public void run() {
        activity.removeDialog(3);

        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
