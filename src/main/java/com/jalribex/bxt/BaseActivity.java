/*
 * Subclasses must call super.onCreate and super.onDestroy so that ActivityCollector.finishAll sees
 * exactly the live screens. Menu items other than home are left to the default handling.
 */
package com.jalribex.bxt;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

/**
 * 所有界面的基类：创建时登记到ActivityCollector，销毁时移除；标题栏的返回键关闭界面
 */
public class BaseActivity extends AppCompatActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActivityCollector.addActivity(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ActivityCollector.removeActivity(this);
	}
}
