/*
 * Fills MPAndroidChart line charts with one user's vital-sign history. The chart id, which is a
 * record-screen button id, selects the title, the DbHelper query and the value scaling. initChart
 * sets the texts and marker, and setData runs per date range, building x labels and one or two
 * series that share the same x index.
 */
package com.jalribex.bxt.util;

import android.content.Context;
import android.graphics.Color;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.jalribex.bxt.R;
import com.jalribex.bxt.chart.MyMarkerView;
import com.jalribex.bxt.entity.BandActivity;
import com.jalribex.bxt.entity.BandHeartRate;
import com.jalribex.bxt.entity.Glu;
import com.jalribex.bxt.entity.Nib;
import com.jalribex.bxt.entity.Scale;
import com.jalribex.bxt.entity.SpO2;
import com.jalribex.bxt.entity.Temp;

import java.util.ArrayList;
import java.util.List;

/**
 * 体征曲线：图表id为记录页对应按钮的id
 */
public final class ChartUtils {
	/**
	 * markerLayoutId大于0时，点选数值显示MyMarkerView
	 */
	public static void initChart(Context context, LineChart chart, int chartId, int markerLayoutId) {
		// Shown while the chart has no data.
		chart.setNoDataText("暂无" + getTitle(chartId) + "数据");
		chart.setDescription("");
		if (markerLayoutId > 0) {
			chart.setMarkerView(new MyMarkerView(context, markerLayoutId, chart));
		}
	}

	public static String getTitle(int chartId) {
		// Any unknown id falls through to weight, matching the default branch in setData.
		switch (chartId) {
		case R.id.btnRecordNib:
			return "血压";
		case R.id.btnRecordHr:
			return "心率";
		case R.id.btnRecordGlu:
			return "血糖";
		case R.id.btnRecordTemp:
			return "体温";
		case R.id.btnRecordSpo2:
			return "血氧";
		case R.id.btnRecordSleep:
			return "睡眠";
		case R.id.btnRecordWake:
			return "活动";
		default:
			return "体重";
		}
	}

	/**
	 * 时间标签：月-日 时:分，或按天分组时的月-日
	 */
	private static String label(String time) {
		// Gives characters 5 to 15 for strings of 16 or more characters, otherwise everything from
		// character 5, so a 10-character day key yields its last five characters; a string shorter
		// than five characters throws.
		return time.length() >= 16 ? time.substring(5, 16) : time.substring(5);
	}

	public static void setData(Context context, LineChart chart, int chartId, int userId, String date1, String date2,
			String desc) {
		List<String> xVals = new ArrayList<String>();
		List<Entry> vals1 = new ArrayList<Entry>();
		List<Entry> vals2 = new ArrayList<Entry>();
		String name1 = getTitle(chartId);
		// A second series is drawn only when name2 is set, which happens for blood pressure and
		// sleep.
		String name2 = null;
		switch (chartId) {
		case R.id.btnRecordNib:
			name1 = "高压";
			name2 = "低压";
			List<Nib> nibs = DbHelper.findNibsByUserId(context, userId, date1, date2);
			// A null result is treated as empty. The loop index i is the x index, so each entry
			// lines up with its label.
			for (int i = 0; nibs != null && i < nibs.size(); i++) {
				xVals.add(label(nibs.get(i).getEndTime()));
				vals1.add(new Entry(nibs.get(i).getSys(), i));
				vals2.add(new Entry(nibs.get(i).getDia(), i));
			}
			break;
		case R.id.btnRecordHr:
			List<BandHeartRate> hrs = DbHelper.findHeartRatesByUserId(context, userId, date1, date2, false);
			for (int i = 0; hrs != null && i < hrs.size(); i++) {
				xVals.add(label(hrs.get(i).getTime()));
				vals1.add(new Entry(hrs.get(i).getHr(), i));
			}
			break;
		case R.id.btnRecordGlu:
			List<Glu> glus = DbHelper.findGlusByUserId(context, userId, date1, date2);
			for (int i = 0; glus != null && i < glus.size(); i++) {
				xVals.add(label(glus.get(i).getTime()));
				// Glucose, temperature and weight are divided by 10 for display: a stored 368
				// plots as 36.8.
				vals1.add(new Entry(glus.get(i).getGlu() / 10F, i));
			}
			break;
		case R.id.btnRecordTemp:
			List<Temp> temps = DbHelper.findTempsByUserId(context, userId, date1, date2);
			for (int i = 0; temps != null && i < temps.size(); i++) {
				xVals.add(label(temps.get(i).getTime()));
				vals1.add(new Entry(temps.get(i).getTemp() / 10F, i));
			}
			break;
		case R.id.btnRecordSpo2:
			List<SpO2> spo2s = DbHelper.findSpO2sByUserId(context, userId, date1, date2);
			for (int i = 0; spo2s != null && i < spo2s.size(); i++) {
				xVals.add(label(spo2s.get(i).getTime()));
				vals1.add(new Entry(spo2s.get(i).getSpo2(), i));
			}
			break;
		case R.id.btnRecordSleep:
			// 每晚睡眠小时数，steps为深睡分钟数
			name2 = "深睡";
			List<BandActivity> sleeps = DbHelper.groupBandActivitySleepsByUserId(context, userId, date1, date2);
			for (int i = 0; sleeps != null && i < sleeps.size(); i++) {
				xVals.add(label(sleeps.get(i).getEndTime()));
				// Minutes to hours: a duration of 450 plots as 7.5.
				vals1.add(new Entry(sleeps.get(i).getDuration() / 60F, i));
				vals2.add(new Entry(sleeps.get(i).getSteps() / 60F, i));
			}
			break;
		case R.id.btnRecordWake:
			name1 = "步数";
			List<BandActivity> steps = DbHelper.groupBandActivityStepsByUserId(context, userId, date1, date2);
			for (int i = 0; steps != null && i < steps.size(); i++) {
				xVals.add(label(steps.get(i).getEndTime()));
				vals1.add(new Entry(steps.get(i).getSteps(), i));
			}
			break;
		default:
			List<Scale> scales = DbHelper.findScalesByUserId(context, userId, date1, date2, false);
			for (int i = 0; scales != null && i < scales.size(); i++) {
				xVals.add(label(scales.get(i).getTime()));
				vals1.add(new Entry(scales.get(i).getWeight() / 10F, i));
			}
			break;
		}
		// With no points, the chart keeps its previous data and description, and invalidate only
		// redraws it.
		if (xVals.size() > 0) {
			List<LineDataSet> sets = new ArrayList<LineDataSet>();
			LineDataSet set1 = new LineDataSet(vals1, name1);
			set1.setColor(Color.parseColor("#ff71c5"));
			sets.add(set1);
			if (name2 != null) {
				LineDataSet set2 = new LineDataSet(vals2, name2);
				set2.setColor(Color.parseColor("#3f8fd2"));
				sets.add(set2);
			}
			chart.setDescription(getTitle(chartId) + "（" + desc + "）");
			chart.setData(new LineData(xVals, sets));
		}
		chart.invalidate();
	}
}
