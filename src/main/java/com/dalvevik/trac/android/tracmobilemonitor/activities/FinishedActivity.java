/*
 * Shows the post-test screen: it waits for a TestResult through ResultCallback, then shows either
 * the time until the next test or a fallback message. onCreate passes this activity and the test
 * time to the profile's attachCallback and posts a 90 s timeout; onResult or the timeout then
 * calls updateNextTest. testStatus is shared between onResult, the timeout and doAcknowledged.
 * Acknowledging adds a timestamp to the result, detaches the callback with nulls and returns
 * RESULT_OK.
 */
package com.dalvevik.trac.android.tracmobilemonitor.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.dalvevik.trac.android.tracmobilemonitor.R;
import com.dalvevik.trac.android.tracmobilemonitor.model.Profile;
import com.dalvevik.trac.android.tracmobilemonitor.model.ResultCallback;
import com.dalvevik.trac.android.tracmobilemonitor.model.TestResult;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.environment.EnvironmentService;
import app.environment.ProfileManager;

public class FinishedActivity extends Activity implements ResultCallback {
    /**
     * US English weekday, month, day, 12-hour time and zone. The formatter is static, so one
     * instance is shared by every FinishedActivity.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, MMM dd h:mm a z", Locale.US);

    /**
     * True only between onResume and onPause. It is static and public, so code outside this class
     * can read it.
     */
    public static boolean visible = false;

    /**
     * Appended once in onCreate and again after each updateNextTest, because setText there
     * replaces earlier text.
     */
    private String debugInfo;
    private TextView nextTestView;
    private Button acknowledgeButton;
    private ProgressBar progressBar;

    private TestResult testStatus;

    @Override
    public void onNoResult() {
        finish();
    }

    @Override
    public void onResult(TestResult testStatus) {
        this.testStatus = testStatus;
        updateNextTest();
    }

    /**
     * Three cases: a result that needs no retest shows minutes and the formatted time; a result
     * needing a retest shows the random message; no result shows the unknown message in yellow
     * when EnvironmentService asks for it, and the generic message otherwise.
     */
    public void updateNextTest() {
        Log.i("FinishedActivity", "Updating nextTest");

        if (testStatus != null) {
            nextTestView.setTextColor(ContextCompat.getColor(this, R.color.TRAC_Success));
            // successful or not needing a retest.
            if (!testStatus.needsRetest()) {
                // Whole minutes from now until getTestedAt, truncated by integer division: 150000
                // ms ahead gives 150 s, then 2 minutes.
                long minutes = (testStatus.getTestedAt().getTime() - new Date().getTime())/1000/60;
                nextTestView.setText(getString(R.string.finished_next_test)+ " " + minutes + " " + getString(R.string.finished_minutes) + "\n" + dateFormat.format(testStatus.getTestedAt()));
            }
            else {
                nextTestView.setText(R.string.finished_random);
            }
        }
        else if(EnvironmentService.getInstance() != null && EnvironmentService.getInstance().shouldDisplayNextTestTime()) {
            nextTestView.setTextColor(Color.YELLOW);
            nextTestView.setText(R.string.finished_unknown);
        }
        else {
            nextTestView.setTextColor(ContextCompat.getColor(this, R.color.TRAC_Success));
            nextTestView.setText(R.string.finished_generic);
        }

        if (debugInfo != null) {
            nextTestView.append(debugInfo);
        }

        // This switches the screen from waiting to done, whichever branch ran.
        acknowledgeButton.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.INVISIBLE);
    }

    /**
     * Passing nulls to attachCallback detaches this activity from the profile, so no later result
     * is delivered to a finished screen.
     */
    public void doAcknowledged(View view) {
        if (testStatus != null) {
            testStatus.addTimestamp();
        }

        Profile tracProfile = ProfileManager.getInstance(getApplicationContext()).getProfile();
        if (tracProfile != null) {
            tracProfile.attachCallback(null, null);
        }

        Intent returnIntent = new Intent();
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_finished);

        this.nextTestView = findViewById(R.id.tvNextTest);
        this.acknowledgeButton = findViewById(R.id.bAcknowledged);
        this.progressBar = findViewById(R.id.progressBar1);

        debugInfo = getIntent().getStringExtra("EXTRA_DEBUG_INFO");
        if (debugInfo != null) {
            nextTestView.append(debugInfo);
        }

        // Millisecond time from the extra, defaulting to the current time when it is missing.
        Date testedAt = new Date(getIntent().getLongExtra("com.dalvevik.trac.android.tracmobilemonitor.model.TestResult.takenAt", new Date().getTime()));

        Profile tracProfile = ProfileManager.getInstance(getApplicationContext()).getProfile();
        if(tracProfile != null) {
            tracProfile.attachCallback(this, testedAt);

            // Show the fallback message if no result arrives within 90 seconds.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Skipped once onResult has set testStatus, so the timeout never overwrites a
                    // real result's text.
                    if (testStatus == null) {
                        updateNextTest();
                    }
                }
            }, 90 * 1000);
        } else {

            // With no profile no result can be delivered, so the fallback is shown at once.
            updateNextTest();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_finished, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed with no action.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The result is kept, so a return to the screen still acknowledges it and the timeout
        // leaves its text.
        visible = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        visible = true;
    }

}
