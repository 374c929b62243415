/*
 * Checks how ColumnGridLayoutManager, asked for 3 columns, sets its span count on the first
 * layout, using Robolectric qualifiers to fix the screen size. Each test builds an activity,
 * attaches a RecyclerView with the manager and idles the main looper so the layout pass runs. Only
 * the large screen changes the count.
 */
package com.dorravel.djlaguindiaofflineremix;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {
    private Activity activity;
    private RecyclerView grid;
    private ColumnGridLayoutManager manager;

    /** Shows a grid asking for 3 columns full width, and returns its span count once laid out. */
    private int spanCountAfterLayout() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        grid = new RecyclerView(activity);
        manager = new ColumnGridLayoutManager(activity, 3);
        grid.setLayoutManager(manager);
        activity.setContentView(grid);
        // attached but not laid out yet: the requested count holds until the first layout
        assertEquals(3, manager.getSpanCount());
        // Idling the main looper runs the pending layout pass, which is when the manager may
        // change its span count.
        shadowOf(Looper.getMainLooper()).idle();
        return manager.getSpanCount();
    }

    @Test
    @Config(qualifiers = "w2000dp-h1200dp-large-mdpi")
    public void aLargeScreenGetsTheColumnsNearestTheBaseWidth() {
        // the base width (1200dp) for 3 columns is 400 a column; 2000 wide gives 5
        assertEquals(5, spanCountAfterLayout());

        // attached again, it starts from the requested 3 once more
        activity.setContentView(new View(activity));
        // The same manager instance is reused, so the count after this layout shows whether a new
        // layout works it out again from the screen width.
        activity.setContentView(grid);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5, manager.getSpanCount());
    }

    @Test
    @Config(qualifiers = "w2000dp-h1200dp-normal-mdpi")
    public void aNormalScreenKeepsTheRequestedSpan() {
        // Same width as the large test but a normal size qualifier, so the count stays at the
        // requested 3.
        assertEquals(3, spanCountAfterLayout());
    }
}
