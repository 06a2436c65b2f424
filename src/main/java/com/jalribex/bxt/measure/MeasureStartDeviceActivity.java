/*
 * Sits between the caller and MeasureBioNibActivity. When the start button is tapped it starts
 * that screen with the same userId; when that screen returns, it passes the result code on and
 * closes itself.
 */
package com.jalribex.bxt.measure;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.jalribex.bxt.BaseActivity;
import com.jalribex.bxt.R;
import com.jalribex.bxt.util.Utils;

/**
 * Before a blood-pressure measurement (extra userId): tells how to get the monitor ready, then
 * opens MeasureBioNibActivity and hands its result back to the caller.
 */
public class MeasureStartDeviceActivity extends BaseActivity implements View.OnClickListener {
    private static final int REQ_MEASURE = 1;
    private int userId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.activity_measure_start_device);
            Utils.setTitleBar(this);
            // Set first so the caller sees a cancel if this screen is left without measuring.
            setResult(RESULT_CANCELED);
            userId = getIntent().getExtras().getInt("userId");
            findViewById(R.id.btnMeasureStart).setOnClickListener(this);
        } catch (Exception ex) {
            Log.e("MeasureStartDevice", ex.getMessage(), ex);
        }
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(this, MeasureBioNibActivity.class);
        intent.putExtra("userId", userId);
        startActivityForResult(intent, REQ_MEASURE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQ_MEASURE) {
            // Only the result code is forwarded and any result Intent data is dropped; this screen
            // finishes whatever the outcome.
            setResult(resultCode);
            finish();
        }
    }
}
