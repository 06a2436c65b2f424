/*
 * Computes a date range for a filter choice and passes it, formatted, with a label to the
 * listener, synchronously on the calling thread.
 */
package com.jalribex.bxt.util;

import android.content.Context;

import java.util.Date;

/**
 * 日期筛选范围：从开始日0点到明天0点
 */
public final class FilterUtils {
	public static void selDateRange(Context context, FilterType filterType, FilterListener listener) {
		Date today = Utils.toDate0(Utils.Now());
		Date start;
		String desc;
		switch (filterType) {
		case LastWeek:
			start = Utils.addDays(today, -7);
			desc = "近一周";
			break;
		case LastMonth:
			start = Utils.addMonths(today, -1);
			desc = "近一月";
			break;
		// ThreeMonth lands here, as would any constant not named above.
		default:
			start = Utils.addMonths(today, -3);
			desc = "近三月";
			break;
		}
		// The end is the midnight after today, so today's records fall inside the range. LastWeek
		// therefore covers seven days back plus today, which is eight calendar days.
		listener.onFinish(Utils.formatDateTime(start), Utils.formatDateTime(Utils.addDays(today, 1)), desc);
	}
}
