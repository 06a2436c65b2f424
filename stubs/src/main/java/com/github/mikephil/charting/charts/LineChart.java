/*
 * Stand-in for the charting library (not served by any registry here): a line chart view with
 * only the members the app calls. It draws each data set as a line over the x labels, scaled to
 * the values, and shows the marker view at the highlighted value (set by a touch or a call).
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;

/**
 * Draws plain lines and dots on a bare View, unlike the library's LineChart, a ViewGroup with
 * renderers, legend, zoom and drag, and a tap here only selects a value of the first data set when
 * the finger lifts.
 */
public class LineChart extends View {
    private static final float PAD = 40f;
    private LineData data;
    private final XAxis xAxis = new XAxis();
    private MarkerView markerView;
    private Highlight highlight;
    private String description = "";
    private String noDataText = "No chart data available.";
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setData(LineData data) {
        this.data = data;
        this.highlight = null;
        xAxis.setValues(data.getXVals());
        invalidate();
    }

    public LineData getData() {
        return data;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public void setMarkerView(MarkerView markerView) {
        this.markerView = markerView;
    }

    public MarkerView getMarkerView() {
        return markerView;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    public void setNoDataText(String noDataText) {
        this.noDataText = noDataText;
    }

    public String getNoDataText() {
        return noDataText;
    }

    public boolean isEmpty() {
        return data == null || data.getXVals().isEmpty();
    }

    /**
     * Selects the value at xIndex of the given data set and lets the marker view show it.
     */
    public void highlightValue(int xIndex, int dataSetIndex) {
        // A negative dataSetIndex reaches getDataSetByIndex and throws in this stub, whereas the
        // library clears the highlight instead.
        highlight = null;
        if (!isEmpty() && dataSetIndex < data.getDataSetCount()) {
            Entry e = data.getDataSetByIndex(dataSetIndex).getEntryForXIndex(xIndex);
            if (e != null) {
                highlight = new Highlight(xIndex, dataSetIndex);
                if (markerView != null) {
                    markerView.refreshContent(e, highlight);
                }
            }
        }
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && !isEmpty()) {
            highlightValue(Math.round((event.getX() - PAD) / stepX()), 0);
        }
        return true;
    }

    private float stepX() {
        int n = data.getXVals().size();
        return n > 1 ? (getWidth() - 2 * PAD) / (n - 1) : 0f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        paint.setTextSize(24f);
        paint.setColor(Color.DKGRAY);
        if (isEmpty()) {
            canvas.drawText(noDataText, PAD, getHeight() / 2f, paint);
            return;
        }
        float min = Float.MAX_VALUE, max = -Float.MAX_VALUE;
        for (int i = 0; i < data.getDataSetCount(); i++) {
            for (Entry e : data.getDataSetByIndex(i).getYVals()) {
                min = Math.min(min, e.getVal());
                max = Math.max(max, e.getVal());
            }
        }
        float range = max > min ? max - min : 1f;
        float bottom = getHeight() - PAD, scaleY = (getHeight() - 2 * PAD) / range, stepX = stepX();
        canvas.drawLine(PAD, PAD, PAD, bottom, paint);
        canvas.drawLine(PAD, bottom, getWidth() - PAD, bottom, paint);
        canvas.drawText(description, PAD, PAD - 10f, paint);
        for (int i = 0; i < data.getDataSetCount(); i++) {
            LineDataSet set = data.getDataSetByIndex(i);
            paint.setColor(set.getColor());
            paint.setStrokeWidth(3f);
            float lastX = 0f, lastY = 0f;
            boolean first = true;
            for (Entry e : set.getYVals()) {
                float x = PAD + e.getXIndex() * stepX, y = bottom - (e.getVal() - min) * scaleY;
                if (!first) {
                    canvas.drawLine(lastX, lastY, x, y, paint);
                }
                canvas.drawCircle(x, y, 5f, paint);
                lastX = x;
                lastY = y;
                first = false;
            }
        }
        if (highlight != null && markerView != null) {
            LineDataSet set = data.getDataSetByIndex(highlight.getDataSetIndex());
            float x = PAD + highlight.getXIndex() * stepX;
            float y = bottom - (set.getYValForXIndex(highlight.getXIndex()) - min) * scaleY;
            markerView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            markerView.layout(0, 0, markerView.getMeasuredWidth(), markerView.getMeasuredHeight());
            canvas.save();
            canvas.translate(x + markerView.getXOffset(x), y + markerView.getYOffset(y));
            markerView.draw(canvas);
            canvas.restore();
        }
    }
}
