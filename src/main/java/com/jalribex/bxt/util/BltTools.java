/*
 * Binds an activity to BltService and passes the service's binder, cast to BltTool, to a
 * BltBindListener. bind stores the listener and starts the binding; onServiceConnected casts the
 * binder and calls back; unbind releases the connection. If the cast fails, the exception is only
 * logged and no callback fires.
 */
package com.jalribex.bxt.util;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

public class BltTools {
	private static final String TAG = "BltTools";
	private Activity context = null;
	private BltTool bltTool = null;
	private BltBindListener bindListener = null;

	public BltTools(Activity context) {
		this.context = context;
	}

	/**
	 * Null until the service connection has been made.
	 */
	public BltTool getBltTool() {
		return bltTool;
	}

	private ServiceConnection serviceConn = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder service) {
			try {
				bltTool = (BltTool) service;
				if (bindListener != null) {
					bindListener.onBind(bltTool);
				}
			} catch (Exception ex) {
				Log.d(TAG, ex.getMessage(), ex);
			}
		}

		public void onServiceDisconnected(ComponentName name) {

		}
	};

	public void bind(BltBindListener bindListener) {
		this.bindListener = bindListener;
		Intent bindIntent = new Intent(context, BltService.class);
		context.bindService(bindIntent, serviceConn, Context.BIND_AUTO_CREATE);
	}

	public void unbind() {
		context.unbindService(serviceConn);
	}
}
