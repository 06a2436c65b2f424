/*
 * Shows the about screen under the shared title bar, with the version text built from
 * Const.VERSION_A. Any failure while building the screen is logged and not thrown.
 */
package com.jalribex.bxt;

import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import com.jalribex.bxt.util.Const;
import com.jalribex.bxt.util.Utils;

public class AboutActivity extends BaseActivity {
	private static String TAG = "AboutActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			setContentView(R.layout.activity_about);
			Utils.setTitleBar(this);
			TextView tvVersion = (TextView) findViewById(R.id.tvVersion);
			tvVersion.setText("版本 " + Const.VERSION_A);
		} catch (Exception ex) {
			Log.e(TAG, ex.getMessage(), ex);
		}
	}
}
