/*
 * Lists the stored user's fetal monitoring records from the last three years, split by sync value
 * into a local list (below 2) and a remote list (2 and above) and switched with two toggle
 * buttons. onCreate sets up FhrAdapter2 with the user's expected date, then downData asks the
 * server for history. On success or failure, loadRecord queries the local database, rebuilds both
 * partitions and refills the adapter through setRecordList. onClick handles taps on views whose
 * tag holds a Fetal: opening details or advice, confirming an upload, or deleting. A successful
 * upload or an OK result from the detail screen sets this activity's result to RESULT_OK and
 * reloads the list.
 */
package com.jalribex.bxt.chart;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.jalribex.bxt.BaseActivity;
import com.jalribex.bxt.R;
import com.jalribex.bxt.entity.Fetal;
import com.jalribex.bxt.entity.User;
import com.jalribex.bxt.util.Const;
import com.jalribex.bxt.util.DbHelper;
import com.jalribex.bxt.util.HttpUtilListener;
import com.jalribex.bxt.util.SqlUtils;
import com.jalribex.bxt.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class RecordList2Activity extends BaseActivity implements
		View.OnClickListener {
	private final static String TAG = "RecordList2Activity";
	/**
	 * Request code for the detail screen; only an OK result with this code reloads the list.
	 */
	private final static int REQ_UPLOAD = 9001;
	private SharedPreferences pref;
	private int userId;
	private ListView lvRecord;
	private FhrAdapter2 fhrAdapter = null;
	private List<Fetal> fhrItems;
	/**
	 * Both partitions start empty, so setRecordList before the first load shows nothing.
	 * loadRecord replaces them with new lists each time.
	 */
	private List<Fetal> fhrItemsLocal = new ArrayList<Fetal>();
	private List<Fetal> fhrItemsRemote = new ArrayList<Fetal>();
	private ToggleButton btnViewLocal;
	private ToggleButton btnViewRemote;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {
			setContentView(R.layout.activity_record_list2);
			Utils.setTitleBar(this);
			// The caller sees CANCELED unless an upload succeeds or the detail screen returns OK.
			setResult(Activity.RESULT_CANCELED);

			btnViewLocal = (ToggleButton) findViewById(R.id.btnViewLocal);
			btnViewRemote = (ToggleButton) findViewById(R.id.btnViewRemote);
			btnViewLocal.setOnClickListener(this);
			btnViewRemote.setOnClickListener(this);

			pref = PreferenceManager.getDefaultSharedPreferences(this);
			userId = pref.getInt("userId", 0);

			lvRecord = (ListView) findViewById(R.id.lvRecord);
			// Stays empty when no user id is stored or the user is missing, and is passed to the
			// adapter as is.
			String expectDateStr = "";
			if (userId > 0) {
				User user = DbHelper.getUserById(this, userId);
				if (user != null) {
					expectDateStr = user.getExpectDate();
				}
			}
			fhrAdapter = new FhrAdapter2(this, R.layout.fhr_item2,
					expectDateStr);
			lvRecord.setAdapter(fhrAdapter);

			// 下载历史数据
			downData();
		} catch (Exception ex) {
			Log.e(TAG, ex.getMessage(), ex);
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
			Log.e(TAG, ex.getMessage(), ex);
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			if (fhrAdapter != null) {
				fhrAdapter.clearEx();
			}
		} catch (Exception ex) {
			Log.e(TAG, ex.getMessage(), ex);
		}
	}

	@Override
	public void onClick(View v) {
		try {
			switch (v.getId()) {
			// Views carry their Fetal in the view tag; a view without one is ignored.
			case R.id.tvDataStatus: { // 显示医生建议
				TextView tv = (TextView) v;
				Fetal fetal = (Fetal) tv.getTag();
				if (fetal != null) {
					showFetalAdvice(fetal);
				}
				break;
			}
			case R.id.btnUpload: { // 上传数据
				Button btn = (Button) v;
				Fetal fetal = (Fetal) btn.getTag();
				if (fetal != null) {
					uploadQuestion(fetal);
				}
				break;
			}
			// A ToggleButton flips its own state before this listener runs, so tapping the already
			// selected button would uncheck it. Re-checking it and unchecking the other keeps
			// exactly one list selected.
			case R.id.btnViewLocal: { // 查看本地
				if (!btnViewLocal.isChecked()) {
					btnViewLocal.setChecked(true);
				}
				if (btnViewRemote.isChecked()) {
					btnViewRemote.setChecked(false);
				}
				setRecordList();
				break;
			}
			case R.id.btnViewRemote: { // 查看远程
				if (btnViewLocal.isChecked()) {
					btnViewLocal.setChecked(false);
				}
				if (!btnViewRemote.isChecked()) {
					btnViewRemote.setChecked(true);
				}
				setRecordList();
				break;
			}
			case R.id.divFhrInfo: { // 显示基本信息
				ViewGroup vg = (ViewGroup) v;
				Fetal fetal = (Fetal) vg.getTag();
				if (fetal != null) {
					showFetalInfo(fetal);
				}
				break;
			}
			case R.id.ivDelete: { // 删除记录
				ImageView iv = (ImageView) v;
				Fetal fetal = (Fetal) iv.getTag();
				if (fetal != null) {
					delRecord(fetal);
				}
				break;
			}
			}
		} catch (Exception ex) {
			Log.e(TAG, ex.getMessage(), ex);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any other request code or result leaves the list and this activity's result as they are.
		if (requestCode == REQ_UPLOAD && resultCode == RESULT_OK) {
			try {
				setResult(Activity.RESULT_OK);
				loadRecord();
			} catch (Exception ex) {
				Log.e(TAG, ex.getMessage(), ex);
			}
		}
	}

	private void downData() {
		// Both outcomes reload from the local database, so records stored on the device are listed
		// even when the download fails.
		DbHelper.downloadData(this, "下载历史数据", "Fetal", userId, "9",
				new HttpUtilListener() {
					@Override
					public void onFinish(String response) {
						loadRecord();
					}

					@Override
					public void onError(Exception ex) {
						Log.e(TAG, ex.getMessage(), ex);
						loadRecord();
					}
				});
	}

	/**
	 * 加载记录
	 */
	private void loadRecord() {
		// The query window runs from three years before d0 to one day after it, both formatted
		// with Utils.formatDateTime before the database query.
		if (userId > 0) {
			Date now = Utils.Now();
			Date d0 = Utils.toDate0(now);
			Date d2 = Utils.addDays(d0, 1);
			Date d1 = Utils.addYears(d0, -3);

			String date1 = Utils.formatDateTime(d1);
			String date2 = Utils.formatDateTime(d2);
			fhrItems = DbHelper.findFetalsByUserId(
					this,
					userId,
					date1,
					date2, true);

			// A null result is treated as no records, so the partitions and the adapter are still
			// reset.
			if (fhrItems == null) {
				fhrItems = new ArrayList<Fetal>();
			}
			
			fhrItemsLocal = new ArrayList<Fetal>();
			fhrItemsRemote= new ArrayList<Fetal>();
			for (Fetal fetal : fhrItems) {
				// Uses the same threshold as delRecord: only records placed in the local list can
				// be deleted.
				if(fetal.getSync() < 2){
					fhrItemsLocal.add(fetal);
				}else{
					fhrItemsRemote.add(fetal);
				}
			}
			
			setRecordList();
		}
	}
	
	private void setRecordList(){
		// Replaces the adapter contents with one partition; the remote list is shown whenever the
		// local toggle is unchecked.
		if(fhrAdapter != null && fhrAdapter.getCount() > 0){
			fhrAdapter.clear();
		}
		if(btnViewLocal.isChecked()){
			fhrAdapter.addAll(fhrItemsLocal);
		}else{
			fhrAdapter.addAll(fhrItemsRemote);
		}
	}

	private void showFetalInfo(Fetal fetal) {
		if (userId > 0 && fetal != null) {
			Intent intent = new Intent(RecordList2Activity.this,
					RecordFhrActivity.class);
			intent.putExtra("fetal", fetal);
			// Started for a result, so an OK return reloads the list and is passed on through
			// setResult.
			startActivityForResult(intent, REQ_UPLOAD);
		}
	}

	/**
	 * 删除记录
	 * @param fetal
	 */
	private void delRecord(final Fetal fetal) {
		// Remote records (sync 2 or more) get no dialog and are not deleted.
		if (fetal != null && fetal.getSync() < 2) {
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			dialog.setIcon(android.R.drawable.ic_dialog_info);
			dialog.setTitle("确认");
			dialog.setMessage("确定删除该监测记录吗？");
			dialog.setCancelable(true);
			dialog.setPositiveButton("是", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					try {
						// The audio file under Const.FILE_DIR is removed before the database row.
						// The result of File.delete is not checked, so the row is deleted even if
						// the file stays.
						String audio = fetal.getAudio();
						if(!Utils.isEmpty(audio)){
							String fileName = Const.FILE_DIR + File.separatorChar + fetal.getAudio();
							File file = new File(fileName);
							if(file.exists()){
								file.delete();
							}
						}
						SqlUtils.set(
								RecordList2Activity.this,
								"delete from Fetal where id=?",
								new String[] { String.valueOf(fetal
										.getId()) });
						// Reloading rebuilds both partitions so the removed record drops out of
						// the list shown.
						loadRecord();
					} catch (Exception ex) {
						Log.e(TAG, ex.getMessage(), ex);
					}
				}
			});
			dialog.setNegativeButton("否", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			dialog.show();
		}
	}
	
	private void uploadQuestion(final Fetal fetal){
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setIcon(android.R.drawable.ic_dialog_info);
		dialog.setTitle("确认");
		dialog.setMessage("是否要上传数据给医生？");
		dialog.setCancelable(true);
		dialog.setPositiveButton("是", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				try {
					uploadData(fetal);
				} catch (Exception ex) {
					Log.e(TAG, ex.getMessage(), ex);
				}
			}
		});
		dialog.setNegativeButton("否", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		dialog.show();
	}

	/**
	 * On success the result is set to OK and the list reloaded; on failure only a toast appears
	 * and the list keeps its contents.
	 */
	private void uploadData(Fetal fetal) {
		if (fetal != null) {
			DbHelper.uploadFetal(this, "上传数据", fetal.getId(),
					new HttpUtilListener() {
						@Override
						public void onFinish(String response) {
							setResult(Activity.RESULT_OK);
							Toast.makeText(RecordList2Activity.this, "上传成功",
									Toast.LENGTH_SHORT).show();
							loadRecord();
						}

						@Override
						public void onError(Exception ex) {
							Log.e(TAG, ex.getMessage(), ex);
							Toast.makeText(RecordList2Activity.this, "上传失败",
									Toast.LENGTH_SHORT).show();
						}
					});
		}
	}

	/**
	 * 显示医生建议
	 * @param fetal
	 */
	private void showFetalAdvice(Fetal fetal) {
		// Records without advice text do not open the advice screen. That screen itself fetches
		// the record from the server when its sync value is 2 and no doctor is set.
		if (fetal != null && !Utils.isEmpty(fetal.getAdvice())) {
			Intent intent = new Intent(RecordList2Activity.this,
					RecordFhrAdviceActivity.class);
			intent.putExtra("fetal", fetal);
			startActivity(intent);
		}
	}

}
