/*
 * Shows one fetal monitoring record, passed in the intent as the serializable extra "fetal", with
 * the stored user's name, birthday, age, expected date and pregnancy week, and the record's
 * hospital, doctor, advice, eight values and five scores. onCreate binds every view and reads
 * userId from the default shared preferences, then downloadData decides whether to fetch the
 * record from the server first. Whether the download succeeds or fails, loadData runs once and
 * fills the views. It does nothing unless userId is positive, the record is present and the user
 * is found in the local database.
 */
package com.jalribex.bxt.chart;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MenuItem;
import android.widget.TextView;

import com.jalribex.bxt.BaseActivity;
import com.jalribex.bxt.R;
import com.jalribex.bxt.entity.Fetal;
import com.jalribex.bxt.entity.User;
import com.jalribex.bxt.util.Const;
import com.jalribex.bxt.util.DbHelper;
import com.jalribex.bxt.util.HttpUtilListener;
import com.jalribex.bxt.util.Utils;

import java.util.Date;

public class RecordFhrAdviceActivity extends BaseActivity {
	private static String TAG = "RecordFhrAdviceActivity";
	private TextView tvUserName;
	private TextView tvUserBirthday;
	private TextView tvUserAge;
	private TextView tvUserPeriod;
	private TextView tvUserExpectDate;
	private TextView tvMeasureTime;
	private TextView tvMeasureDuration;
	private TextView tvHospital;
	private TextView tvDoctor;

	private TextView tvAdvice;
	private TextView tvAdviceTime;

	private TextView tvFhrVal;
	private TextView tvFhrVal1;
	private TextView tvFhrScore;
	private TextView tvTocoVal;
	private TextView tvChangeAmpVal;
	private TextView tvChangeAmpVal1;
	private TextView tvChangeAmpScore;
	private TextView tvChangePeriodVal;
	private TextView tvChangePeriodVal1;
	private TextView tvChangePeriodScore;

	private TextView tvQuickVal;
	private TextView tvQuickVal1;
	private TextView tvQuickScore;
	private TextView tvSlowVal;
	private TextView tvSlowVal1;
	private TextView tvSlowScore;

	private TextView tvFmVal;
	private TextView tvQuickSmallVal;

	private TextView tvResultNst;
	private TextView tvResultFischer;

	private SharedPreferences pref;
	private int userId;
	/**
	 * Starts as the intent's copy. After a successful download it is replaced by the copy read
	 * back from the database, and is then null if no row has that id.
	 */
	private Fetal fetal = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			setContentView(R.layout.activity_record_fhr_advice);
			Utils.setTitleBar(this);

			tvUserName = (TextView) findViewById(R.id.tvUserName);
			tvUserBirthday = (TextView) findViewById(R.id.tvUserBirthday);
			tvUserAge = (TextView) findViewById(R.id.tvUserAge);
			tvUserPeriod = (TextView) findViewById(R.id.tvUserPeriod);
			tvMeasureTime = (TextView) findViewById(R.id.tvMeasureTime);
			tvUserExpectDate = (TextView) findViewById(R.id.tvUserExpectDate);
			tvMeasureDuration = (TextView) findViewById(R.id.tvMeasureDuration);
			tvHospital = (TextView) findViewById(R.id.tvHospital);
			tvDoctor = (TextView) findViewById(R.id.tvDoctor);
			tvAdviceTime = (TextView) findViewById(R.id.tvAdviceTime);
			tvAdvice = (TextView) findViewById(R.id.tvAdvice);
			tvFhrVal = (TextView) findViewById(R.id.tvFhrVal);
			tvFhrVal1 = (TextView) findViewById(R.id.tvFhrVal1);
			tvFhrScore = (TextView) findViewById(R.id.tvFhrScore);
			tvTocoVal = (TextView) findViewById(R.id.tvTocoVal);
			tvChangeAmpVal = (TextView) findViewById(R.id.tvChangeAmpVal);
			tvChangeAmpVal1 = (TextView) findViewById(R.id.tvChangeAmpVal1);
			tvChangeAmpScore = (TextView) findViewById(R.id.tvChangeAmpScore);
			tvChangePeriodVal = (TextView) findViewById(R.id.tvChangePeriodVal);
			tvChangePeriodVal1 = (TextView) findViewById(R.id.tvChangePeriodVal1);
			tvChangePeriodScore = (TextView) findViewById(R.id.tvChangePeriodScore);
			tvQuickVal = (TextView) findViewById(R.id.tvQuickVal);
			tvQuickVal1 = (TextView) findViewById(R.id.tvQuickVal1);
			tvQuickScore = (TextView) findViewById(R.id.tvQuickScore);
			tvQuickSmallVal = (TextView) findViewById(R.id.tvQuickSmallVal);
			tvSlowVal = (TextView) findViewById(R.id.tvSlowVal);
			tvSlowVal1 = (TextView) findViewById(R.id.tvSlowVal1);
			tvSlowScore = (TextView) findViewById(R.id.tvSlowScore);
			tvFmVal = (TextView) findViewById(R.id.tvFmVal);
			tvResultNst = (TextView) findViewById(R.id.tvResultNst);
			tvResultFischer = (TextView) findViewById(R.id.tvResultFischer);
			pref = PreferenceManager.getDefaultSharedPreferences(this);
			// Defaults to 0 when no "userId" is stored, which makes loadData show nothing.
			userId = pref.getInt("userId", 0);

