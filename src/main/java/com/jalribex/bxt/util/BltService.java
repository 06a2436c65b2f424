/*
 * Creates one BltTool per service instance and returns that same object as the binder for every
 * bind, so all clients share it until onDestroy closes it.
 */
package com.jalribex.bxt.util;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * 蓝牙服务：绑定者共用一个BltTool（同一个连接），服务存在期间一直保留
 */
public class BltService extends Service {
	private BltTool bltTool = null;

	@Override
	public void onCreate() {
		super.onCreate();
		bltTool = new BltTool();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return bltTool;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		bltTool.close();
	}
}
