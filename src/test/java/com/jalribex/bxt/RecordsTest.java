/*
 * Seeds health readings, ECG records and urine records for user 7 straight into the app's database
 * through DbHelper, with no server involved. It then opens the record screens and checks what
 * their charts, grids, tables and markers show. The helper methods use fixed values, so every
 * expected chart point can be worked out by hand. Times come from daysAgo, so they stay relative
 * to the current clock. Screens are built through open() with one int extra; screens reached by a
 * click are rebuilt from the intent the list started.
 */
package com.jalribex.bxt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.jalribex.bxt.ServerTest.text;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.jalribex.bxt.chart.ChartActivity;
import com.jalribex.bxt.chart.EcgChartActivity;
import com.jalribex.bxt.chart.EcgListActivity;
import com.jalribex.bxt.chart.RecordActivity;
import com.jalribex.bxt.chart.RecordLastActivity;
import com.jalribex.bxt.chart.UrineActivity;
import com.jalribex.bxt.chart.UrineListActivity;
import com.jalribex.bxt.entity.BandActivity;
import com.jalribex.bxt.entity.BandHeartRate;
import com.jalribex.bxt.entity.Ecg;
import com.jalribex.bxt.entity.EcgWave;
import com.jalribex.bxt.entity.Glu;
import com.jalribex.bxt.entity.LastData;
import com.jalribex.bxt.entity.Nib;
import com.jalribex.bxt.entity.Scale;
import com.jalribex.bxt.entity.SpO2;
import com.jalribex.bxt.entity.Temp;
import com.jalribex.bxt.entity.Urine;
import com.jalribex.bxt.util.DbHelper;
import com.jalribex.bxt.util.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RecordsTest {
    /**
     * The application context that every DbHelper call and every intent in these tests uses.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Applies Utils.toDate0 to the date the given number of days back, moves it forward by the
     * given hours and formats it. So daysAgo(2, 9) and daysAgo(1, 9) share an hour but lie a day
     * apart, which is how the two blood pressure readings become two chart points.
     */
    private static String daysAgo(int days, int hour) {
        return Utils.formatDateTime(Utils.addHours(Utils.toDate0(Utils.addDays(Utils.Now(), -days)), hour));
    }

    /**
     * Builds the activity with one int extra, takes it through create, start and resume, and
     * returns it.
     */
    private <T extends Activity> T open(Class<T> cls, String key, int value) {
        return Robolectric.buildActivity(cls, new Intent(app, cls).putExtra(key, value)).setup().get();
    }

    /** A week of readings for user 7, as the health sync stores them. */
    private void readings() {
        // Two blood pressure readings: 118/76 two days back and 128/86 one day back, both at hour
        // 9. The second one is read at x index 1 by the chart and marker tests.
        for (int i = 0; i < 2; i++) {
            Nib nib = new Nib();
            nib.setUserId(7);
            nib.setSys(118 + i * 10);
            nib.setDia(76 + i * 10);
            nib.setBeginTime(daysAgo(2 - i, 9));
            nib.setEndTime(daysAgo(2 - i, 9));
            DbHelper.setNib(app, nib);
        }
        BandHeartRate hr = new BandHeartRate();
        hr.setUserId(7);
        hr.setHr(82);
        hr.setTime(daysAgo(1, 9));
        DbHelper.setHeartRate(app, hr);
        Glu glu = new Glu();
        glu.setUserId(7);
        glu.setGlu(56);
        glu.setTime(daysAgo(1, 8));
        DbHelper.setGlu(app, glu);
        Temp temp = new Temp();
        temp.setUserId(7);
        temp.setTemp(366);
        temp.setTime(daysAgo(1, 8));
        DbHelper.setTemp(app, temp);
        SpO2 spo2 = new SpO2();
        spo2.setUserId(7);
        spo2.setSpo2(98);
        spo2.setTime(daysAgo(1, 8));
        DbHelper.setSpO2(app, spo2);
        // Each row is type, duration and steps for one band activity, all in the same window of
        // the day before. Types 22 and 21 add up to 120 + 300 = 420 minutes, the 7 sleep hours;
        // type 22 alone gives 120 minutes, the 2. Types 11 and 12 add up to 3000 + 2500 = 5500
        // steps.
        int[][] acts = { { 22, 120, 0 }, { 21, 300, 0 }, { 11, 40, 3000 }, { 12, 20, 2500 } };
        for (int[] a : acts) {
            BandActivity act = new BandActivity();
            act.setUserId(7);
            act.setType(a[0]);
            act.setDuration(a[1]);
            act.setSteps(a[2]);
            act.setBeginTime(daysAgo(1, 2));
            act.setEndTime(daysAgo(1, 6));
            DbHelper.setBandActivity(app, act);
        }
        Scale scale = new Scale();
        scale.setUserId(7);
        scale.setWeight(565);
        scale.setTime(daysAgo(1, 7));
        DbHelper.setScale(app, scale);
    }

    /**
     * Stores one ECG at heart rate 75, at hour 10 of the given day; result 1 gets the first
     * description and any other value the second. Its five wave frames alternate 100, 300, 100,
     * 300, 100, so its chart has five x values and 300 at index 1.
     */
    private Ecg ecg(int daysAgo, int result) {
        Ecg ecg = new Ecg();
        ecg.setUserId(7);
        ecg.setHr(75);
        ecg.setResult(result);
        ecg.setResultDesc(result == 1 ? "正常" : "心律不齐");
        ecg.setBeginTime(daysAgo(daysAgo, 10));
        ecg.setEndTime(daysAgo(daysAgo, 10));
        List<EcgWave> waves = new ArrayList<EcgWave>();
        for (int i = 0; i < 5; i++) {
            EcgWave w = new EcgWave();
            w.setFrameNum(i);
            w.setData(i % 2 == 0 ? 100 : 300);
            waves.add(w);
        }
        ecg.setWaves(waves);
        DbHelper.setEcg(app, ecg);
        // Returned after saving, so a test can compare its id with the id a list screen passes on.
        return ecg;
    }

    /**
     * Stores one urine record at hour 10 of the given day with only the leu value set.
     */
    private Urine urine(int daysAgo, int leu) {
        Urine urine = new Urine();
        urine.setUserId(7);
        urine.setLeu(leu);
        urine.setTime(daysAgo(daysAgo, 10));
        DbHelper.setUrine(app, urine);
        return urine;
    }

    @Test
    public void overviewFillsTheEightChartsAndAtMostThreeCells() {
        readings();
        // Four ECGs and four urine records on days 1 to 4 back, one more than the three cells each
        // overview grid shows.
        for (int i = 1; i <= 4; i++) {
            ecg(i, 1);
            urine(i, 0);
        }
        RecordActivity a = open(RecordActivity.class, "userId", 7);
        // Each row is chart id, expected x values and expected data sets. Blood pressure has two
        // readings drawn as two lines; sleep has one night drawn as two lines; every other chart
        // has one reading and one line.
        int[][] charts = { { R.id.chartNib, 2, 2 }, { R.id.chartHr, 1, 1 }, { R.id.chartGlu, 1, 1 },
                { R.id.chartTemp, 1, 1 }, { R.id.chartSpo2, 1, 1 }, { R.id.chartSleep, 1, 2 },
                { R.id.chartWake, 1, 1 }, { R.id.chartWeight, 1, 1 } };
        for (int[] c : charts) {
            LineChart chart = (LineChart) a.findViewById(c[0]);
            assertEquals(c[1], chart.getData().getXVals().size());
            assertEquals(c[2], chart.getData().getDataSetCount());
        }
        LineChart nib = (LineChart) a.findViewById(R.id.chartNib);
        // Data set 0 at x index 1 is the later reading's systolic value, 128.
        assertEquals(128f, nib.getData().getDataSetByIndex(0).getYValForXIndex(1), 0f);
        // Glucose is stored as 56 and drawn as 5.6, a tenth of the stored value.
        assertEquals(5.6f, ((LineChart) a.findViewById(R.id.chartGlu)).getData().getDataSetByIndex(0).getYValForXIndex(0), 0.01f);
        // a night of 7 hours, 2 of them deep; a day of 5500 steps
        assertEquals(7f, ((LineChart) a.findViewById(R.id.chartSleep)).getData().getDataSetByIndex(0).getYValForXIndex(0), 0.01f);
        assertEquals(2f, ((LineChart) a.findViewById(R.id.chartSleep)).getData().getDataSetByIndex(1).getYValForXIndex(0), 0.01f);
        assertEquals(5500f, ((LineChart) a.findViewById(R.id.chartWake)).getData().getDataSetByIndex(0).getYValForXIndex(0), 0f);
        // Four records exist, but each overview grid stops at three.
        assertEquals(3, ((GridView) a.findViewById(R.id.gvEcgList)).getAdapter().getCount());
        assertEquals(3, ((GridView) a.findViewById(R.id.gvUrineList)).getAdapter().getCount());

        // User 8 has no seeded readings, so every section shows its empty state.
        RecordActivity empty = open(RecordActivity.class, "userId", 8);
        assertEquals(View.VISIBLE, empty.findViewById(R.id.tvEcgNoData).getVisibility());
        assertEquals(View.VISIBLE, empty.findViewById(R.id.tvUrineNoData).getVisibility());
        LineChart none = (LineChart) empty.findViewById(R.id.chartNib);
        // With no readings the chart keeps null data and shows its no-data text instead of an
        // empty plot.
        assertNull(none.getData());
        assertEquals("暂无血压数据", none.getNoDataText());
    }

    @Test
    public void oneChartMarksTheTouchedValue() {
        readings();
        // chartId picks which record the single-chart screen draws, here the one tied to the blood
        // pressure record button; it also sets the title checked below.
        ChartActivity a = Robolectric.buildActivity(ChartActivity.class, new Intent(app, ChartActivity.class)
                .putExtra("userId", 7).putExtra("chartId", R.id.btnRecordNib)).setup().get();
        assertEquals("血压记录", a.getTitle().toString());
        LineChart chart = (LineChart) a.findViewById(R.id.chart);
        // Highlighting x index 1 of data set 0 fills the marker as a touch would, with the later
        // reading.
        chart.highlightValue(1, 0);
        // The marker text is characters 5 to 15 of the reading's time, then a line break, then
        // systolic/diastolic.
        String label = daysAgo(1, 9).substring(5, 16);
        TextView marker = (TextView) chart.getMarkerView().findViewById(R.id.tvMarkerContent);
        assertEquals(label + "\r\n128/86", marker.getText().toString());
    }

    @Test
    public void ecgListOpensItsChart() {
        // The older record is the normal one; the newer one, with result 2, gets the other
        // description.
        Ecg normal = ecg(2, 1);
        ecg(1, 2);
        EcgListActivity list = open(EcgListActivity.class, "userId", 7);
        GridView grid = (GridView) list.findViewById(R.id.gvEcgList);
        assertEquals(2, grid.getAdapter().getCount());
        View cell = grid.getAdapter().getView(1, null, grid);
        assertTrue(((TextView) cell.findViewById(R.id.tvEcgInfo)).getText().toString().contains("75次/分"));
        // Clicking position 0 must start the chart for the older, normal record, whose id travels
        // as the ecgId extra.
        shadowOf(grid).performItemClick(0);
        Intent chartIntent = shadowOf(list).getNextStartedActivity();
        assertEquals(normal.getId(), chartIntent.getIntExtra("ecgId", 0));
        EcgChartActivity chart = Robolectric.buildActivity(EcgChartActivity.class, chartIntent).setup().get();
        assertEquals(5, ((LineChart) chart.findViewById(R.id.chart)).getData().getXVals().size());
        assertEquals(300f, ((LineChart) chart.findViewById(R.id.chart)).getData().getDataSetByIndex(0).getYValForXIndex(1), 0f);
        assertTrue(text(chart, R.id.tvEcgInfo).endsWith("75次/分  正常"));
    }

    @Test
    public void urineListFiltersByDateShowsGridOrTableAndOpensDetail() {
        // Urine records 2, 20, 60 and 200 days back, and only the 2-day one has leu 3. The week
        // filter therefore keeps 1 record, the month filter 2 and the three-month filter 3; the
        // 200-day record is never listed.
        Urine recent = urine(2, 3);
        urine(20, 0);
        urine(60, 0);
        urine(200, 0);
        UrineListActivity<?> a = open(UrineListActivity.class, "userId", 7);
        GridView grid = (GridView) a.findViewById(R.id.gvList);
        ListView table = (ListView) a.findViewById(R.id.lvData);
        // The screen opens on the one-week filter, and its title follows whichever filter is
        // chosen.
        assertEquals("尿酸数据（近一周）", a.getTitle().toString());
        assertEquals(1, grid.getAdapter().getCount());
        a.findViewById(R.id.btnFilterLastMonth).performClick();
        assertEquals(2, grid.getAdapter().getCount());
        a.findViewById(R.id.btnFilterLastMonth3).performClick();
        assertEquals(3, grid.getAdapter().getCount());
        assertEquals("尿酸数据（近三月）", a.getTitle().toString());

        // After this click the table is visible, with a header row plus the three records of the
        // three-month filter: four rows.
        a.findViewById(R.id.btnViewGrid).performClick();
        assertEquals(View.VISIBLE, table.getVisibility());
        assertEquals(4, table.getAdapter().getCount());
        LinearLayout header = (LinearLayout) table.getAdapter().getView(0, null, table).findViewById(R.id.divDataRow);
        assertEquals("时间", ((TextView) header.getChildAt(0)).getText().toString());
        assertEquals("LEU", ((TextView) header.getChildAt(1)).getText().toString());
        // Row 3, the last one, is the 2-day-old record, so the table lists oldest first; its leu
        // of 3 is the value drawn in red.
        LinearLayout row = (LinearLayout) table.getAdapter().getView(3, null, table).findViewById(R.id.divDataRow);
        assertEquals("3", ((TextView) row.getChildAt(1)).getText().toString());
        assertEquals(Color.RED, ((TextView) row.getChildAt(1)).getCurrentTextColor());

        // Clicking that row opens the detail screen for the same record, passed as urineId.
        shadowOf(table).performItemClick(3);
        Intent detail = shadowOf(a).getNextStartedActivity();
        assertEquals(recent.getId(), detail.getIntExtra("urineId", 0));
        UrineActivity u = Robolectric.buildActivity(UrineActivity.class, detail).setup().get();
        // A leu of 3 is shown as a level label and a number on two lines, in red.
        assertEquals("中量(+2)\r\n125", text(u, R.id.tvEmpLeuVal));
        assertEquals(Color.parseColor("#FF0000"), ((TextView) u.findViewById(R.id.tvEmpLeuVal)).getCurrentTextColor());
        // nit was never set on this record, so it shows the negative label in green.
        assertEquals("阴性(-)", text(u, R.id.tvEmpNitVal));
        assertEquals(Color.parseColor("#00AF00"), ((TextView) u.findViewById(R.id.tvEmpNitVal)).getCurrentTextColor());
    }

    @Test
    public void latestDataListsStatusAndDeviceIcons() {
        // Each row is type, type name, level, level name and value; the second row, at level 2, is
        // the one checked below.
        String[][] rows = { { "bp", "血压", "1", "正常", "118/76" }, { "bg", "血糖", "2", "偏高", "8.2" } };
        for (String[] r : rows) {
            LastData d = new LastData();
            d.setUserId(7);
            d.setType(r[0]);
            d.setTypeName(r[1]);
            d.setLevel(Integer.parseInt(r[2]));
            d.setLevelName(r[3]);
            d.setValue(r[4]);
            d.setDesc("");
            d.setTime(daysAgo(1, 9));
            DbHelper.setLastData(app, d);
        }
        RecordLastActivity a = open(RecordLastActivity.class, "userId", 7);
        ListView lv = (ListView) a.findViewById(R.id.lvLastData);
        assertEquals(2, lv.getAdapter().getCount());
        View bg = lv.getAdapter().getView(1, null, lv);
        // The value line joins the type name, the value and the level name.
        assertEquals("血糖：8.2，偏高", ((TextView) bg.findViewById(R.id.tvLastDataVal)).getText().toString());
        assertNotNull(((ImageView) bg.findViewById(R.id.imgLastDataStatus)).getDrawable());
        assertNotNull(((ImageView) bg.findViewById(R.id.imgLastDataDevice)).getDrawable());
        // Comparing resource ids shows the status icon is chosen by level: level 2 maps to
        // last_data_status2.
        assertEquals(shadowOf(app.getResources().getDrawable(R.drawable.last_data_status2)).getCreatedFromResId(),
                shadowOf(((ImageView) bg.findViewById(R.id.imgLastDataStatus)).getDrawable()).getCreatedFromResId());
    }
}
