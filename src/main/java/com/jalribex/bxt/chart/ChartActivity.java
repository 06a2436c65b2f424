/*
 * Titles the screen from ChartUtils.getTitle plus a fixed suffix. It then hands the line chart to
 * ChartUtils, first for setup and then for data loading. Any failure, including missing extras, is
 * logged and leaves the chart as far as it got.
 */
package com.jalribex.bxt.chart;

import android.os.Bundle;
import android.util.Log;

import com.github.mikephil.charting.charts.LineChart;
import com.jalribex.bxt.BaseActivity;
import com.jalribex.bxt.R;
import com.jalribex.bxt.util.ChartUtils;
import com.jalribex.bxt.util.Utils;

/**
 * One chart of the user's records (extras userId and chartId); a touched value shows its marker.
 */
public class ChartActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.activity_chart);
            Utils.setTitleBar(this);
            Bundle bundle = getIntent().getExtras();
            int userId = bundle.getInt("userId");
            int chartId = bundle.getInt("chartId");
            Utils.setActivityTitle(this, ChartUtils.getTitle(chartId) + "记录");
            LineChart chart = (LineChart) findViewById(R.id.chart);
            ChartUtils.initChart(this, chart, chartId, R.layout.marker_view);
            // The two empty strings and the label are passed to ChartUtils.setData unchanged, and
            // their meaning is decided there.
            ChartUtils.setData(this, chart, chartId, userId, "", "", "近期");
        } catch (Exception ex) {
            Log.e("ChartActivity", ex.getMessage(), ex);
        }
    }
}
