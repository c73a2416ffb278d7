package com.telvelin.PrimaryMath;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PrimarySchoolMathActivityTest {

    private ActivityController<PrimarySchoolMathActivity> controller;
    private PrimarySchoolMathActivity activity;

    @Before
    public void start() {
        controller = Robolectric.buildActivity(PrimarySchoolMathActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void stop() {
        // onDestroy stops the clock's thread, so it cannot post into the next test.
        controller.pause().stop().destroy();
    }

    @Test
    public void startsWithAFreshTestOfTwentyQuestions() throws Exception {
        idleFor(300);
        assertEquals("1/20", text(R.id.counter));
        assertFalse(text(R.id.var1).isEmpty());
        assertFalse(text(R.id.operator).isEmpty());
        assertFalse(text(R.id.var2).isEmpty());
        assertEquals(20, grid().getAdapter().getCount());
        assertEquals("0:00", text(R.id.clock));
        assertTrue(activity.findViewById(R.id.btOk).isEnabled());
        assertTrue(activity.findViewById(R.id.done).isEnabled());
    }

    /** Runs the main looper for about ms milliseconds, as a device would while the clock ticks. */
    private void idleFor(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        do {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        } while (System.currentTimeMillis() < end);
    }

    private GridView grid() {
        return (GridView) activity.findViewById(R.id.gridview);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
