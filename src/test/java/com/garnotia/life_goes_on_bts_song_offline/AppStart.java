/*
 * Launches each of the two player activities in turn under Robolectric, calls host.settle, then
 * prints the screen's title and each shown row's title and description.
 */
package com.garnotia.life_goes_on_bts_song_offline;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start, not a test: it launches each player screen in Robolectric and prints what the
 * screen shows. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() {
        Host host = new Host();
        for (Class<? extends Activity> screen : java.util.Arrays.asList(
                Audioplayer_1615562048_67be7cf43d.class, Audioplayer_1615562215_a2851cd0a6.class)) {
            Activity activity = Robolectric.buildActivity(screen).setup().get();
            // Rows are read only after settle, because the list is filled from broadcast callbacks
            // rather than in onCreate.
            host.settle();
            System.out.println("== " + screen.getSimpleName() + ": " + activity.getTitle());
            RecyclerView list = activity.findViewById(R.id.track_list);
            // getChildCount counts only the row views that are laid out, so a list longer than the
            // screen prints just the rows that fit.
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView title = list.getChildAt(i).findViewById(R.id.track_title);
                TextView description = list.getChildAt(i).findViewById(R.id.track_description);
                System.out.println("  " + title.getText() + " - " + description.getText());
            }
        }
    }
}
