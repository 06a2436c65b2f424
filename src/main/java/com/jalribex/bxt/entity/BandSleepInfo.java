/*
 * Summarizes one sleep period from a list of band activity records. The constructor walks the list
 * from its last entry back to its first. It adds sleep durations into shallow and deep totals and
 * counts short awake gaps between sleep stretches as wake time. It stops at the first awake gap
 * longer than four hours, so only the stretch of sleep nearest the end of the list is counted.
 */
package com.jalribex.bxt.entity;

import com.jalribex.bxt.util.Utils;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * 睡眠详细信息
 *
 */
public class BandSleepInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    //开始时间
    private String beginTime = "";
    //结束时间
    private String endTime = "";
    //合计
    private int sleepTotal = 0;
    //浅睡
    private int sleepShallow = 0;
    //深睡
    private int sleepDeep = 0;
    //醒
    private int sleepWake = 0;

    /**
     * The list must be non-null. An empty list leaves both times as empty strings and every count
     * at zero.
     */
    public BandSleepInfo(List<BandActivity> activities) {
        // first stays true until the first sleep entry is met, and middle marks that an awake
        // entry was passed since the last sleep entry.
        boolean first = true;
        boolean middle = false;
        long msPerMinute = 60 * 1000;//1分钟
        long maxAwakeMinutes = 60 * 4L;//4小时的分钟数
        // Going backwards means endTime is taken from the first sleep entry met, and beginTime is
        // pushed earlier by each later sleep entry.
        for (int i = activities.size() - 1; i >= 0; i--) {
            BandActivity activity = activities.get(i);
            int status = activity.getType();
            int duration = activity.getDuration();
            // Types 20 and above count as sleep, and all lower types count as awake.
            if (status >= 20) {//睡眠情况
                if (first) {//首次进入睡眠
                    first = false;
                    endTime = activity.getEndTime();
                } else if (middle) {//中途醒过,需要判断距上次是否超过4小时
                    //获取中间醒的时间
                    Date da = Utils.toDateTime(beginTime);
                    Date db = Utils.toDateTime(activity.getEndTime());
                    // Gap between the current sleep's start and the earlier sleep's end, in whole
                    // minutes. For example, beginTime 02:00 and an end time of 01:00 give 60,
                    // which is within 240 and is added to sleepWake.
                    long l = da.getTime() - db.getTime();
                    l = l / msPerMinute;
                    if (l > maxAwakeMinutes) {
                        break;// 醒着超过4小时
                    }
                    middle = false;
                    sleepWake += l;
                }
                // Runs for every counted sleep entry, so beginTime ends as the start of the
                // earliest entry kept.
                beginTime = activity.getBeginTime();
                sleepTotal += duration;//合计
                if (status == 22) {//深睡
                    sleepDeep += duration;
                } else {//浅睡
                    sleepShallow += duration;
                }
            } else {//醒着的情况
                // Awake entries met before any sleep entry fall after the sleep period and are
                // ignored.
                if (first) {
                    continue;//首次醒着不计算
                }
                if (!middle) {//第一次醒着
                    middle = true;
                    continue;//记录是否醒着4小时
                } else {
                    //获取中间醒的时间
                    Date da = Utils.toDateTime(beginTime);
                    Date db = Utils.toDateTime(activity.getBeginTime());
                    long l = da.getTime() - db.getTime();
                    // A second awake entry in a row is measured from its own begin time, so a long
                    // run of awake entries can also end the scan.
                    if ((l / msPerMinute) > maxAwakeMinutes) {
                        break;// 醒着超过4小时
                    }
                }
            }
        }
        // The total is rebuilt from the three parts, so it includes counted awake gaps as well as
        // sleep.
        sleepTotal = sleepWake + sleepShallow + sleepDeep;//合计
    }

    public String getBeginTime() {
        return beginTime;
    }

    public void setBeginTime(String beginTime) {
        this.beginTime = beginTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public int getSleepTotal() {
        return sleepTotal;
    }

    public void setSleepTotal(int sleepTotal) {
        this.sleepTotal = sleepTotal;
    }

    public int getSleepShallow() {
        return sleepShallow;
    }

    public void setSleepShallow(int sleepShallow) {
        this.sleepShallow = sleepShallow;
    }

    public int getSleepDeep() {
        return sleepDeep;
    }

    public void setSleepDeep(int sleepDeep) {
        this.sleepDeep = sleepDeep;
    }

    public int getSleepWake() {
        return sleepWake;
    }

    public void setSleepWake(int sleepWake) {
        this.sleepWake = sleepWake;
    }
}
