/*
 * Shows a summary of one user's health records and routes to detail screens. onCreate reads the
 * user id from the launching intent, wires ten buttons to this activity's onClick, and finds eight
 * line charts and two grids. It then calls showData, which fills every chart through ChartUtils
 * and loads ECG and urine records from DbHelper, keeping at most the first three of each. The
 * lists that showData stores back both the grid adapters and the grid click handlers, so a click
 * position indexes the same records the grid shows. Chart buttons open ChartActivity with the
 * button id as the chart selector; the ECG and urine buttons open their list screens.
 */
package com.jalribex.bxt.chart;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.jalribex.bxt.BaseActivity;
import com.jalribex.bxt.R;
import com.jalribex.bxt.entity.Ecg;
import com.jalribex.bxt.entity.Urine;
import com.jalribex.bxt.util.ChartUtils;
import com.jalribex.bxt.util.DbHelper;
import com.jalribex.bxt.util.Utils;

import java.util.List;

public class RecordActivity extends BaseActivity implements View.OnClickListener {

    private Button btnRecordTemp;
    private Button btnRecordGlu;
    private Button btnRecordSpo2;
    private Button btnRecordNib;
    private Button btnRecordEcg;
    private Button btnRecordUrine;
    private Button btnRecordHr;
    private Button btnRecordSleep;
    private Button btnRecordWake;
    private Button btnRecordWeight;

    private LineChart chartGlu;
    private LineChart chartTemp;
    private LineChart chartHr;
    private LineChart chartSpo2;
    private LineChart chartNib;
    private LineChart chartSleep;
    private LineChart chartWake;
    private LineChart chartWeight;

    private TextView tvEcgNoData;
    private GridView gvEcgList;
    /**
     * Holds the ECG records shown in the grid. The item click handler indexes into it by position,
     * so it must hold the same items, in the same order, as ecgAdapter.
     */
    private List<Ecg> ecgItems;
    private EcgAdapter ecgAdapter = null;

    private TextView tvUrineNoData;
    private GridView gvUrineList;
    private List<Urine> urineItems;
    private UrineAdapter urineAdapter = null;

    /**
     * Read from the 'userId' extra in onCreate and passed to every chart, query and child screen.
     * Bundle.getInt yields 0 when the key is absent.
     */
    private int userId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            setContentView(R.layout.activity_record);

            Utils.setTitleBar(this);

            Intent intent = getIntent();
            Bundle bundle = intent.getExtras();
            // Requires the launching intent to carry extras. A null bundle throws here, and the
            // catch below skips the rest of the setup.
            userId = bundle.getInt("userId");

            btnRecordTemp = (Button)findViewById(R.id.btnRecordTemp);
            btnRecordGlu = (Button)findViewById(R.id.btnRecordGlu);
            btnRecordSpo2 = (Button)findViewById(R.id.btnRecordSpo2);
            btnRecordNib = (Button)findViewById(R.id.btnRecordNib);
            btnRecordEcg = (Button)findViewById(R.id.btnRecordEcg);
            btnRecordUrine = (Button)findViewById(R.id.btnRecordUrine);
            btnRecordHr = (Button)findViewById(R.id.btnRecordHr);
            btnRecordSleep = (Button)findViewById(R.id.btnRecordSleep);
            btnRecordWake = (Button)findViewById(R.id.btnRecordWake);
            btnRecordWeight = (Button)findViewById(R.id.btnRecordWeight);

            btnRecordTemp.setOnClickListener(this);
            btnRecordGlu.setOnClickListener(this);
            btnRecordSpo2.setOnClickListener(this);
            btnRecordNib.setOnClickListener(this);
            btnRecordEcg.setOnClickListener(this);
            btnRecordUrine.setOnClickListener(this);
            btnRecordHr.setOnClickListener(this);
            btnRecordSleep.setOnClickListener(this);
            btnRecordWake.setOnClickListener(this);
            btnRecordWeight.setOnClickListener(this);

