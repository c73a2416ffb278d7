/*
 * Builds the activity through its full lifecycle under Robolectric, lets the main looper run
 * briefly, and then prints the current question, the counter, the clock and every grid row to
 * standard output, so the first screen can be read without a device.
 */
package com.telvelin.PrimaryMath;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Starts the app under Robolectric and prints its first screen: mvn -q test -Dtest=Launch */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void start() throws Exception {
        PrimarySchoolMathActivity activity =
                Robolectric.buildActivity(PrimarySchoolMathActivity.class).setup().get();
        // The real pause followed by draining the main looper lets work the activity posted during
        // setup run before any view is read.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println(text(activity, R.id.var1) + " " + text(activity, R.id.operator) + " "
                + text(activity, R.id.var2) + " = ?");
        System.out.println("question " + text(activity, R.id.counter)
                + "   clock " + text(activity, R.id.clock));
        ListAdapter grid = ((GridView) activity.findViewById(R.id.gridview)).getAdapter();
        // Each row is rendered by asking the adapter for a fresh view with no parent and no
        // recycled view.
        for (int i = 0; i < grid.getCount(); i++)
            System.out.println(((TextView) grid.getView(i, null, null)).getText());
    }

    /**
     * Assumes the id belongs to a TextView; any other view type makes the cast throw.
     */
    private static String text(PrimarySchoolMathActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
