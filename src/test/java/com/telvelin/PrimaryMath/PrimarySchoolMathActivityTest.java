/*
 * Drives the activity under Robolectric as a user would: each test gets a freshly set-up activity
 * from start and has it torn down by stop, so no clock thread or dialog leaks between tests. The
 * helpers type and submit answers, pick menu items through onOptionsItemSelected, and read views
 * back, while rightAnswer recomputes the expected result from activity.test. Each row of that
 * array holds the operation (0 to 3), the first operand, the second operand and the given answer,
 * or -1 if there is none yet. idleFor lets real time pass and drains the main looper, so clock
 * ticks arrive as they would on a device.
 */
package com.telvelin.PrimaryMath;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PrimarySchoolMathActivityTest {

    /**
     * Tests that rebuild or recreate the activity reassign both fields, so stop tears down
     * whichever controller is current.
     */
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
        // The pattern only checks for zero minutes and a single-digit seconds count, so any time
        // from 0:00 to 0:09 passes, even on a slow setup.
        idleFor(300);
        assertEquals("1/20", text(R.id.counter));
        assertShows(0);
        assertEquals(20, grid().getAdapter().getCount());
        assertTrue(text(R.id.clock), text(R.id.clock).matches("0:0\\d"));
        assertTrue(activity.findViewById(R.id.btOk).isEnabled());
        assertTrue(activity.findViewById(R.id.done).isEnabled());
    }

    @Test
    public void goStoresTheAnswerShowsItInTheGridAndMovesOn() {
        answer(rightAnswer(0));
        assertEquals(rightAnswer(0), activity.test[0][3]);
        assertTrue(row(0).getText().toString().endsWith("= " + rightAnswer(0)));
        assertEquals("2/20", text(R.id.counter));
        assertShows(1);
        // The banner stays hidden while a test is running; it only becomes visible once Done is
        // pressed.
        assertEquals(View.GONE, activity.findViewById(R.id.adViewHome).getVisibility());
    }

    @Test
    public void tappingAGridRowShowsThatQuestionWithItsAnswer() {
        answer(rightAnswer(0));
        // Tapping row 0 jumps back to the first question, and the result field is expected to be
        // refilled with the stored answer rather than left empty.
        grid().performItemClick(row(0), 0, 0);
        assertEquals("1/20", text(R.id.counter));
        assertShows(0);
        assertEquals(String.valueOf(rightAnswer(0)), text(R.id.result));
    }

    @Test
    public void doneColoursTheRowsShowsTheScoreAndStopsTheClock() throws Exception {
        answer(rightAnswer(0));
        // Row 1 gets its right answer plus one, so it scores wrong; one right out of 20 gives the
        // expected 1 / 20.
        answer(rightAnswer(1) + 1);
        activity.findViewById(R.id.done).performClick();
        assertEquals("Score: 1 / 20", latestDialogMessage());
        assertEquals(Color.GREEN, row(0).getCurrentTextColor());
        assertEquals(Color.RED, row(1).getCurrentTextColor());
        assertEquals(Color.RED, row(2).getCurrentTextColor()); // unanswered
        assertEquals(View.VISIBLE, activity.findViewById(R.id.adViewHome).getVisibility());
        // The clock is read once and then again more than a second later; an unchanged string
        // shows that Done stopped the ticking.
        idleFor(300);
        String stopped = text(R.id.clock);
        idleFor(1300);
        assertEquals(stopped, text(R.id.clock));
    }

    @Test
    public void newTestDrawsFreshQuestionsAndClearsAnswersAndColours() throws Exception {
        answer(rightAnswer(0));
        activity.findViewById(R.id.done).performClick();
        idleFor(1300);
        // Only the reference is kept: assertNotEquals on two int[][] compares identity, so it
        // checks that a new array was built, not that its values differ.
        int[][] old = activity.test;
        activity.findViewById(R.id.button1).performClick();
        idleFor(200);
        assertNotEquals(old, activity.test);
        assertEquals("1/20", text(R.id.counter));
        assertEquals("0:00", text(R.id.clock));
        for (int i = 0; i < 20; i++) {
            // -1 in column 3 marks an unanswered question, and the grid row then ends with a bare
            // "= ".
            assertEquals(-1, activity.test[i][3]);
            assertTrue(row(i).getText().toString().endsWith("= "));
            assertNotEquals(Color.GREEN, row(i).getCurrentTextColor());
            assertNotEquals(Color.RED, row(i).getCurrentTextColor());
        }
    }

    @Test
    public void clockCountsTheTimeSpentWithoutALimit() throws Exception {
        idleFor(200);
        // The clock starts with setup, which a slow machine may take a second or more over.
        String first = text(R.id.clock);
        assertTrue(first, first.matches("0:0\\d"));
        // Polls up to 50 times at 100 ms, about five seconds, until the text changes. The string
        // comparison holds because both readings share the m:ss shape, for example "0:05" sorts
        // after "0:04".
        for (int i = 0; i < 50 && text(R.id.clock).equals(first); i++)
            idleFor(100);
        assertTrue(text(R.id.clock), text(R.id.clock).compareTo(first) > 0);
    }

    @Test
    public void withATimeLimitTheClockCountsDownAndTimeUpScoresOnce() throws Exception {
        // The one-minute limit applies only to the next test, so button1 starts one that counts
        // down from 1:00; 0:59 is accepted in case a tick has already passed.
        choose(R.id.time1);
        activity.findViewById(R.id.button1).performClick();
        idleFor(200);
        assertTrue(text(R.id.clock), text(R.id.clock).matches("1:00|0:59"));
        answer(rightAnswer(0));

        // Rotated with no time left, the restored test runs out a second or so later.
        Bundle state = new Bundle();
        controller.saveInstanceState(state);
        // Overwriting the saved remaining time with 0 makes the restored activity start with no
        // time left.
        state.putInt("timeRemain", 0);
        // The old activity is destroyed first so that its clock thread is stopped before the new
        // one is set up.
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(PrimarySchoolMathActivity.class).setup(state);
        activity = controller.get();
        for (int i = 0; i < 50 && ShadowAlertDialog.getLatestAlertDialog() == null; i++)
            idleFor(100);
        assertEquals("Score: 1 / 20", latestDialogMessage());
        assertEquals("0:00", text(R.id.clock));
        assertEquals(Color.RED, ((TextView) activity.findViewById(R.id.clock)).getCurrentTextColor());
        idleFor(1500);
        // After another 1.5 seconds of ticks only one dialog has been shown, so running out of
        // time scores once rather than on every tick.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void rotationKeepsTheTestAnswersCurrentQuestionAndTime() throws Exception {
        answer(rightAnswer(0));
        answer(rightAnswer(1));
        // Waits until the clock leaves 0:00, so the check after recreate can tell a kept time from
        // a reset one.
        for (int i = 0; i < 50 && text(R.id.clock).equals("0:00"); i++)
            idleFor(100);
        int[][] test = activity.test;

        // recreate builds a new activity instance from the saved state, so the field has to be
        // read again.
        controller.recreate();
        activity = controller.get();
        idleFor(200);
        // assertArrayEquals compares element by element, so the restored questions and answers
        // must match even if the array is a new object.
        assertArrayEquals(test, activity.test);
        assertEquals("3/20", text(R.id.counter));
        assertShows(2);
        assertNotEquals("0:00", text(R.id.clock));
        activity.findViewById(R.id.done).performClick();
        assertEquals("Score: 2 / 20", latestDialogMessage());
    }

    @Test
    public void backAsksBeforeClosing() throws Exception {
        activity.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.confirmmessage), shadowOf(dialog).getMessage());
        // The negative button only dismisses the dialog; the activity keeps running until the
        // positive button is pressed.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idleFor(50);
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleFor(50);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void settingsAreSavedUsedByTheNextTestAndReadAtStart() throws Exception {
        // Together these choices leave only addition with both operands under 5, ten questions and
        // a one-minute limit; none of them changes the running test.
        choose(R.id.total10);
        choose(R.id.plus5);
        choose(R.id.minusNA);
        choose(R.id.multiplyNA);
        choose(R.id.divideNA);
        choose(R.id.time1);
        assertEquals("1/20", text(R.id.counter)); // the running test is kept
        activity.findViewById(R.id.button1).performClick();
        idleFor(200);
        assertOnlyPlusUnderFiveInTen();
        assertTrue(text(R.id.clock), text(R.id.clock).matches("1:00|0:59"));

        controller.pause().stop().destroy();
        // No Bundle is passed, so these settings can only come from what the activity saved, and
        // the fresh test is drawn with them.
        controller = Robolectric.buildActivity(PrimarySchoolMathActivity.class).setup();
        activity = controller.get();
        assertOnlyPlusUnderFiveInTen();
        Menu menu = menu();
        for (int id : new int[] {R.id.plus5, R.id.minusNA, R.id.multiplyNA, R.id.divideNA,
                R.id.total10, R.id.time1})
            assertTrue(menu.findItem(id).isChecked());
    }

    @Test
    public void menuOpensWithTheCurrentSettingsChecked() {
        // On a first start the checked items are the defaults: plus50, minus20, the multiplication
        // and division tables, 20 questions and no time limit.
        Menu menu = menu();
        for (int id : new int[] {R.id.plus50, R.id.minus20, R.id.multiplyTable, R.id.divideTable,
                R.id.total20, R.id.timeNA})
            assertTrue(menu.findItem(id).isChecked());
        assertFalse(menu.findItem(R.id.plusNA).isChecked());

        // A disabled operation shows NA, though its last limit is kept.
        choose(R.id.plusNA);
        choose(R.id.multiply20);
        menu = menu();
        assertTrue(menu.findItem(R.id.plusNA).isChecked());
        assertFalse(menu.findItem(R.id.plus50).isChecked());
        assertTrue(menu.findItem(R.id.multiply20).isChecked());
    }

    @Test
    public void aQuestionCountChosenMidTestAppliesOnlyFromTheNextTest() {
        // Half of the 20 questions are answered before the count changes to 10; the running test
        // still goes on to 20/20 and then wraps back to 1/20.
        for (int i = 0; i < 10; i++)
            answer(rightAnswer(i));
        choose(R.id.total10);
        for (int i = 10; i < 20; i++) {
            assertEquals(i + 1 + "/20", text(R.id.counter));
            answer(rightAnswer(i));
        }
        assertEquals("1/20", text(R.id.counter)); // wrapped

        // Recreating before Done checks that all 20 answers survive the saved state and still
        // score 20 / 20.
        controller.recreate();
        activity = controller.get();
        activity.findViewById(R.id.done).performClick();
        assertEquals("Score: 20 / 20", latestDialogMessage());
        for (int i = 0; i < 20; i++)
            assertEquals(Color.GREEN, row(i).getCurrentTextColor());

        activity.findViewById(R.id.button1).performClick();
        assertEquals("1/10", text(R.id.counter));

        // Choosing 20 mid-test leaves the running test at 10 questions, so ten answers wrap the
        // counter back to 1/10.
        choose(R.id.total20); // more questions chosen mid-test
        for (int i = 0; i < 10; i++)
            answer(rightAnswer(i));
        assertEquals("1/10", text(R.id.counter)); // wrapped
        activity.findViewById(R.id.done).performClick();
        assertEquals("Score: 10 / 10", latestDialogMessage());
    }

    @Test
    public void eachOperationIsScoredByItsOwnRule() {
        choose(R.id.total100);
        activity.findViewById(R.id.button1).performClick();
        // seen[operation][row parity] records that each of the four operations got both a right
        // and a wrong answer; this relies on the 100 random questions covering every operation on
        // both even and odd rows.
        boolean[][] seen = new boolean[4][2];
        for (int i = 0; i < 100; i++)
            answer(rightAnswer(i) + i % 2); // odd rows get a wrong answer
        activity.findViewById(R.id.done).performClick();
        // The 50 even rows are answered right and the 50 odd rows wrong.
        assertEquals("Score: 50 / 100", latestDialogMessage());
        for (int i = 0; i < 100; i++) {
            assertEquals(i % 2 == 0 ? Color.GREEN : Color.RED, row(i).getCurrentTextColor());
            seen[activity.test[i][0]][i % 2] = true;
        }
        for (boolean[] operation : seen)
            assertArrayEquals(new boolean[] {true, true}, operation);
    }

    @Test
    public void questionsKeepTheirRules() {
        choose(R.id.total100);
        activity.findViewById(R.id.button1).performClick();
        // These are the default rules: addition with operands below 50, subtraction with a first
        // operand below 20 and a non-negative result, multiplication tables from 1 to 9, and exact
        // division whose divisor and quotient are both 1 to 9, for example 63 : 7 = 9.
        for (int[] q : activity.test) {
            int a = q[1], b = q[2];
            switch (q[0]) {
                case 0:
                    assertTrue(a >= 1 && a < 50 && b >= 0 && b < 50);
                    break;
                case 1:
                    assertTrue(a >= 1 && a < 20 && b >= 0 && a >= b);
                    break;
                case 2:
                    assertTrue(a >= 1 && a < 10 && b >= 1 && b < 10);
                    break;
                default:
                    assertTrue(b >= 1 && b < 10 && a % b == 0 && a / b >= 1 && a / b < 10);
            }
        }
        // With subtraction and multiplication disabled, only operations 0 and 3 can be drawn.
        choose(R.id.minusNA);
        choose(R.id.multiplyNA);
        activity.findViewById(R.id.button1).performClick();
        for (int[] q : activity.test)
            assertTrue(q[0] == 0 || q[0] == 3);

        // With every operation disabled, a new test still starts.
        choose(R.id.plusNA);
        choose(R.id.divideNA);
        activity.findViewById(R.id.button1).performClick();
        // The count chosen earlier still applies even though no operation is enabled.
        assertEquals("1/100", text(R.id.counter));
    }

    @Test
    public void keyboardEnterDoneAndNextEachActLikeGo() {
        EditText result = (EditText) activity.findViewById(R.id.result);
        result.setText(String.valueOf(rightAnswer(0)));
        // Both the key-down and the key-up event are sent, as a hardware Enter key would send
        // them.
        result.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        result.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        assertEquals("2/20", text(R.id.counter));
        assertEquals(rightAnswer(0), activity.test[0][3]);
        result.setText(String.valueOf(rightAnswer(1)));
        result.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("3/20", text(R.id.counter));
        assertEquals(rightAnswer(1), activity.test[1][3]);
        // The field still holds the previous answer, and NEXT advances the counter just as Go
        // does.
        result.onEditorAction(EditorInfo.IME_ACTION_NEXT);
        assertEquals("4/20", text(R.id.counter));
    }

    @Test
    public void anEmptyOrNonNumericEntryKeepsTheEarlierAnswer() {
        answer(rightAnswer(0));
        // Each entry is typed on row 0 again after tapping it; neither an empty string nor "abc"
        // may overwrite the stored answer in column 3.
        for (String entry : new String[] {"", "abc"}) {
            grid().performItemClick(row(0), 0, 0);
            ((EditText) activity.findViewById(R.id.result)).setText(entry);
            activity.findViewById(R.id.btOk).performClick();
            assertEquals(rightAnswer(0), activity.test[0][3]);
        }
    }

    /**
     * Types the value into the result field and taps Go, the same path a user takes.
     */
    private void answer(int value) {
        ((EditText) activity.findViewById(R.id.result)).setText(String.valueOf(value));
        activity.findViewById(R.id.btOk).performClick();
    }

    /**
     * Mirrors the operation codes: 0 is +, 1 is -, 2 is x and anything else is division. Integer
     * division is exact because the drawn divisions have no remainder, so a row [3, 63, 7, -1]
     * gives 9.
     */
    private int rightAnswer(int row) {
        int[] q = activity.test[row];
        switch (q[0]) {
            case 0:
                return q[1] + q[2];
            case 1:
                return q[1] - q[2];
            case 2:
                return q[1] * q[2];
            default:
                return q[1] / q[2];
        }
    }

    private void assertShows(int row) {
        int[] q = activity.test[row];
        assertEquals(String.valueOf(q[1]), text(R.id.var1));
        // The operation code indexes the four-character string, so code 2 yields "x" and code 3
        // yields ":".
        assertEquals("+-x:".substring(q[0], q[0] + 1), text(R.id.operator));
        assertEquals(String.valueOf(q[2]), text(R.id.var2));
    }

    private void assertOnlyPlusUnderFiveInTen() {
        assertEquals("1/10", text(R.id.counter));
        for (int[] q : activity.test)
            assertTrue(q[0] == 0 && q[1] < 5 && q[2] < 5);
    }

    private Menu menu() {
        // A PopupMenu supplies an empty Menu that onCreateOptionsMenu fills, so each call reflects
        // the check states at that moment.
        Menu menu = new PopupMenu(activity, grid()).getMenu();
        activity.onCreateOptionsMenu(menu);
        return menu;
    }

    private void choose(int id) {
        // The item is found in a freshly built menu and passed to the activity as if it had been
        // tapped.
        activity.onOptionsItemSelected(menu().findItem(id));
    }

    private String latestDialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Fails here with a clear message when no dialog was shown, instead of with a
        // NullPointerException on the next line.
        assertNotNull(dialog);
        return shadowOf(dialog).getMessage().toString();
    }

    /** Runs the main looper for about ms milliseconds, as a device would while the clock ticks. */
    private void idleFor(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        // The do-while runs at least once, so even a zero wait sleeps 50 ms and drains the looper.
        // Real sleeping lets the clock thread post its ticks between the drains.
        do {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        } while (System.currentTimeMillis() < end);
    }

    private TextView row(int position) {
        // Asks the adapter for a new view with no recycled view, so its text and colour are those
        // the adapter renders now.
        return (TextView) grid().getAdapter().getView(position, null, grid());
    }

    private GridView grid() {
        return (GridView) activity.findViewById(R.id.gridview);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
