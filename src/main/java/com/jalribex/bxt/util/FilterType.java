/*
 * Filter choices read by FilterUtils.selDateRange, where ThreeMonth takes the default branch.
 */
package com.jalribex.bxt.util;

/**
 * 日期筛选：近一周、近一月、近三月
 */
public enum FilterType {
	LastWeek, LastMonth, ThreeMonth
}
