/*
 * Looks the record up through DbHelper and fills the header and the chart only when it exists. The
 * no-data text is set first, so a missing record or a null wave list leaves that message showing.
 * Any failure is only logged.
 */
package com.jalribex.bxt.chart;

import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.jalribex.bxt.BaseActivity;
import com.jalribex.bxt.R;
import com.jalribex.bxt.entity.Ecg;
import com.jalribex.bxt.entity.EcgWave;
import com.jalribex.bxt.util.DbHelper;
import com.jalribex.bxt.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One ECG record (extra ecgId): its time, heart rate and result, and its wave as a line.
 */
public class EcgChartActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.activity_ecg_chart);
            Utils.setTitleBar(this);
            Ecg ecg = DbHelper.getEcgById(this, getIntent().getExtras().getInt("ecgId"));
            LineChart chart = (LineChart) findViewById(R.id.chart);
            chart.setNoDataText("暂无心电波形");
            if (ecg != null) {
                ((TextView) findViewById(R.id.tvEcgInfo)).setText(ecg.getBeginTime() + "  " + ecg.getHr()
                        + "次/分  " + ecg.getResultDesc());
                List<EcgWave> waves = ecg.getWaves();
                if (waves != null) {
                    List<String> xVals = new ArrayList<String>();
                    List<Entry> vals = new ArrayList<Entry>();
                    // Each sample becomes one point: its frame number as text is the x label, its
                    // position i is the x index, and its data is the y value. Samples are plotted
                    // in list order, not sorted by frame number.
                    for (int i = 0; i < waves.size(); i++) {
                        xVals.add(String.valueOf(waves.get(i).getFrameNum()));
                        vals.add(new Entry(waves.get(i).getData(), i));
                    }
                    // Uses the LineData constructor that takes x labels plus data sets, wrapping
                    // the single set in a singleton list.
                    chart.setData(new LineData(xVals, Collections.singletonList(new LineDataSet(vals, "心电"))));
                }
            }
        } catch (Exception ex) {
            Log.e("EcgChartActivity", ex.getMessage(), ex);
        }
    }
}