            chartNib = (LineChart)findViewById(R.id.chartNib);
            chartHr = (LineChart)findViewById(R.id.chartHr);
            chartGlu = (LineChart)findViewById(R.id.chartGlu);
            chartTemp = (LineChart)findViewById(R.id.chartTemp);
            chartSpo2 = (LineChart)findViewById(R.id.chartSpo2);
            chartSleep = (LineChart)findViewById(R.id.chartSleep);
            chartWake = (LineChart)findViewById(R.id.chartWake);
            chartWeight = (LineChart)findViewById(R.id.chartWeight);

            tvEcgNoData = (TextView)findViewById(R.id.tvEcgNoData);

            gvEcgList = (GridView)findViewById(R.id.gvEcgList);
            // The adapter is created empty and attached before showData adds items to it.
            ecgAdapter = new EcgAdapter(this, R.layout.ecg_item);
            gvEcgList.setAdapter(ecgAdapter);

            gvEcgList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    try {
                        // The position matches ecgItems because showData adds exactly this list to
                        // the adapter. The child screen receives only the record id.
                        Ecg ecg = ecgItems.get(position);
                        Intent intent = new Intent(RecordActivity.this, EcgChartActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putInt("ecgId", ecg.getId());
                        intent.putExtras(bundle);
                        startActivity(intent);
                    } catch (Exception ex) {
                        Log.e(RecordActivity.class.getSimpleName(), ex.getMessage(), ex);
                    }
                }
            });

            tvUrineNoData = (TextView)findViewById(R.id.tvUrineNoData);

            gvUrineList = (GridView)findViewById(R.id.gvUrineList);
            urineAdapter = new UrineAdapter(this, R.layout.urine_item);
            gvUrineList.setAdapter(urineAdapter);

            gvUrineList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    try {
                        // Same scheme as the ECG grid: the urine record at this position is opened
                        // by id in UrineActivity.
                        Urine urine = urineItems.get(position);
                        Intent intent = new Intent(RecordActivity.this, UrineActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putInt("urineId", urine.getId());
                        intent.putExtras(bundle);
                        startActivity(intent);
                    } catch (Exception ex) {
                        Log.e(RecordActivity.class.getSimpleName(), ex.getMessage(), ex);
                    }
                }
            });

            // Runs last, after every view and adapter field is set, since showData uses all of
            // them. Empty date bounds and the label '近期' (recent) are passed on to ChartUtils and
            // DbHelper.
            showData("", "", "近期");
        } catch (Exception ex) {
            Log.e(RecordActivity.class.getSimpleName(), ex.getMessage(), ex);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            switch (item.getItemId()) {
                // Only the home (up) item finishes the activity; every other item goes to the base
                // implementation.
                case android.R.id.home:
                    this.finish();
                    return true;
            }
        } catch (Exception ex) {
            Log.e(RecordActivity.class.getSimpleName(), ex.getMessage(), ex);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        try {
            switch (v.getId()) {
                // The eight chart buttons share one branch. The clicked button's view id is passed
                // as 'chartId', the same id showData gives ChartUtils for that chart, so
                // ChartActivity can tell which measurement to draw.
                case R.id.btnRecordNib:
                case R.id.btnRecordHr:
                case R.id.btnRecordGlu:
                case R.id.btnRecordTemp:
                case R.id.btnRecordSpo2:
                case R.id.btnRecordSleep:
                case R.id.btnRecordWake:
                case R.id.btnRecordWeight:
                    Intent intentChart = new Intent(this, ChartActivity.class);
                    Bundle bundleChart = new Bundle();
                    bundleChart.putInt("userId", userId);
                    bundleChart.putInt("chartId", v.getId());
                    intentChart.putExtras(bundleChart);
                    startActivity(intentChart);
                    break;
                // The ECG and urine buttons open full list screens for the same user rather than a
                // chart.
                case R.id.btnRecordEcg:
                    Intent intentRecordEcg = new Intent(this, EcgListActivity.class);
                    Bundle bundleRecordEcg = new Bundle();
                    bundleRecordEcg.putInt("userId", userId);
                    intentRecordEcg.putExtras(bundleRecordEcg);
                    startActivity(intentRecordEcg);
                    break;
                case R.id.btnRecordUrine:
                    Intent intentRecordUrine = new Intent(this, UrineListActivity.class);
                    Bundle bundleRecordUrine = new Bundle();
                    bundleRecordUrine.putInt("userId", userId);
                    intentRecordUrine.putExtras(bundleRecordUrine);
                    startActivity(intentRecordUrine);
                    break;
            }
        } catch (Exception ex) {
            Log.e(RecordActivity.class.getSimpleName(), ex.getMessage(), ex);
        }
    }

    /**
     * Each chart is first configured by initChart and then filled by setData, both keyed by the
     * matching button id. The ECG and urine sections follow, capped at three items each.
     */
    private void showData(String date1, String date2, String desc) {
        ChartUtils.initChart(this, chartNib, R.id.btnRecordNib, -1);
        ChartUtils.setData(this, chartNib, R.id.btnRecordNib, userId, date1, date2, desc);

        ChartUtils.initChart(this, chartHr, R.id.btnRecordHr, -1);
        ChartUtils.setData(this, chartHr, R.id.btnRecordHr, userId, date1, date2, desc);

        ChartUtils.initChart(this, chartGlu, R.id.btnRecordGlu, -1);
        ChartUtils.setData(this, chartGlu, R.id.btnRecordGlu, userId, date1, date2, desc);

        ChartUtils.initChart(this, chartTemp, R.id.btnRecordTemp, -1);
        // The temperature chart is always given empty date bounds, whatever date1 and date2 hold.
        ChartUtils.setData(this, chartTemp, R.id.btnRecordTemp, userId, "", "", desc);

        ChartUtils.initChart(this, chartSpo2, R.id.btnRecordSpo2, -1);
        ChartUtils.setData(this, chartSpo2, R.id.btnRecordSpo2, userId, date1, date2, desc);

        ChartUtils.initChart(this, chartSleep, R.id.btnRecordSleep, -1);
        ChartUtils.setData(this, chartSleep, R.id.btnRecordSleep, userId, date1, date2, desc);

        ChartUtils.initChart(this, chartWake, R.id.btnRecordWake, -1);
        ChartUtils.setData(this, chartWake, R.id.btnRecordWake, userId, date1, date2, desc);

        ChartUtils.initChart(this, chartWeight, R.id.btnRecordWeight, -1);
        ChartUtils.setData(this, chartWeight, R.id.btnRecordWeight, userId, date1, date2, desc);

        ecgItems = DbHelper.findEcgsByUserId(this, userId, date1, date2);
        if (ecgItems != null && ecgItems.size() > 0) {
            // subList keeps the first three records in the order DbHelper returned them. The field
            // is reassigned so the click handler sees the same three that the adapter receives.
            if (ecgItems.size() > 3) {
                ecgItems = ecgItems.subList(0, 3);
            }
            ecgAdapter.addAll(ecgItems);
        } else {
            // With a null or empty result, the grid is hidden and the no-data text is shown in its
            // place.
            gvEcgList.setVisibility(View.GONE);
            tvEcgNoData.setVisibility(View.VISIBLE);
        }

        urineItems = DbHelper.findUrinesByUserId(this, userId, date1, date2);
        // Urine records follow the same rule: at most the first three are shown, and with none the
        // no-data text replaces the grid.
        if (urineItems != null && urineItems.size() > 0) {
            if (urineItems.size() > 3) {
                urineItems = urineItems.subList(0, 3);
            }
            urineAdapter.addAll(urineItems);
        } else {
            gvUrineList.setVisibility(View.GONE);
            tvUrineNoData.setVisibility(View.VISIBLE);
        }
    }

}
