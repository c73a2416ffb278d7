/*
 * Runs an arithmetic drill: the activity builds a list of random sums, lets the user type an
 * answer for each, and scores them when Done is pressed or the time limit runs out. StartTest
 * fills test with rows of [operation, first operand, second operand, typed answer or -1], setTest
 * shows one row in the question views, doNext stores the typed answer and moves on, and doDone
 * scores through checkScores, which fills result and recolours the grid. A CountDownRunner thread
 * calls doWork once a second, and doWork updates the clock on the UI thread; setTime replaces that
 * thread and ClearThread stops it. The options menu edits mathSet, maxValue, total and totalTime,
 * which saveSetting and readSetting keep in SharedPreferences as comma-joined strings.
 * onSaveInstanceState and onRestoreInstanceState flatten the 2D arrays so a running test survives
 * a rotation.
 */
package com.telvelin.PrimaryMath;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.util.Date;
import java.util.Random;
import java.util.concurrent.TimeUnit;

public class PrimarySchoolMathActivity extends Activity {

    /**
     * One row per question, five ints wide: column 0 is the operation (0 plus, 1 minus, 2
     * multiply, 3 divide), columns 1 and 2 are the operands, and column 3 is the typed answer or
     * -1 while unanswered.
     */
    public int[][] test;
    private EditText et;
    private GridView gv;
    private Handler handler;
    /**
     * Index of the row now shown. setTest sets it, and doNext wraps it back to 0 after the last
     * row.
     */
    public int counter = 0;
    /**
     * Number of operations the draw in generateNum picks from. It is the exclusive bound passed to
     * r.nextInt, so it must match the length of mathSet.
     */
    public int mathSetting = 4;
    /**
     * Time limit in seconds. The menu offers 0, 60, 300, 600, 1200 or 1800, and 0 turns the clock
     * into an elapsed-time display.
     */
    public int totalTime = 0;
    /**
     * Seconds left as of the last tick of doWork. It is negative elapsed time when there is no
     * limit. It is saved across rotation so Recover can restart the clock from it.
     */
    public int timeRemain = 0;
    public int mathType = 0;
    /**
     * Questions per test, read by StartTest. A menu change takes effect only when the next test
     * starts.
     */
    public int total = 20;
    /**
     * Operand bounds per operation, in the same row order as mathSet. Column 0 bounds the first
     * draw and column 1 the second. Both are exclusive upper bounds for r.nextInt, so a bound of
     * 10 gives values 0 to 9.
     */
    public int[][] maxValue = new int[4][2];
    public Date startDate;
    public Date endDate;
    private Thread myThread = null;
    /**
     * Set by checkScores and cleared by StartTest. While it is set, TextAdapter colours each cell
     * from result.
     */
    private boolean scoreChecked = false;
    /**
     * Wall-clock time in milliseconds at which the countdown reaches zero. With no time limit it
     * equals the start time.
     */
    private long endMillis;
    /**
     * Cleared by doDone so later ticks of doWork stop touching the clock. StartTest sets it again.
     */
    private boolean countOk = true;
    private TextView firstNumber, secondNumber, operator;
    private Button nextButton, goButton, doneBt;
    private AdView adView;
    private InterstitialAd interstitial;
    private TextView tvTimer, tvCounter;
    /**
     * Correctness of each test row, filled only by checkScores. TextAdapter reads it only after
     * scoring.
     */
    public Boolean[] result;
    /**
     * Which of plus, minus, multiply and divide may be drawn.
     */
    private boolean[] mathSet = new boolean[4];
    private Random r = new Random();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // initialize must run before readSetting, because it sets the defaults that stored
        // settings then override. It also finds the views that StartTest and the listeners use.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        gv = (GridView) findViewById(R.id.gridview);
        gv.setDrawSelectorOnTop(true);

        handler = new Handler();

        adView = new AdView(this);

        initialize();

        readSetting();

        loadAdView();
        loadInterstitial();

        if (test != null)
            gv.setAdapter(new TextAdapter(this));

        gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView parent, View v, int position,
                                    long id) {
                // Tapping a grid cell jumps the question views to that row, so an answer can be
                // revised before Done.
                gv.setSelection(position);
                setTest(position);
            }
        });

        et.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                // Enter, Done and Next all act like the go button. Returning true consumes the
                // action, so the keyboard's own handling does not also run.
                // Enter reaches here twice, on key down and key up; only the down acts.
                if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                        && event.getAction() == KeyEvent.ACTION_DOWN
                        || actionId == EditorInfo.IME_ACTION_DONE
                        || actionId == EditorInfo.IME_ACTION_NEXT) {
                    goButton.performClick();
                }
                return true;
            }
        });

        // A test starts as soon as the screen opens, using the settings just read. After a
        // rotation, onRestoreInstanceState runs after this and replaces that new test with the
        // saved one.
        StartTest(goButton);
    }

    private void loadAdView() {
        // Find the adView.
        adView = (AdView) findViewById(R.id.adViewHome);

        // Create an ad request.
        AdRequest adRequest = new AdRequest.Builder().build();

        // Start loading the ad.
        adView.loadAd(adRequest);
    }

    private void loadInterstitial() {
        // Create the interstitial.
        interstitial = new InterstitialAd(this);
        // The interstitial is loaded once here. displayInterstitial shows it only if loading has
        // finished.
        interstitial.setAdUnitId(getResources().getString(
                R.string.interstitial_ad_unit_id));

        // Create ad request.
        AdRequest adRequest = new AdRequest.Builder().build();

        // Begin loading your interstitial.
        interstitial.loadAd(adRequest);
    }

    public void displayInterstitial() {
        // Show the interstitial only if it has finished loading.
        if (interstitial.isLoaded()) {
            interstitial.show();
        }
    }

    private void initialize() {
        // Defaults when nothing is stored: plus operands below 50, minus below 20, multiply and
        // divide below 10, all four operations enabled.
        maxValue[0][0] = 50;
        maxValue[0][1] = 50;
        maxValue[1][0] = 20;
        maxValue[1][1] = 20;
        maxValue[2][0] = 10;
        maxValue[2][1] = 10;
        maxValue[3][0] = 10;
        maxValue[3][1] = 10;
        mathSet[0] = true;
        mathSet[1] = true;
        mathSet[2] = true;
        mathSet[3] = true;
        firstNumber = (TextView) findViewById(R.id.var1);
        secondNumber = (TextView) findViewById(R.id.var2);
        operator = (TextView) findViewById(R.id.operator);
        et = (EditText) findViewById(R.id.result);
        firstNumber.setTextColor(Color.RED);
        secondNumber.setTextColor(Color.RED);
        operator.setTextColor(Color.RED);
        et.setTextColor(Color.RED);

        tvTimer = (TextView) findViewById(R.id.clock);
        tvCounter = (TextView) findViewById(R.id.counter);

        goButton = (Button) findViewById(R.id.btOk);
        // The go and done buttons start disabled. StartTest enables the done button, and its try
        // block enables the go button.
        goButton.setEnabled(false);
        final Button button1 = (Button) findViewById(R.id.button1);
        button1.requestFocus();
        doneBt = (Button) findViewById(R.id.done);
        doneBt.setEnabled(false);

        // Keeps the soft keyboard closed when the window opens.
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

    }

    @Override
    protected void onDestroy() {
        // Stops the countdown thread so it no longer queues clock updates for a screen that is
        // gone.
        ClearThread();
        adView.destroy();
        super.onDestroy();
    }

    // initiate the menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.mainmenu, menu);
        // Checks the menu items that match the current settings. The switches read only column 0
        // of maxValue, and a value that matches no case leaves that group unchecked.
        if (!mathSet[0])
            menu.findItem(R.id.plusNA).setChecked(true);
        if (!mathSet[1])
            menu.findItem(R.id.minusNA).setChecked(true);
        if (!mathSet[2])
            menu.findItem(R.id.multiplyNA).setChecked(true);
        if (!mathSet[3])
            menu.findItem(R.id.divideNA).setChecked(true);
        else
            menu.findItem(R.id.divideTable).setChecked(true);
        switch (total) {
            case 10:
                menu.findItem(R.id.total10).setChecked(true);
                break;
            case 20:
                menu.findItem(R.id.total20).setChecked(true);
                break;
            case 50:
                menu.findItem(R.id.total50).setChecked(true);
                break;
            case 100:
                menu.findItem(R.id.total100).setChecked(true);
                break;
        }
        switch (maxValue[0][0]) {
            case 5:
                menu.findItem(R.id.plus5).setChecked(true);
                break;
            case 10:
                menu.findItem(R.id.plus10).setChecked(true);
                break;
            case 20:
                menu.findItem(R.id.plus20).setChecked(true);
                break;
            case 50:
                menu.findItem(R.id.plus50).setChecked(true);
                break;
            case 100:
                menu.findItem(R.id.plus100).setChecked(true);
                break;
        }
        switch (maxValue[1][0]) {
            case 5:
                menu.findItem(R.id.minus5).setChecked(true);
                break;
            case 10:
                menu.findItem(R.id.minus10).setChecked(true);
                break;
            case 20:
                menu.findItem(R.id.minus20).setChecked(true);
                break;
            case 50:
                menu.findItem(R.id.minus50).setChecked(true);
                break;
            case 100:
                menu.findItem(R.id.minus100).setChecked(true);
                break;
        }
        // Multiply offers only two sizes. A first bound of 10 maps to the times table and 20 to
        // the wider set.
        switch (maxValue[2][0]) {
            case 10:
                menu.findItem(R.id.multiplyTable).setChecked(true);
                break;
            case 20:
                menu.findItem(R.id.multiply20).setChecked(true);
                break;
        }
        switch (totalTime) {
            case 0:
                menu.findItem(R.id.timeNA).setChecked(true);
                break;
            case 60:
                menu.findItem(R.id.time1).setChecked(true);
                break;
            case 300:
                menu.findItem(R.id.time5).setChecked(true);
                break;
            case 600:
                menu.findItem(R.id.time10).setChecked(true);
                break;
            case 1200:
                menu.findItem(R.id.time20).setChecked(true);
                break;
            case 1800:
                menu.findItem(R.id.time30).setChecked(true);
                break;
        }
        // These checks repeat the ones above after the switches, so for a disabled operation the
        // NA item is the last one checked in its group.
        if (!mathSet[0])
            menu.findItem(R.id.plusNA).setChecked(true);
        if (!mathSet[1])
            menu.findItem(R.id.minusNA).setChecked(true);
        if (!mathSet[2])
            menu.findItem(R.id.multiplyNA).setChecked(true);
        if (!mathSet[3])
            menu.findItem(R.id.divideNA).setChecked(true);
        else
            menu.findItem(R.id.divideTable).setChecked(true);
        return true;
    }

    // handle the menu
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection
        item.setChecked(true);
        // The chosen item is checked before the switch, so an unhandled item is also checked
        // before being passed to the superclass. Each enabling choice turns its operation back on
        // as well as setting its bounds.
        switch (item.getItemId()) {
            case R.id.plusNA:
                mathSet[0] = false;
                break;
            case R.id.plus5:
                mathSet[0] = true;
                maxValue[0][0] = 5;
                maxValue[0][1] = 5;
                break;
            case R.id.plus10:
                mathSet[0] = true;
                maxValue[0][0] = 10;
                maxValue[0][1] = 10;
                break;
            case R.id.plus20:
                mathSet[0] = true;
                maxValue[0][0] = 20;
                maxValue[0][1] = 20;
                break;
            case R.id.plus50:
                mathSet[0] = true;
                maxValue[0][0] = 50;
                maxValue[0][1] = 50;
                break;
            case R.id.plus100:
                mathSet[0] = true;
                maxValue[0][0] = 100;
                maxValue[0][1] = 100;
                break;
            case R.id.minusNA:
                mathSet[1] = false;
                break;
            case R.id.minus5:
                mathSet[1] = true;
                maxValue[1][0] = 5;
                maxValue[1][1] = 5;
                break;
            case R.id.minus10:
                mathSet[1] = true;
                maxValue[1][0] = 10;
                maxValue[1][1] = 10;
                break;
            case R.id.minus20:
                mathSet[1] = true;
                maxValue[1][0] = 20;
                maxValue[1][1] = 20;
                break;
            case R.id.minus50:
                mathSet[1] = true;
                maxValue[1][0] = 50;
                maxValue[1][1] = 50;
                break;
            case R.id.minus100:
                mathSet[1] = true;
                maxValue[1][0] = 100;
                maxValue[1][1] = 100;
                break;
            case R.id.multiplyNA:
                mathSet[2] = false;
                break;
            case R.id.multiplyTable:
                mathSet[2] = true;
                maxValue[2][0] = 10;
                maxValue[2][1] = 10;
                break;
            // This option sets an asymmetric range: first operands 1 to 19 and second operands 1
            // to 9, so 19 x 9 is the largest product.
            case R.id.multiply20:
                mathSet[2] = true;
                maxValue[2][0] = 20;
                maxValue[2][1] = 10;
                break;
            case R.id.divideNA:
                mathSet[3] = false;
                break;
            case R.id.divideTable:
                mathSet[3] = true;
                maxValue[3][0] = 10;
                maxValue[3][0] = 10;
                break;
            case R.id.total10:
                total = 10;
                break;
            case R.id.total20:
                total = 20;
                break;
            case R.id.total50:
                total = 50;
                break;
            case R.id.total100:
                total = 100;
                break;
            case R.id.timeNA:
                totalTime = 0;
                break;
            case R.id.time1:
                totalTime = 60;
                break;
            case R.id.time5:
                totalTime = 300;
                break;
            case R.id.time10:
                totalTime = 600;
                break;
            case R.id.time20:
                totalTime = 1200;
                break;
            case R.id.time30:
                totalTime = 1800;
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        // Every handled choice is saved at once. The running test keeps its questions, and their
        // number, until StartTest is called again.
        saveSetting();
        return true;
    }

    // recover from rotating screen
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The keys match onSaveInstanceState. The value stored under "endSeconds" is in
        // milliseconds.
        totalTime = savedInstanceState.getInt("totalTime");
        endMillis = savedInstanceState.getLong("endSeconds");
        total = savedInstanceState.getInt("total");
        counter = savedInstanceState.getInt("counter");
        timeRemain = savedInstanceState.getInt("timeRemain");
        mathSet = savedInstanceState.getBooleanArray("mathSet");
        // Row widths 5 and 2 match the arrays flattened in onSaveInstanceState. For example, 100
        // ints with width 5 rebuild 20 rows.
        test = RestoreArray(savedInstanceState.getIntArray("test"), 5);
        // A fresh result array holds no scores, and scoreChecked starts false in a recreated
        // activity, so the restored grid is shown uncoloured.
        result = new Boolean[test.length];
        maxValue = RestoreArray(savedInstanceState.getIntArray("maxValue"), 2);
        // Recover restarts the countdown from timeRemain, so the saved endMillis is replaced by a
        // new end time measured from now.
        Recover();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Both 2D arrays are flattened row by row into int arrays, because Bundle has no 2D int
        // type.
        savedInstanceState.putInt("totalTime", totalTime);
        savedInstanceState.putLong("endSeconds", endMillis);
        savedInstanceState.putInt("total", total);
        savedInstanceState.putInt("counter", counter);
        savedInstanceState.putInt("timeRemain", timeRemain);
        savedInstanceState.putBooleanArray("mathSet", mathSet);
        savedInstanceState.putIntArray("maxValue", MakeSingleArray(maxValue));
        savedInstanceState.putIntArray("test", MakeSingleArray(test));
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Joins the flags with commas and drops the trailing comma, so {true, false} becomes
     * "true,false". The array must hold at least one element, or substring gets -1 and throws.
     */
    private String arrayToString(boolean[] arr) {
        String hstr = "";
        for (int i = 0; i < arr.length; i++) {
            hstr = hstr + arr[i] + ",";
        }
        return hstr.substring(0, hstr.length() - 1);
    }

    /**
     * Joins all values row by row. The row width comes from the first row, so the defaults give
     * "50,50,20,20,10,10,10,10", which stringToArray2 splits back with width 2.
     */
    private String arrayToString(int[][] arr) {
        String hstr = "";
        int x = arr.length;
        int y = arr[0].length;
        for (int i = 0; i < x; i++)
            for (int j = 0; j < y; j++) {
                hstr = hstr + arr[i][j] + ",";
            }
        return hstr.substring(0, hstr.length() - 1);
    }

    private void checkScores() {
        try {
            scoreChecked = true;
        } catch (Exception e) {
        }
        int right = 0;
        try {
            // Each row is checked with its own operation. Division uses integer division, but
            // generateNum always builds the dividend as a multiple of the divisor, so a correct
            // answer matches exactly. For example, the row {3, 42, 6, -1} gives 42 / 6 = 7, not
            // -1, so it is wrong.
            for (int i = 0; i < test.length; i++) {
                // Every row of the running test is scored, and result has one entry per row.
                // An unanswered row keeps -1 and is scored as wrong.
                switch (test[i][0]) {
                    case 0:
                        if (test[i][1] + test[i][2] == test[i][3]) {
                            right += 1;
                            result[i] = true;
                        } else
                            result[i] = false;
                        break;
                    case 1:
                        if (test[i][1] - test[i][2] == test[i][3]) {
                            result[i] = true;
                            right += 1;
                        } else
                            result[i] = false;
                        break;
                    case 2:
                        if (test[i][1] * test[i][2] == test[i][3]) {
                            result[i] = true;
                            right += 1;
                        } else
                            result[i] = false;
                        break;
                    case 3:
                        if (test[i][1] / test[i][2] == test[i][3]) {
                            result[i] = true;
                            right += 1;
                        } else
                            result[i] = false;
                        break;
                }
            }
        } catch (Exception e) {
        }
        // The grid is rebuilt before the dialog opens, so the green and red colours already show
        // behind the score. The score counts every row, e.g. "7 / 20".
        UpdateGridview();
        showMessage(getString(R.string.tfScore) + " " + right
                + " / " + test.length);
        // The clock stops with scoring, and the keyboard closes so the score dialog and grid are
        // not covered.
        ClearThread();
        DoHideKeyboard();
    }

    private void ClearThread() {
        if (myThread != null) {
            try {
                // The field is cleared before the interrupt, so a second call finds null and does
                // nothing. The interrupt ends the loop in CountDownRunner, whether it is sleeping
                // or between ticks.
                Thread ht = myThread;
                myThread = null;
                ht.interrupt();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Saves the typed answer into column 3 of the current row and advances. A number that fails to
     * parse is ignored, so the row keeps its earlier answer. After the last row it wraps to the
     * first, so with 20 rows, counter 19 goes to 0.
     */
    public void doNext(View bt) {
        hideAdview(bt);
        if (test != null) {
            String hstr = et.getText().toString();
            if (hstr != "") { // not empty
                try {
                    test[counter][3] = Integer.parseInt(hstr);
                } catch (Exception e) {
                }
                UpdateGridview();
            }
            if (counter < test.length - 1)
                counter += 1;
            else
                counter = 0;
            setTest(counter);
        }
    }

    /**
     * Runs from the done button and from doWork when time runs out. The answer still in the field
     * is saved first, so the last question counts even without pressing next. The banner ad is
     * shown again afterwards.
     */
    public void doDone(View bt) {
        String hstr = et.getText().toString();
        if (hstr != "") { // not empty
            try {
                test[counter][3] = Integer.parseInt(hstr);
            } catch (Exception e) {
            }
        }
        if (test != null) {
            try {
                // Stops later ticks of doWork from updating the clock, or firing time-up again,
                // once the test is being scored.
                countOk = false;
            } catch (Exception e) {
            }
            try {
                checkScores();
            } catch (Exception e) {
            }
            showAdview(bt);
        }
    }

    public void doWork() {
        // Runs on the countdown thread but touches views, so all the work is posted to the UI
        // thread.
        runOnUiThread(new Runnable() {
            public void run() {
                try {
                    if (countOk) {
                        String curTime;
                        Date dt = new Date();
                        // TimeUnit conversion truncates toward zero. With a 5-minute limit, 61.5 s
                        // after the start the difference is 238500 ms, which gives 238 s and shows
                        // "3:58". A difference of -500 ms still gives 0, so time-up fires only
                        // once a full second has passed beyond the end.
                        long seconds = TimeUnit.MILLISECONDS.toSeconds(endMillis
                                - dt.getTime());
                        // calculate remain time
                        timeRemain = (int) seconds;
                        // time is up
                        if (seconds < 0 && totalTime > 0) {
                            // The time-up work is queued again on the UI thread through the
                            // handler, where doDone clears countOk so the following ticks do
                            // nothing.
                            handler.post(new Runnable() {
                                public void run() {
                                    tvTimer.setText("0:00");
                                    tvTimer.setTextColor(Color.RED);
                                    doDone(goButton);
                                }
                            });
                        } else {
                            // With no time limit, endMillis equals the start time, so seconds grows
                            // negative. Taking the absolute value turns the display into an
                            // elapsed-time clock.
                            seconds = Math.abs(seconds);
                            // update time
                            int mm = (int) Math.floor(seconds / (60.0));
                            // Minutes come from floor division and seconds from the remainder,
                            // padded to two digits, so 125 s shows as "2:05".
                            int ss = (int) (seconds % 60);

                            if (ss >= 10)
                                curTime = mm + ":" + ss;
                            else
                                curTime = mm + ":0" + ss;

                            tvTimer.setText(curTime);
                        }
                    }
                } catch (Exception e) {
                }
            }
        });

    }

    private void generateNum(int i) {
        int firstValue = 0;
        int secondValue = 0;
        // mathSetting must equal the length of mathSet and the number of operation cases below,
        // because it bounds the draw that indexes mathSet. A disabled operation is redrawn by
        // recursion until an enabled one comes up. With none enabled, the drawn one is used.
        int mathType = r.nextInt(mathSetting);
        // retry until an enabled operation is drawn
        if (!mathSet[mathType] && (mathSet[0] || mathSet[1] || mathSet[2] || mathSet[3]))
            generateNum(i);
        else {
            // A new row starts unanswered (-1), which setTest shows as an empty field and
            // checkScores counts as wrong.
            test[i][0] = mathType;
            test[i][3] = -1;
            switch (mathType) {
                case 0: // plus operator
                    // The first operand runs from 1 to max-1 and the second from 0 to max-1. With
                    // a bound of 10, 7 + 0 is possible but 0 + 7 is not.
                    firstValue = r.nextInt(maxValue[0][0]);
                    secondValue = r.nextInt(maxValue[0][1]);
                    // first value must not be 0
                    while (firstValue == 0)
                        firstValue = r.nextInt(maxValue[0][0]);
                    test[i][1] = firstValue;
                    test[i][2] = secondValue;
                    break;
                case 1: // minus operator
                    firstValue = r.nextInt(maxValue[1][0]);
                    secondValue = r.nextInt(maxValue[1][1]);
                    // first value must not be 0
                    while (firstValue == 0)
                        firstValue = r.nextInt(maxValue[1][0]);
                    // let first is always larger
                    if (firstValue > secondValue) {
                        test[i][1] = firstValue;
                        test[i][2] = secondValue;
                    } else {
                        test[i][1] = secondValue;
                        test[i][2] = firstValue;
                    }
                    break;
                case 2: // multiply operator
                    firstValue = r.nextInt(maxValue[2][0]);
                    secondValue = r.nextInt(maxValue[2][1]);
                    // Both factors are redrawn until nonzero, so these loops end only if each
                    // bound is at least 2. Every menu choice sets 5 or more.
                    while (firstValue == 0)
                        firstValue = r.nextInt(maxValue[2][0]);
                    while (secondValue == 0)
                        secondValue = r.nextInt(maxValue[2][1]);
                    test[i][1] = firstValue;
                    test[i][2] = secondValue;
                    break;
                case 3: // divide operator = will not have decimal
                    firstValue = r.nextInt(maxValue[3][0]);
                    secondValue = r.nextInt(maxValue[3][1]);
                    while (firstValue == 0)
                        firstValue = r.nextInt(maxValue[3][0]);
                    while (secondValue == 0)
                        secondValue = r.nextInt(maxValue[3][1]);
                    // Building the dividend as a product keeps the quotient whole. Draws of 4 and
                    // 7 give 28 : 4, whose answer is 7.
                    test[i][1] = firstValue * secondValue;
                    test[i][2] = firstValue;
                    break;
            }
        }
    }

    /**
     * Hides the banner while questions are answered. The boolean result is not read by the callers
     * in this class.
     */
    public boolean hideAdview(View td) {
        if (adView != null) {
            adView.setVisibility(View.GONE);
        }
        return false;
    }

    public boolean showAdview(View td) {
        if (adView != null) {
            adView.setVisibility(View.VISIBLE);
        }
        return false;
    }

    private void DoHideKeyboard() {// hide Keyboard
        try {
            // The window token of the answer field identifies which window's keyboard to hide.
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
        } catch (Exception e) {
        }
    }

    /**
     * Flattens row by row: element [i][j] lands at i*y+j, with y taken from the first row. So a
     * five-wide test puts row 2, column 3 at index 13. The array needs at least one row.
     */
    private int[] MakeSingleArray(int[][] arrOld) {
        int x = arrOld.length;
        int y = arrOld[0].length;
        int newArr[] = new int[x * y];
        for (int i = 0; i < x; i++)
            for (int j = 0; j < y; j++) {
                newArr[i * y + j] = arrOld[i][j];
            }
        return newArr;
    }

    @Override
    public void onBackPressed() {
        // The dialog cannot be cancelled with back or an outside tap, so one of the two buttons
        // must be chosen. Both buttons try to show the interstitial, and only "yes" closes the
        // activity.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.confirmmessage)
                .setCancelable(false)
                .setPositiveButton(R.string.yes,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                displayInterstitial();// display ad
                                PrimarySchoolMathActivity.this.finish();
                            }
                        })
                .setNegativeButton(R.string.no,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                displayInterstitial();
                            }
                        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    private void readSetting() {
        SharedPreferences e = getPreferences(MODE_PRIVATE);
        // The current fields serve as defaults, so a first run keeps the values from initialize.
        totalTime = e.getInt("totalTime", totalTime);
        total = e.getInt("total", total);
        String maxValueStr = e.getString("maxValue", "");
        if (maxValueStr != "") {
            // Width 2 matches the string written by saveSetting, so eight stored numbers rebuild
            // the four operation rows.
            maxValue = stringToArray2(maxValueStr, 2);
        }
        String mathSetStr = e.getString("mathSet", "");
        if (mathSetStr != "") {
            mathSet = stringToArray(mathSetStr);
        }
    }

    /**
     * Inverse of MakeSingleArray. The row count is the length divided by y, and any leftover
     * values beyond whole rows are dropped.
     */
    private int[][] RestoreArray(int newArr[], int y) {
        int x = newArr.length / y;
        int arrOld[][] = new int[x][y];
        for (int i = 0; i < x; i++)
            for (int j = 0; j < y; j++) {
                arrOld[i][j] = newArr[i * y + j];
            }
        return arrOld;
    }

    /**
     * Rebuilds the screen after a rotation: it redraws the grid from the restored test, shows the
     * current row, re-enables both buttons and restarts the clock.
     */
    private void Recover() {
        if (test != null) {
            GridView gv = (GridView) findViewById(R.id.gridview);
            gv.setAdapter(new TextAdapter(this));
            gv.invalidate();
        }
        setTest(counter);
        goButton.setEnabled(true);
        doneBt.setEnabled(true);
        // Restarting from timeRemain also works without a limit. After 90 s elapsed, timeRemain is
        // -90, so endMillis lands 90 s in the past and the next tick shows "1:30".
        setTime(timeRemain);
    }

    private void saveSetting() {
        // The data is private to this activity. commit writes synchronously, so settings chosen
        // from the menu are on disk before the handler returns.
        SharedPreferences.Editor e = getPreferences(MODE_PRIVATE).edit();
        e.putInt("totalTime", totalTime);
        e.putInt("total", total);
        e.putString("maxValue", arrayToString(maxValue));
        e.putString("mathSet", arrayToString(mathSet));
        e.commit();
    }

    private void setTime(int seconds) {
        // The old countdown thread is stopped first, so only one thread ticks at a time.
        ClearThread();
        startDate = new Date();
        // With seconds at 0, endMillis equals the start, which doWork reads as a count-up clock.
        // The largest menu value, 1800, gives 1,800,000 ms, well inside int range.
        endMillis = startDate.getTime() + (seconds * 1000);
        // new count downer
        Runnable runnable = new CountDownRunner();
        myThread = new Thread(runnable);
        myThread.start();
    }

    /**
     * Discards the current test and builds a new one of total rows from the current settings. It
     * clears the scoring flag so the grid is shown uncoloured, then restarts the clock with
     * totalTime.
     */
    public void StartTest(View bt) {
        countOk = true;
        et.setEnabled(true);
        scoreChecked = false;
        doneBt.setEnabled(true);
        test = null;
        result = null;
        result = new Boolean[total];
        this.test = new int[total][5];
        for (int i = 0; i < total; i++)
            generateNum(i);
        try {
            setTest(0);
            et.setEnabled(true);
            goButton.setEnabled(true);
            tvTimer.setTextColor(Color.WHITE);
        } catch (Exception e) {
        }
        UpdateGridview();
        et.performClick();
        setTime(totalTime);
    }

    private boolean[] stringToArray(String hstr) {
        // Boolean.valueOf gives true only for the text "true", ignoring case, so any other piece
        // of the stored string reads as false.
        String[] arr = hstr.split(",");
        boolean[] rArr = new boolean[arr.length];
        for (int i = 0; i < arr.length; i++)
            rArr[i] = Boolean.valueOf(arr[i]);
        return rArr;
    }

    /**
     * Splits the comma-joined numbers into rows of y. A piece that is not a number makes
     * Integer.parseInt throw.
     */
    private int[][] stringToArray2(String hstr, int y) {
        String[] arr = hstr.split(",");
        int x = arr.length / y;
        int[][] rArr = new int[x][y];
        for (int i = 0; i < x; i++)
            for (int j = 0; j < y; j++)
                rArr[i][j] = Integer.parseInt(arr[i * y + j]);
        return rArr;
    }

    private void setTest(int i) {
        // Does nothing while the answer field is disabled, so neither grid taps nor doNext can
        // change the shown question.
        if (et.isEnabled()) {
            String type = "";
            counter = i;
            // operator symbol
            switch (test[i][0]) {
                case 0:
                    type = "+";
                    break;
                case 1:
                    type = "-";
                    break;
                case 2:
                    type = "x";
                    break;
                case 3:
                    type = ":";
                    break;
                default:
                    type = "+";
                    break;
            }
            firstNumber.setText(test[i][1] + "");
            secondNumber.setText(test[i][2] + "");
            operator.setText(type);
            // The counter shown to the user is 1-based, so row 0 of 20 shows "1/20".
            tvCounter.setText(counter + 1 + "/" + test.length);
            // An unanswered row (-1) shows an empty field rather than "-1".
            if (test[i][3] != -1)
                et.setText(test[i][3] + "");
            else
                et.setText("");
        }
    }

    /**
     * A plain dialog with no buttons, used to report the score.
     */
    private void showMessage(String str) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(str);
        builder.create().show();
    }

    /**
     * Builds one grid cell per test row, read straight from the activity's test and result arrays.
     * UpdateGridview sets a new adapter each time instead of reusing this one.
     */
    public class TextAdapter extends BaseAdapter {
        private Context mContext;

        public TextAdapter(Context c) {
            mContext = c;
        }

        public int getCount() {
            return test.length;
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        // create or reuse a TextView for each item referenced by the Adapter
        public View getView(int position, View convertView, ViewGroup parent) {
            String type = "";
            TextView tv;
            // A recycled cell keeps its styling, so only a newly created one gets the border, size
            // and padding.
            if (convertView == null) {
                tv = new TextView(mContext);
                tv.setBackgroundResource(R.drawable.border_style);
                tv.setTextSize(16);
                tv.setPadding(20, 10, 5, 10);
            } else {
                tv = (TextView) convertView;
            }
            // operator symbol
            switch (test[position][0]) {
                case 0:
                    type = "+";
                    break;
                case 1:
                    type = "-";
                    break;
                case 2:
                    type = "x";
                    break;
                case 3:
                    type = ":";
                    break;
                default:
                    type = "+";
                    break;
            }

            String resultStr = "";
            if (test[position][3] != -1)
                resultStr = test[position][3] + "";
            // Each cell reads like the question plus the typed answer, e.g. "7 + 3 = 10", or ends
            // at "=" if the row is unanswered.
            tv.setText(test[position][1] + " " + type + " "
                    + test[position][2] + " = " + resultStr);
            // Colours are set only after scoring, from the same row index of result.
            if (scoreChecked) {
                if (result[position])
                    tv.setTextColor(Color.GREEN);
                else
                    tv.setTextColor(Color.RED);
            }
            return tv;
        }
    }

    class CountDownRunner implements Runnable {
        @Override
        public void run() {
            // Ticks once a second until the thread is interrupted. Catching the interrupt during
            // sleep sets the flag again, so the loop condition then ends it. Other exceptions are
            // ignored so the clock keeps running.
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    doWork();
                    Thread.sleep(1000); // Pause of 1 Second
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                } catch (Exception e) {
                }
            }
        }
    }

    private void UpdateGridview() {
        try {
            // A new adapter makes the grid rebuild every cell from the current test and result.
            gv.setAdapter(new TextAdapter(PrimarySchoolMathActivity.this));
            gv.invalidate();
        } catch (Exception e) {
        }
    }
}
