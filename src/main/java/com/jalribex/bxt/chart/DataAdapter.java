/*
 * Clears the row container on every call and adds one weighted TextView per column, so recycled
 * rows never keep old cells. Only the urine type fills anything, and any other dataType yields an
 * empty row. Any exception is logged and the view is returned as is.
 */
package com.jalribex.bxt.chart;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalribex.bxt.R;
import com.jalribex.bxt.entity.Urine;

/**
 * Table rows for the data of one record type (dataType is the record button's id; urine for
 * R.id.btnRecordUrine). Row 0 is the header, every other row one record, abnormal values in red.
 */
public class DataAdapter<T> extends ArrayAdapter<T> {
    /**
     * Column order must match vals in getView index for index. The leading "时间" column pairs with
     * a 0 placeholder.
     */
    private static final String[] URINE_COLS = { "时间", "LEU", "NIT", "UBG", "PRO", "PH", "BLD", "SG", "KET", "BIL",
            "GLU", "VC" };
    private int resourceId;
    private int dataType;

    public DataAdapter(Context context, int resource, int dataType) {
        super(context, resource);
        this.resourceId = resource;
        this.dataType = dataType;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        try {
            if (view == null) {
                view = LayoutInflater.from(getContext()).inflate(resourceId, null);
            }
            LinearLayout divDataRow = (LinearLayout) view.findViewById(R.id.divDataRow);
            divDataRow.removeAllViews();
            if (dataType == R.id.btnRecordUrine) {
                // vals is built before the header check, so position 0 must also hold a Urine,
                // even though only its column names are shown.
                Urine u = (Urine) getItem(position);
                int[] vals = { 0, u.getLeu(), u.getNit(), u.getUbg(), u.getPro(), u.getPh(), u.getBld(), u.getSg(),
                        u.getKet(), u.getBil(), u.getGlu(), u.getVc() };
                for (int i = 0; i < URINE_COLS.length; i++) {
                    TextView tv = new TextView(getContext());
                    // The time column weighs 3 and each of the 11 value columns weighs 1, so time
                    // gets 3/14 of the row width.
                    tv.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT,
                            i == 0 ? 3 : 1));
                    if (position == 0) {
                        tv.setText(URINE_COLS[i]);
                    } else if (i == 0) {
                        // Takes characters 5 to 15 of the time, so a "yyyy-MM-dd HH:mm:ss" string
                        // gives "MM-dd HH:mm". A shorter string throws, leaving only the cells
                        // added so far.
                        tv.setText(u.getTime().substring(5, 16));
                    } else {
                        tv.setText(String.valueOf(vals[i]));
                        // Any value above 0 is red, and 0 or below is green. For example, PRO 1
                        // shows red and PRO 0 shows green.
                        tv.setTextColor(vals[i] > 0 ? Color.RED : Color.parseColor("#00AF00"));
                    }
                    divDataRow.addView(tv);
                }
            }
        } catch (Exception ex) {
            Log.e("DataAdapter", ex.getMessage(), ex);
        }
        return view;
    }
}
