/*
 * Renders each urine record as a small card showing the date in bold, the time, and a status that
 * is normal or abnormal. Abnormal status is shown in red. Utils.isUrineOk decides the status.
 * getView reuses recycled views through a ViewHolder kept in each view's tag, so findViewById runs
 * only when a view is first inflated.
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
import com.jalribex.bxt.entity.Urine;
import com.jalribex.bxt.util.Utils;

public class UrineAdapter extends ArrayAdapter<Urine> {
    private int resourceId;

    public UrineAdapter(Context context, int resource) {
        super(context, resource);
        try {
            this.resourceId = resource;
        } catch (Exception ex) {
            Log.e("UrineAdapter", ex.getMessage(), ex);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = null;
        try {
            Urine urine = getItem(position);
            if (convertView == null) {
                view = LayoutInflater.from(getContext()).inflate(resourceId, null);
                ViewHolder viewHolder = new ViewHolder();
                viewHolder.tvUrineInfo = (TextView) view.findViewById(R.id.tvUrineInfo);
                view.setTag(viewHolder);
            } else {
                view = convertView;
            }
            // Both the new-view and recycled-view paths reach this point with the holder in the
            // tag.
            ViewHolder viewHolder = (ViewHolder) view.getTag();

            String time = urine.getTime();
            // Expects a time such as yyyy-MM-dd HH:mm:ss: characters 0 to 9 are the date and 11 to
            // 15 are the hours and minutes.
            String date = time.substring(0, 10);
            String ts = time.substring(11, 16);

            String re = "正常";
            boolean isOk = Utils.isUrineOk(urine);
            if (!isOk) {
                re = "有异常";
            }

            // Html.fromHtml turns this markup into styled text, and the br tags put date, time and
            // status on separate lines.
            String info = "<b>" + date + "</b><br>" + ts + "<br>";

            if (!isOk) {
                info += "<font color='#ff0000'>" + re + "</font>";
            } else {
                info += re;
            }

            viewHolder.tvUrineInfo.setText(Html.fromHtml(info));
        } catch (Exception ex) {
            Log.e("UrineAdapter", ex.getMessage(), ex);
        }
        return view;
    }

    class ViewHolder {
        TextView tvUrineInfo;
    }
}
