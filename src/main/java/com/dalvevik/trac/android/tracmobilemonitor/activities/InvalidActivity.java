package com.dalvevik.trac.android.tracmobilemonitor.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dalvevik.trac.android.tracmobilemonitor.R;

/**
 * Shows why a test result was not accepted (EXTRA_INVALID_DETAIL, a string resource) and its
 * error code (EXTRA_ERROR_CODE). OK returns RESULT_OK.
 */
public class InvalidActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invalid);

        int detail = getIntent().getIntExtra("EXTRA_INVALID_DETAIL", R.string.invalid_generic);
        ((TextView) findViewById(R.id.tvInvalidDetail)).setText(detail);
        ((TextView) findViewById(R.id.tvErrorCode)).setText(getString(R.string.invalid_error_code) + " " + getIntent().getIntExtra("EXTRA_ERROR_CODE", 0));
    }

    public void doAcknowledged(View view) {
        setResult(RESULT_OK);
        finish();
    }
}
