/*
 * Lists the LastData entries of the user whose id arrives in the intent extras. They are read once
 * from the local database in onCreate and bound through LastDataAdapter with the last_data_item
 * row layout, and the home/up item closes the screen.
 */
package com.jalribex.bxt.chart;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.widget.ListView;

import com.jalribex.bxt.BaseActivity;
import com.jalribex.bxt.R;
import com.jalribex.bxt.entity.LastData;
import com.jalribex.bxt.util.DbHelper;
import com.jalribex.bxt.util.Utils;

import java.util.List;

public class RecordLastActivity extends BaseActivity {
	private int userId;
	private ListView lvLastData;

	private LastDataAdapter adapter = null;
	private List<LastData> items;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			setContentView(R.layout.activity_record_last);
			Utils.setTitleBar(this);

			// 获取Intent对象
			Intent intent = getIntent();
			// getExtras returns null when the intent has no extras; the resulting exception is
			// caught below, leaving the list empty. A missing "userId" key reads as 0.
			userId = intent.getExtras().getInt("userId");

			lvLastData = (ListView) findViewById(R.id.lvLastData);
			items = DbHelper.findLastDatasByUserId(this, userId);

			// When the database returns no list, no adapter is set and the list stays empty.
			if (items != null) {
				adapter = new LastDataAdapter(this, R.layout.last_data_item,
						items);
				lvLastData.setAdapter(adapter);
			}
		} catch (Exception ex) {
			Log.e("RecordLastActivity", ex.getMessage(), ex);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		try {
			switch (item.getItemId()) {
			case android.R.id.home: { // 处理关闭按钮事件
				finish();
				return true;
			}
			}
		} catch (Exception ex) {
			Log.e("RecordLastActivity", ex.getMessage(), ex);
		}
		return super.onOptionsItemSelected(item);
	}
}
