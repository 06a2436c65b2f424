/*
 * Receiver for MsgTool messages: general messages by code, plus tips, progress, data and error
 * text.
 */
package com.jalribex.bxt.util;

public interface MsgListener {
	void onHandleMessage(int what, String data);

	void onHandleTips(String data);

	void onHandleProgress(String data);

	void onHandleData(String data);

	void onHandleError(String data);
}