			// getSerializableExtra returns null when the extra is missing, which leaves the screen
			// unfilled.
			fetal = (Fetal) getIntent().getSerializableExtra("fetal");
			// 如果是服务端的数据，并且字段没有数据，那么从服务端下载数据
			downloadData();
		} catch (Exception ex) {
			// Any failure while binding views or loading is only logged, so the activity stays
			// open with whatever was already set.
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

	/**
	 * Fetches the record only when its sync value is 2 and it has no doctor yet; every other
	 * record is shown as passed in.
	 */
	private void downloadData() {
		if (fetal != null && fetal.getSync() == 2
				&& Utils.isEmpty(fetal.getDoctor())) {
			// Copied to a final local so the callback can look the same row up by id.
			final int fetalId = fetal.getId();
			DbHelper.downloadFetal(this, "下载数据", fetal.getUserId(),
					fetal.getRecordId(), new HttpUtilListener() {
						@Override
						public void onFinish(String response) {
							// Reads the row back by id so the view shows the database copy rather
							// than the intent's copy.
							fetal = DbHelper.getFetalById(RecordFhrAdviceActivity.this, fetalId);
							loadData();
						}

						@Override
						public void onError(Exception ex) {
							Log.e(TAG, ex.getMessage(), ex);
							// Falls back to the intent's copy so the screen is still filled when
							// the request fails.
							loadData();
						}
					});
		} else {
			loadData();
		}
	}

	private void loadData() {
		if (userId > 0 && fetal != null) {
			User user = DbHelper.getUserById(this, userId);
			if (user != null) {
				tvUserName.setText(user.getName());
				String birthdayStr = user.getBirthday();
				if (!Utils.isEmpty(birthdayStr)) {
					tvUserBirthday.setText("生日：" + birthdayStr);

					Date birthday = Utils.toDate(birthdayStr);
					Date now = Utils.Now();
					// Age is only the difference of calendar years from the deprecated
					// Date.getYear, not adjusted for whether the birthday has passed this year.
					// For example, a December birthday and a June current date 34 years later give
					// 34.
					int age = now.getYear() - birthday.getYear();
					tvUserAge.setText("年龄：" + age);

				}
				
				String endTimeStr = fetal.getEndTime();
				String expectDateStr = user.getExpectDate();
				// Shown as the week text when the user has no expected date; the expected date
				// field then shows the same placeholder.
				String currWeek = "未知";
				if (!Utils.isEmpty(expectDateStr)) {
					Date expectDate = Utils.toDate(expectDateStr);
					// The pregnancy start is taken as the expected date minus
					// Const.PERIOD_OF_PREGNANCY days. The week and day are counted from there to
					// the day the measurement ended, not to today.
					Date beginDate = Utils.addDays(expectDate,
							-Const.PERIOD_OF_PREGNANCY);
					
					Date endTime = Utils.toDateTime(endTimeStr);
					Date endDate = Utils.toDate0(endTime);

					currWeek = Utils.toWeekAndDay(beginDate, endDate, true);
				} else {
					expectDateStr = "未知";
				}
				tvUserExpectDate.setText("预产期：" + expectDateStr);
				tvUserPeriod.setText("孕周：" + currWeek);
				
				// 只显示到分钟
				tvMeasureTime.setText("监测时间：" + endTimeStr.substring(0, 16));

				int duration = fetal.getDuration();
				String durationStr = Utils.toMinuteAndSecond(duration);
				tvMeasureDuration.setText("监测时长：" + durationStr);

				tvHospital.setText(fetal.getHospital());
				tvDoctor.setText(fetal.getDoctor());

				tvAdvice.setText(fetal.getAdvice());
				// An advice time, once the doctor has given one, has at least 16 characters.
				if (!Utils.isEmpty(fetal.getAdviceTime())) {
					tvAdviceTime.setText(fetal.getAdviceTime().substring(0, 16));
				}
				// 分数描述，数据列表，分数列表
				String desc = fetal.getDesc();
				// The description has the form values@scores, for example
				// "140,15,6,3,0,5,20,1@2,2,2,2,1". Each half is checked separately, so a wrong
				// value count leaves the value views untouched while the scores and totals are
				// still shown.
				if (!Utils.isEmpty(desc)) {
					String[] ss = desc.split("@");
					// String.split drops trailing empty parts, so a description ending in "@"
					// splits into one part and nothing is shown.
					if (ss.length == 2) {
						String[] vals = ss[0].split(",");
						String[] scores = ss[1].split(",");
						if (vals.length == 8) {
							// Positions 0 to 7 map to the fields in the order read here, with
							// fmVal at 5 and tocoVal at 6. Changing the layout must not change
							// these indexes.
							String fhrVal = vals[0];
							String changeAmpVal = vals[1];
							String changePeriodVal = vals[2];
							String quickVal = vals[3];
							String slowVal = vals[4];
							String fmVal = vals[5];
							String tocoVal = vals[6];
							String quickSmallVal = vals[7];

							// Each of the first five values is written to two views, the plain one
							// and the one suffixed 1. Toco, fm and quickSmall have one view each.
							tvFhrVal.setText(fhrVal);
							tvFhrVal1.setText(fhrVal);
							
							tvChangeAmpVal.setText(changeAmpVal);
							tvChangeAmpVal1.setText(changeAmpVal);
							
							tvChangePeriodVal.setText(changePeriodVal);
							tvChangePeriodVal1.setText(changePeriodVal);
							
							tvQuickVal.setText(quickVal);
							tvQuickVal1.setText(quickVal);
							
							tvSlowVal.setText(slowVal);
							tvSlowVal1.setText(slowVal);
							
							tvTocoVal.setText(tocoVal);
							tvFmVal.setText(fmVal);
							tvQuickSmallVal.setText(quickSmallVal);
						}
						
						int scoreTotal = 0;
						if (scores.length == 5) {
							tvFhrScore.setText(scores[0]);
							tvChangeAmpScore.setText(scores[1]);
							tvChangePeriodScore.setText(scores[2]);
							tvQuickScore.setText(scores[3]);
							tvSlowScore.setText(scores[4]);
							
							// Integer.parseInt accepts only an optional sign and digits, not even
							// surrounding spaces. A score like " 2" throws here after the five
							// score views are already set and before the total appears.
							for (int i = 0; i < scores.length; i++) {
								int score = Integer
										.parseInt(scores[i]);
								scoreTotal += score;
							}
							
							// The sum of the five scores is shown as the Fischer result; with the
							// example scores it is 2+2+2+2+1 = 9.
							tvResultFischer.setText(String.valueOf(scoreTotal));
							String resultNst = "阳性";
							// A total of 7 or more shows "阴性" and anything lower shows "阳性": 9
							// gives "阴性" and 6 gives "阳性".
							if (scoreTotal >= 7) {
								resultNst = "阴性";
							}
							tvResultNst.setText(resultNst);
						}
					}
				}
			}
		}
	}
}
