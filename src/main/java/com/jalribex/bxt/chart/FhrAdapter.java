/*
 * Reuses or inflates the cell and fills three text views from one fetal record. Exceptions are
 * logged, and the cell may keep text from the record it showed before.
 */
package com.jalribex.bxt.chart;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.jalribex.bxt.R;
import com.jalribex.bxt.entity.Fetal;
import com.jalribex.bxt.util.Utils;

/**
 * Grid cell for one fetal record: begin time, duration, average FHR and whether it is uploaded.
 */
public class FhrAdapter extends ArrayAdapter<Fetal> {
    private int resourceId;

    public FhrAdapter(Context context, int resource) {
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
            // Duration is formatted by Utils.toMinuteAndSecond and followed by two spaces and the
            // average, for example 140bpm when fhrAvg is 140. Only sync 2 reads as uploaded, and
            // any other value reads as not uploaded.
            Fetal fetal = getItem(position);
            ((TextView) view.findViewById(R.id.tvMeasureTime)).setText(fetal.getBeginTime());
            ((TextView) view.findViewById(R.id.tvMeasureDuration)).setText(
                    Utils.toMinuteAndSecond(fetal.getDuration()) + "  " + fetal.getFhrAvg() + "bpm");
            ((TextView) view.findViewById(R.id.tvDataStatus)).setText(fetal.getSync() == 2 ? "已上传" : "未上传");
        } catch (Exception ex) {
            Log.e("FhrAdapter", ex.getMessage(), ex);
        }
        return view;
    }
}
