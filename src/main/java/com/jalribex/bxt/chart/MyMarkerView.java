package com.jalribex.bxt.chart;

import android.content.Context;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.CandleEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.jalribex.bxt.R;

/**
 * Marker that shows the x-axis label for the highlighted index. Below the label it lists the y
 * value of every line data set at that index.
 */
public class MyMarkerView extends MarkerView {

    private TextView tvMarkerContent;
    private LineChart chart;

    public MyMarkerView(Context context, int layoutResource, LineChart chart) {
        super(context, layoutResource);

        tvMarkerContent = (TextView)findViewById(R.id.tvMarkerContent);
        this.chart = chart;
    }

    // callbacks every time the MarkerView is redrawn, can be used to update the
    // content (user-interface)
    @Override
    public void refreshContent(Entry e, Highlight highlight) {
        if (!(e instanceof CandleEntry)) {
            int dsIndex = highlight.getDataSetIndex();
            int xIndex = highlight.getXIndex();

            LineData ld = chart.getData();
            // The label comes from the x-axis values at the same index.
            String lbl = chart.getXAxis().getValues().get(xIndex);
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < ld.getDataSetCount(); i++) {
                LineDataSet lds = ld.getDataSetByIndex(i);

                float val = lds.getYValForXIndex(xIndex);
                String ldsVal = lds.getValueFormatter().getFormattedValue(val, e, dsIndex, null);
                // The separator goes only between values. For example, two data sets with 120 and
                // 80 give "120/80".
                if (sb.length() > 0) {
                    sb.append("/");
                }
                sb.append(ldsVal);
            }

            tvMarkerContent.setText(lbl + "\r\n" + sb);
        } else {
            // Candle entries show only their high value.
            CandleEntry ce = (CandleEntry)e;
            tvMarkerContent.setText("" + ce.getHigh());
        }
    }

    @Override
    public int getXOffset(float xpos) {
        // this will center the marker-view horizontally
        return -(getWidth() / 2);
    }

    @Override
    public int getYOffset(float ypos) {
        // this will cause the marker-view to be above the selected value
        return -getHeight();
    }

}
