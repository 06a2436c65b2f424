/*
 * Queues string messages on the main looper, each delivered after the delay fixed at construction,
 * and routes them to a MsgListener by code. The two reserved negative codes go to the data and
 * error callbacks, and any other code goes to onHandleMessage. clear drops everything still
 * pending.
 */
package com.jalribex.bxt.util;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * 消息在主线程中按给定延时交给MsgListener处理
 */
public class MsgTool {
	/**
	 * These are reserved codes: a caller passing -1 or -2 to send reaches onHandleData or
	 * onHandleError, not onHandleMessage.
	 */
	private static final int MSG_DATA = -1;
	private static final int MSG_ERROR = -2;
	private final MsgListener listener;
	private final long delay;
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msg) {
			String data = (String) msg.obj;
			switch (msg.what) {
			case MSG_DATA:
				listener.onHandleData(data);
				break;
			case MSG_ERROR:
				listener.onHandleError(data);
				break;
			default:
				listener.onHandleMessage(msg.what, data);
				break;
			}
		}
	};

	public MsgTool(MsgListener listener) {
		this(listener, 0);
	}

	public MsgTool(MsgListener listener, long delay) {
		this.listener = listener;
		this.delay = delay;
	}

	public void send(int what) {
		send(what, "");
	}

	public void send(int what, String data) {
		// Every message gets the same delay, so a tool built with 500 ms delivers each message
		// half a second after it is sent, in sending order.
		handler.sendMessageDelayed(handler.obtainMessage(what, data), delay);
	}

	public void sendData(String data) {
		send(MSG_DATA, data);
	}

	public void sendError(String data) {
		send(MSG_ERROR, data);
	}

	public void clear() {
		// A null token removes every pending message of this handler, so nothing already sent
		// reaches the listener afterwards.
		handler.removeCallbacksAndMessages(null);
	}
}
