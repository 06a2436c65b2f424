/*
 * Fills list rows with recent readings. Each row shows a text line with type name, value and level
 * name, plus the time, a description and two icons whose drawable names are built from the item's
 * level and type. The item list is passed in at construction. Rows are recycled through a
 * ViewHolder kept in each row's tag, and icons load through one ImageLoader, which clearEx
 * releases together with the items.
 */
package com.jalribex.bxt.chart;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalribex.bxt.R;
import com.jalribex.bxt.entity.LastData;
import com.jalribex.bxt.util.ImageLoader;

import java.util.List;

public class LastDataAdapter extends ArrayAdapter<LastData> {

    private static String TAG = "LastDataAdapter";

    private int resourceId;

    private ImageLoader imageLoader;

    public LastDataAdapter(Context context, int textViewResourceId, List<LastData> objects) {
        super(context, textViewResourceId, objects);
        try {
            resourceId = textViewResourceId;

            imageLoader = new ImageLoader(context, 0, 0, false);
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage(), ex);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = null;

        try {
            final LastData obj = getItem(position); // 获取当前项的实例
            ViewHolder viewHolder;

            // Child views are found only when a row is first inflated; recycled rows reuse the
            // ViewHolder stored in their tag.
            if (convertView == null) {
                view = LayoutInflater.from(getContext()).inflate(resourceId, null);

                viewHolder = new ViewHolder();
                viewHolder.imgLastDataStatus = (ImageView) view.findViewById(R.id.imgLastDataStatus);
                viewHolder.imgLastDataDevice = (ImageView) view.findViewById(R.id.imgLastDataDevice);
                viewHolder.tvLastDataVal = (TextView) view.findViewById(R.id.tvLastDataVal);
                viewHolder.tvLastDataTime = (TextView) view.findViewById(R.id.tvLastDataTime);
                viewHolder.tvLastDataDesc = (TextView) view.findViewById(R.id.tvLastDataDesc);

                view.setTag(viewHolder); // 将ViewHolder实例存储在View中
            } else {
                view = convertView;
                viewHolder = (ViewHolder) view.getTag(); // 重新获取ViewHolder
            }

            String type = obj.getType();
            String name = obj.getTypeName();
            String level = String.valueOf(obj.getLevel());
            String levelName = obj.getLevelName();
            String val = obj.getValue();
            String remark = obj.getDesc();
            String time = obj.getTime();

            // Joins the name, value and level name with a full-width colon and comma. For example,
            // name A, value 5 and level name B give 'A：5，B'.
            viewHolder.tvLastDataVal.setText(name + "：" + val + "，" + levelName);
            viewHolder.tvLastDataTime.setText(time);
            viewHolder.tvLastDataDesc.setText(remark);

            // The level is compared as text after String.valueOf. Level 1 picks
            // 'last_data_status0', and any other level, such as 0 or 3, picks 'last_data_status2'.
            String statusResName = "last_data_status";
            if (level.equals("1")) {
                statusResName += "0";
            } else {
                statusResName += "2";
            }
            imageLoader.loadRes(viewHolder.imgLastDataStatus, statusResName);

            // The type string is used unchanged in the drawable name, so a type of 'abc' loads
            // 'last_data_abc'.
            String deviceResName = "last_data_" + type;
            imageLoader.loadRes(viewHolder.imgLastDataDevice, deviceResName);
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage(), ex);
        }

        return view;
    }

    /**
     * 释放资源
     */
    public void clearEx() {
        try {
            if (imageLoader != null) {
                imageLoader.clearEx();
            }

            clear();
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage(), ex);
        }
    }

    class ViewHolder {
        ImageView imgLastDataStatus;
        ImageView imgLastDataDevice;
        TextView tvLastDataVal;
        TextView tvLastDataTime;
        TextView tvLastDataDesc;
    }

}
