/*
 * Launches the player activity through Host and checks the screen it opens on: the toolbar title,
 * one row per bundled track title in order, play shown with pause hidden, both times at 0:00, and
 * the no-track label. The content view is measured and laid out at a fixed 480x800 first, because
 * the row checks read the RecyclerView's attached children.
 */
package com.telrefen.burung.tekukurderkuku;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherOpensThePlaylistScreen() throws Exception {
        Host.reset();
        Audio211870 activity = Host.launch();
        // RecyclerView attaches row views only during a layout pass, so without this measure and
        // layout getChildCount would be 0; the 800-pixel height must also fit every title, since
        // rows that would fall off screen are never attached and the count check would fail.
        activity.findViewById(android.R.id.content).measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        activity.findViewById(android.R.id.content).layout(0, 0, 480, 800);

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals(activity.getString(R.string.Audio211870_activity_title), toolbar.getTitle().toString());
        RecyclerView list = activity.findViewById(R.id.recycler);
        String[] titles = activity.getResources().getStringArray(R.array.Audio211870_track_titles);
        assertEquals(titles.length, list.getChildCount());
        for (int i = 0; i < titles.length; i++) {
            // Rows are compared by position, so the adapter must keep the order of the string
            // array.
            assertEquals(titles[i], ((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals("0:00", ((TextView) activity.findViewById(R.id.time_current)).getText().toString());
        assertEquals("0:00", ((TextView) activity.findViewById(R.id.time_total)).getText().toString());
        assertEquals(activity.getString(R.string.no_track),
                ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
    }
}
