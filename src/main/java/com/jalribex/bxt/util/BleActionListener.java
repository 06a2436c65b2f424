/*
 * Completion callback for one BleTool step: onFinish on success, otherwise onError with a message.
 */
package com.jalribex.bxt.util;

public interface BleActionListener {
	void onFinish(Object data);

	void onError(String msg);
}
