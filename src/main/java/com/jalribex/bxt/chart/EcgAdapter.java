/*
 * Reuses or inflates the cell, then builds one HTML string from the record's begin time, heart
 * rate and result description. That string is rendered through Html.fromHtml into a single
 * TextView. Exceptions, such as a begin time shorter than 16 characters, are logged, and the cell
 * keeps its previous text.
 */
package com.jalribex.bxt.chart;

import android.content.Context;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.jalribex.bxt.R;
import com.jalribex.bxt.entity.Ecg;

/**
 * Grid cell for one ECG record: date, time, heart rate and the result text (red unless result 1).
 */
public class EcgAdapter extends ArrayAdapter<Ecg> {
    private int resourceId;

    public EcgAdapter(Context context, int resource) {
        super(context, resource);
        this.resourceId = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        try {
            if (view == null) {
                view = LayoutInflater.from(getContext()).inflate(resourceId, null);
            }
            Ecg ecg = getItem(position);
            String time = ecg.getBeginTime();
            // The date is characters 0 to 9 in bold and the time is characters 11 to 15. A
            // "yyyy-MM-dd HH:mm:ss" time with hr 72 gives a bold yyyy-MM-dd, then HH:mm, then
            // 72次/分.
            String info = "<b>" + time.substring(0, 10) + "</b><br>" + time.substring(11, 16) + "<br>"
                    + ecg.getHr() + "次/分<br>";
            if (ecg.getResult() != 1) {
                info += "<font color='#ff0000'>" + ecg.getResultDesc() + "</font>";
            } else {
                info += ecg.getResultDesc();
            }
            ((TextView) view.findViewById(R.id.tvEcgInfo)).setText(Html.fromHtml(info));
        } catch (Exception ex) {
            Log.e("EcgAdapter", ex.getMessage(), ex);
        }
        return view;
    }
}
