/*
 * Binds fetal heart rate measurement records to list rows. The constructor passes no list, so
 * items are added from outside later. Each getView call reuses or inflates a row and caches its
 * child views in a ViewHolder. It then loads the row's icons through one shared ImageLoader and
 * fills in the time, gestational week, duration and upload or reading status. Clicks on four row
 * views go to the hosting Context, which must implement View.OnClickListener and can read the
 * Fetal from the clicked view's tag. clearEx releases the loader and empties the adapter.
 */
package com.jalribex.bxt.chart;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalribex.bxt.R;
import com.jalribex.bxt.entity.Fetal;
import com.jalribex.bxt.util.Const;
import com.jalribex.bxt.util.ImageLoader;
import com.jalribex.bxt.util.Utils;

import java.util.Date;

public class FhrAdapter2 extends ArrayAdapter<Fetal> {

    private int resourceId;

    private ImageLoader imageLoader;

    /**
     * Expected delivery date as a string, parsed by Utils.toDate. When Utils.isEmpty reports it
     * empty, every row shows the gestational week as '未知' (unknown).
     */
    private String expectDateStr;

    public FhrAdapter2(Context context, int textViewResourceId, String expectDateStr) {
        super(context, textViewResourceId);
        try {
            resourceId = textViewResourceId;
            this.expectDateStr = expectDateStr;

            // Assigned last in the try block, so if the ImageLoader constructor throws, the field
            // stays null; clearEx checks for this.
            imageLoader = new ImageLoader(context, 0, 0, false);
        } catch (Exception ex) {
            Log.e("FhrAdapter2", ex.getMessage(), ex);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = null;

        try {
            final Fetal fetal = getItem(position); // 获取当前项的Fetal实例
            ViewHolder viewHolder;

            // Child views are looked up only for a freshly inflated row. A recycled convertView
            // already carries its ViewHolder in its tag, set just below.
            if (convertView == null) {
                view = LayoutInflater.from(getContext()).inflate(resourceId, null);

                viewHolder = new ViewHolder();
                viewHolder.divFhrInfo = (ViewGroup) view.findViewById(R.id.divFhrInfo);
                viewHolder.tvMeasureTime = (TextView) view.findViewById(R.id.tvMeasureTime);
                viewHolder.tvUserPeriod = (TextView) view.findViewById(R.id.tvUserPeriod);
                viewHolder.tvMeasureDuration = (TextView) view.findViewById(R.id.tvMeasureDuration);
                viewHolder.tvDataStatus = (TextView) view.findViewById(R.id.tvDataStatus);
                viewHolder.btnUpload = (Button) view.findViewById(R.id.btnUpload);
                viewHolder.ivDelete = (ImageView) view.findViewById(R.id.ivDelete);
                viewHolder.ivTimelineUp = (ImageView) view.findViewById(R.id.ivTimelineUp);
                viewHolder.ivTimeclock = (ImageView) view.findViewById(R.id.ivTimeclock);
                viewHolder.ivTimelineDown = (ImageView) view.findViewById(R.id.ivTimelineDown);
                viewHolder.ivGraph = (ImageView) view.findViewById(R.id.ivGraph);

                view.setTag(viewHolder); // 将ViewHolder实例存储在View中
            } else {
                view = convertView;
                viewHolder = (ViewHolder) view.getTag(); // 重新获取ViewHolder
            }

            // load imgs
            imageLoader.loadRes(viewHolder.ivTimelineUp, "history_timeline");
            // Icons are loaded by resource name on every bind, for new and recycled rows alike;
            // the up and down timeline views use the same image.
            imageLoader.loadRes(viewHolder.ivTimeclock, "history_clock");
            imageLoader.loadRes(viewHolder.ivTimelineDown, "history_timeline");
            imageLoader.loadRes(viewHolder.ivDelete, "history_delete");
            imageLoader.loadRes(viewHolder.ivGraph, "history_graph");

            // bind data, events
            String time = fetal.getEndTime();
            // Only the first 16 characters of the end time are shown. The full string is parsed
            // again below for the week calculation, and a string shorter than 16 characters throws
            // and is caught at the end.
            viewHolder.tvMeasureTime.setText(time.substring(0, 16));

            String currWeek = "未知";
            // The pregnancy start is the expected date minus Const.PERIOD_OF_PREGNANCY days. The
            // measurement date passes through Utils.toDate0 before Utils.toWeekAndDay measures it
            // from that start.
            if (!Utils.isEmpty(expectDateStr)) {
                Date expectDate = Utils.toDate(expectDateStr);
                Date beginDate = Utils.addDays(expectDate, -Const.PERIOD_OF_PREGNANCY);
                Date tmpDate = Utils.toDateTime(time);
                tmpDate = Utils.toDate0(tmpDate);
                currWeek = Utils.toWeekAndDay(beginDate, tmpDate, true);
            }
            viewHolder.tvUserPeriod.setText("孕周：" + currWeek);

            int duration = fetal.getDuration();
            String durationStr = Utils.toMinuteAndSecond(duration);
            viewHolder.tvMeasureDuration.setText("监测时长：" + durationStr);

            int sync = fetal.getSync();
            String advice = fetal.getAdvice();
            // Both branches set the visibility of all three status views, because a recycled row
            // keeps whatever the previous item left. A sync value below 2 shows upload and delete;
            // 2 or more shows the reading status instead.
            if (sync < 2) {
                // 可删除、显示补传、不显示是否已判读
                viewHolder.tvDataStatus.setVisibility(View.GONE);
                viewHolder.btnUpload.setVisibility(View.VISIBLE);
                viewHolder.ivDelete.setVisibility(View.VISIBLE);
            } else {
                // 不可删除、不显示补传、显示是否已判读
                viewHolder.btnUpload.setVisibility(View.GONE);
                viewHolder.ivDelete.setVisibility(View.GONE);
                viewHolder.tvDataStatus.setVisibility(View.VISIBLE);

                // Non-empty advice marks the record as read ('已判读') on the normal purple
                // background. Advice that Utils.isEmpty reports empty gives the pending label
                // ('待判读') on the disabled background.
                if (!Utils.isEmpty(advice)) {
                    viewHolder.tvDataStatus.setText("已判读");
                    viewHolder.tvDataStatus.setBackgroundResource(R.drawable.btn_purple_normal_corner5);
                } else {
                    viewHolder.tvDataStatus.setText("待判读");
                    viewHolder.tvDataStatus.setBackgroundResource(R.drawable.btn_purple_disable_corner5);
                }
            }

            // Each clickable view is tagged with the current Fetal so the Context's single onClick
            // can tell which record was hit. Tags are reset on every bind because rows are
            // recycled, and the cast fails unless the Context implements View.OnClickListener.
            viewHolder.divFhrInfo.setOnClickListener((View.OnClickListener) getContext());
            viewHolder.divFhrInfo.setTag(fetal);

            viewHolder.btnUpload.setOnClickListener((View.OnClickListener) getContext());
            viewHolder.btnUpload.setTag(fetal);

            viewHolder.ivDelete.setOnClickListener((View.OnClickListener) getContext());
            viewHolder.ivDelete.setTag(fetal);

            viewHolder.tvDataStatus.setOnClickListener((View.OnClickListener) getContext());
            viewHolder.tvDataStatus.setTag(fetal);
        } catch (Exception ex) {
            Log.e("FhrAdapter2", ex.getMessage(), ex);
        }

        return view;
    }

    /**
     * 释放资源
     */
    public void clearEx() {
        try {
            // The null check covers a constructor that failed before the loader was assigned.
            // clear() then drops every item, so the list shows nothing.
            if (imageLoader != null) {
                imageLoader.clearEx();
            }

            clear();
        } catch (Exception ex) {
            Log.e("FhrAdapter2", ex.getMessage(), ex);
        }
    }

    /**
     * Child views are looked up once per inflated row and kept in that row's tag.
     */
    class ViewHolder {
        ViewGroup divFhrInfo;
        TextView tvMeasureTime;
        TextView tvUserPeriod;
        TextView tvMeasureDuration;
        TextView tvDataStatus;
        Button btnUpload;

        ImageView ivDelete;
        ImageView ivTimelineUp;
        ImageView ivTimeclock;
        ImageView ivTimelineDown;
        ImageView ivGraph;
    }

}
