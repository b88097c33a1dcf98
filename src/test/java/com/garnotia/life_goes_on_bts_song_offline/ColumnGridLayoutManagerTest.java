/*
 * Checks, under Robolectric, the span count that ColumnGridLayoutManager settles on for a list
 * forced to 1600 px wide, under a tablet and a phone configuration. Both tests share one helper
 * that lays the list out, reads the count, then detaches and reattaches the list and reads it
 * again.
 */
package com.garnotia.life_goes_on_bts_song_offline;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A grid of base 3 columns laid out 1600 px wide: on a 1200 px wide tablet the target column is
 * 400 px, which 4 columns match; a phone keeps the base count. Attaching the list again computes
 * from the base count once more, so the count stays.
 */
@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {
    /**
     * mdpi makes 1 dp equal 1 px, so the 1200 dp width here is the 1200 px tablet width the class
     * comment works from.
     */
    @Test
    @Config(qualifiers = "sw600dp-w1200dp-h800dp-mdpi")
    public void tabletPicksTheColumnCountNearestTheScreenWidthOverTheBase() {
        assertEquals(4, spanCountAt1600Px());
    }

    /**
     * Without an sw600dp qualifier the configuration counts as a phone, so 3 is expected.
     */
    @Test
    @Config(qualifiers = "w360dp-h640dp-mdpi")
    public void phoneKeepsTheBaseColumnCount() {
        assertEquals(3, spanCountAt1600Px());
    }

    /**
     * The list gets exact 1600 x 800 layout params, so its width does not depend on the
     * qualifier's screen size.
     */
    private static int spanCountAt1600Px() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView list = new RecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 3);
        list.setLayoutManager(manager);
        FrameLayout frame = new FrameLayout(activity);
        frame.addView(list, new FrameLayout.LayoutParams(1600, 800));
        activity.setContentView(frame);
        // Idling the main looper runs the pending layout pass, so the manager has measured the
        // list before the count is read.
        shadowOf(Looper.getMainLooper()).idle();
        // If the list were not exactly 1600 px wide, the span count would come from some other
        // width and the asserted counts would prove nothing.
        assertEquals(1600, list.getWidth());
        int spanCount = manager.getSpanCount();
        // The count is read straight after addView with no idle, so the second read shows what
        // attaching alone does to it.
        frame.removeView(list);
        frame.addView(list);
        assertEquals(spanCount, manager.getSpanCount());
        return spanCount;
    }
}
