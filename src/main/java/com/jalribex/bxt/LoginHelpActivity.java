/*
 * Shows a static help layout under the shared title bar. Layout or title failures are only logged,
 * so the screen may open blank.
 */
package com.jalribex.bxt;

import android.os.Bundle;
import android.util.Log;

import com.jalribex.bxt.util.Utils;

/**
 * 忘记密码：账号和密码由医院建档时给出
 */
public class LoginHelpActivity extends BaseActivity {
	private static String TAG = "LoginHelpActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			setContentView(R.layout.activity_login_help);
			Utils.setTitleBar(this);
		} catch (Exception ex) {
			Log.e(TAG, ex.getMessage(), ex);
		}
	}
}
