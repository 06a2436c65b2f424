/*
 * Receives a chosen date range as start and end strings, plus a text label.
 */
package com.jalribex.bxt.util;

public interface FilterListener {
	void onFinish(String dateStart, String dateEnd, String viewDesc);
}
