/*
 * Reads the saved userId from the default preferences and loads that user through DbHelper. It
 * then shows either the device serial or a no-device message. Errors are logged, and the screen
 * stays as far as it got.
 */
package com.jalribex.bxt;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.TextView;

import com.jalribex.bxt.entity.User;
import com.jalribex.bxt.util.DbHelper;
import com.jalribex.bxt.util.Utils;

/**
 * 租赁的胎心监护仪编号
 */
public class DeviceSnActivity extends BaseActivity {
	private static String TAG = "DeviceSnActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			setContentView(R.layout.activity_device_sn);
			Utils.setTitleBar(this);
			TextView tvDeviceSn = (TextView) findViewById(R.id.tvDeviceSn);
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
			// A missing userId falls back to 0. If no user is found, the text view keeps its
			// layout text.
			User user = DbHelper.getUserById(this, pref.getInt("userId", 0));
			if (user != null) {
				String sn = user.getDeviceSn();
				tvDeviceSn.setText(Utils.isEmpty(sn) ? "暂无租赁的胎心监护仪" : "胎心监护仪编号：" + sn);
			}
		} catch (Exception ex) {
			Log.e(TAG, ex.getMessage(), ex);
		}
	}
}
