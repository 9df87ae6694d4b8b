/*
 * Checks the span count ColumnGridLayoutManager settles on once its RecyclerView has been
 * measured. On the xlarge configuration the count is recomputed from the list's width, and on a
 * normal screen the desired count stays. The chosen count never goes above the desired count plus
 * eight. laidOut gives each call a fresh activity, puts the list in a FrameLayout of an exact
 * pixel width, and drains the main looper so that layout has run before the count is read.
 */
package com.lanvelin.helensparingga;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1200dp-xlarge-mdpi")
public class ColumnGridLayoutManagerTest {
    /** A list of the given width, once laid out on the 1200 px screen. */
    private static RecyclerView laidOut(int desired, int width) {
        Activity activity = Robolectric.setupActivity(Activity.class);
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new ColumnGridLayoutManager(activity, desired));
        FrameLayout frame = new FrameLayout(activity);
        frame.addView(list, new FrameLayout.LayoutParams(width, 100));
        activity.setContentView(frame);
        // Layout runs from work posted to the main thread, and idling the looper runs it before
        // the span count is read.
        shadowOf(Looper.getMainLooper()).idle();
        return list;
    }

    /** The span count a list of the given width settles on. */
    private static int spanCount(int desired, int width) {
        return ((GridLayoutManager) laidOut(desired, width).getLayoutManager()).getSpanCount();
    }

    @Test
    public void tabletRecomputesSpanCountOnceListHasItsWidth() {
        assertEquals(5, spanCount(3, 2000));
        RecyclerView list = laidOut(3, 2000);
        FrameLayout frame = (FrameLayout) list.getParent();
        // Detaching the list and attaching it again must not reset the count to the desired 3.
        frame.removeView(list);
        frame.addView(list, new FrameLayout.LayoutParams(2000, 100));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("attached again", 5, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
    }

    @Test
    @Config(qualifiers = "w1200dp-normal-mdpi")
    public void phoneKeepsDesiredSpanCount() {
        assertEquals(3, spanCount(3, 2000));
    }

    @Test
    public void searchGoesFromDesiredToEightMoreAndKeepsSmallerOnTie() {
        // Neither width moves the count off the desired 3.
        assertEquals(3, spanCount(3, 1372));
        assertEquals(3, spanCount(3, 600));
        // 1 + 8 = 9: even a 20000 px list stops at eight columns above the desired count.
        assertEquals(9, spanCount(1, 20000));
    }
}
