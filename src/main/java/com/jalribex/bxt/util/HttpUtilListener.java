/*
 * Callbacks that HttpUtil runs on the main thread, carrying either the response text or the
 * failure.
 */
package com.jalribex.bxt.util;

public interface HttpUtilListener {
	void onFinish(String response);

	void onError(Exception ex);
}
