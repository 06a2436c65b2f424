/*
 * Shows and edits one member's profile. onCreate reads a userId extra and loads that User from
 * DbHelper when it is positive. It then fills the form through loadData, and fills the account
 * panel and head icon through loadUserInfo, which downloads the icon when no local file exists.
 * The birthday can be changed only through a date picker seeded from its current text. submitData
 * checks the fields, posts them with option 0 when no User was loaded or 1 when one was, then on
 * success writes the User to DbHelper and hands it back as the result extra "user".
 */
package com.jalribex.bxt;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalribex.bxt.entity.User;
import com.jalribex.bxt.util.Const;
import com.jalribex.bxt.util.DbHelper;
import com.jalribex.bxt.util.HttpResult;
import com.jalribex.bxt.util.HttpUtil;
import com.jalribex.bxt.util.HttpUtilListener;
import com.jalribex.bxt.util.ImageLoader;
import com.jalribex.bxt.util.MD5;
import com.jalribex.bxt.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class UserEditActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Read from the launching Intent's extras, and a User is looked up only when it is positive.
	 * submitData also sends it as userid, and for a new record it looks up the User whose area,
	 * doctor and head icon are copied.
	 */
	private int userId;
	private static String TAG = "UserEditActivity";
	private User user = null;
	private ImageLoader imageLoader = null;
	private ImageView imgUserHeadIcon;
	private TextView tvAccountRemainTimes;
	private TextView tvAccountRemainDays;
	private TextView tvAccountExpirationDate;
	private EditText editUserName;
	private TextView tvUserBirthday;
	private EditText editUserPoscode;
	private TextView tvUserPhone;
	private TextView tvHealthLevel;
	private TextView tvHealthPeriod;
	private TextView tvExpectDate;
	private TextView tvDescription;
	private Button btnSubmitUser;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			setContentView(R.layout.activity_user_edit);
			Utils.setTitleBar(this);
			imgUserHeadIcon = (ImageView) findViewById(R.id.imgUserHeadIcon);
			tvAccountRemainTimes = (TextView) findViewById(R.id.tvAccountRemainTimes);
			tvAccountRemainDays = (TextView) findViewById(R.id.tvAccountRemainDays);
			tvAccountExpirationDate = (TextView) findViewById(R.id.tvAccountExpirationDate);
			editUserName = (EditText) findViewById(R.id.editUserName);
			tvUserBirthday = (TextView) findViewById(R.id.tvUserBirthday);
			editUserPoscode = (EditText) findViewById(R.id.editUserPoscode);
			tvUserPhone = (TextView) findViewById(R.id.tvUserPhone);
			tvHealthLevel = (TextView) findViewById(R.id.tvHealthLevel);
			tvHealthPeriod = (TextView) findViewById(R.id.tvHealthPeriod);
			tvExpectDate = (TextView) findViewById(R.id.tvExpectDate);
			tvDescription = (TextView) findViewById(R.id.tvDescription);
			btnSubmitUser = (Button) findViewById(R.id.btnSubmitUser);

			btnSubmitUser.setOnClickListener(this);
			tvUserBirthday.setOnClickListener(this);

			Intent intent = getIntent();
			// This throws when the Intent has no extras; the catch below then logs it, and loading
			// the data and the icon never run.
			this.userId = intent.getExtras().getInt("userId");
			if (userId > 0)
				user = DbHelper.getUserById(this, userId);
			imageLoader = new ImageLoader(this, 0, 0, false);
			// Both loaders do nothing when user is null, so a new record starts with the layout's
			// empty form.
			loadData();
			loadUserInfo();
		} catch (Exception ex) {
			Log.e(TAG, ex.getMessage(), ex);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		try {
			getMenuInflater().inflate(R.menu.user_edit, menu);
		} catch (Exception ex) {
			Log.e(TAG, ex.getMessage(), ex);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Stays true for items not handled here so the base class can process them; the two
		// handled items return true themselves.
		boolean needSuper = true;
		try {
			switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				needSuper = false;
				break;
			case R.id.action_modify_pass:
				modifyPass();
				needSuper = false;
				break;
			}
		} catch (Exception ex) {
			Log.e(TAG, ex.getMessage(), ex);
		}

		if (needSuper)
			return super.onOptionsItemSelected(item);
		else
			return true;
	}

	@Override
	public void onClick(View v) {
		try {
			switch (v.getId()) {
			case R.id.tvUserBirthday:
				selectBirthday();
				break;
			case R.id.btnSubmitUser:
				submitData();
				break;
			}
		} catch (Exception ex) {
			Log.e(TAG, ex.getMessage(), ex);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			// clearEx runs only if onCreate got far enough to create the loader.
			if (imageLoader != null)
				imageLoader.clearEx();
		} catch (Exception ex) {
			Log.e(TAG, ex.getMessage(), ex);
		}
	}

	private void loadMeasureTimes() {
		if (userId > 0 && user != null) {
			int remainTimes = user.getRemainTimes();
			String expireDateStr = user.getExpireDate();
			int remainDays = Utils.calcRemainDays(expireDateStr);

			tvAccountRemainTimes.setText(String.valueOf(remainTimes));
			tvAccountRemainDays.setText(String.valueOf(remainDays));
			tvAccountExpirationDate.setText(expireDateStr);

			String expectDateStr = user.getExpectDate();
			String currWeek = "孕周：未知";
			if (!Utils.isEmpty(expectDateStr)) {
				Date expectDate = Utils.toDate(expectDateStr);
				// Pregnancy start is the expected date moved back Const.PERIOD_OF_PREGNANCY days,
				// and the week-and-day text counts from that start to today.
				Date beginDate = Utils.addDays(expectDate, -Const.PERIOD_OF_PREGNANCY);
				Date today = Utils.toDate0(Utils.Now());
				currWeek = Utils.toWeekAndDay(beginDate, today, true);
			}
			tvHealthLevel.setText(user.getHealthLevel());
			tvExpectDate.setText(expectDateStr);

			tvHealthPeriod.setText(currWeek);
			tvDescription.setText("");
		}
	}

	private void loadUserInfo() {
		if (this.userId > 0 && user != null) {
			loadMeasureTimes();
			String headIcon = user.getHeadIcon();
			if (!Utils.isEmpty(headIcon)) {
				// Stripping Const.SERVER_HOST leaves a path relative to the server;
				// Utils.toFileName maps that same path to the local file checked next.
				String url = headIcon.replace(Const.SERVER_HOST, "");
				// Final so the download callback below can read it.
				final String fileName = Utils.toFileName(url);
				File file = new File(fileName);
				// A file already on disk is shown directly; otherwise it is downloaded to fileName
				// and shown once onFinish runs, while a failed download only logs and leaves the
				// view unchanged.
				if (file.exists()) {
					imageLoader.loadFile(this.imgUserHeadIcon, fileName);
				} else {
					HttpUtil.doDownload(this, "加载头像", url, fileName, new HttpUtilListener() {
						@Override
						public void onFinish(String response) {
							imageLoader.loadFile(imgUserHeadIcon, fileName);
						}

						@Override
						public void onError(Exception ex) {
							Log.e(TAG, ex.getMessage(), ex);
						}
					});
				}
			}
		}
	}

	/**
	 * Seed date for the picker, set again each time selectBirthday opens it; the chosen date goes
	 * to the text view, not back into these fields. The month is Calendar's zero-based value, so
	 * June is 5.
	 */
	private int year;
	private int month;
	private int day;

	private void selectBirthday() {
		Date now = null;
		try {
			String s = tvUserBirthday.getText().toString();
			// The picker starts at the shown birthday, or at the current time when the text is
			// empty or Utils.toDate yields null.
			if (!Utils.isEmpty(s))
				now = Utils.toDate(s);
			if (now == null)
				now = new Date(System.currentTimeMillis());
			final Calendar c = Calendar.getInstance();
			c.setTime(now);
			year = c.get(Calendar.YEAR);
			month = c.get(Calendar.MONTH);
			day = c.get(Calendar.DAY_OF_MONTH);
			new DatePickerDialog(UserEditActivity.this, DatePickerDialog.THEME_DEVICE_DEFAULT_DARK, new DatePickerDialog.OnDateSetListener() {
				public void onDateSet(DatePicker picDatePicker, int myYear, int myMonth, int myDay) {
					try {
						// Reuses the Calendar captured from the enclosing call (hence final), and
						// the picker's zero-based month passes straight into set.
						c.set(myYear, myMonth, myDay);
						String s = Utils.formatDate(c.getTime());
						tvUserBirthday.setText(s);
					} catch (Exception ex) {
						Log.e(TAG, ex.getMessage(), ex);
					}
				}
			}, year, month, day).show();
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}
	}

	private void loadData() {
		if (user != null) {
			editUserName.setText(user.getName());
			String birthday = user.getBirthday();
			// The view's text is replaced only when a birthday is stored, so an empty value leaves
			// whatever the view already shows.
			if (!Utils.isEmpty(birthday))
				tvUserBirthday.setText(birthday);
			editUserPoscode.setText(user.getCardNo());
			tvUserPhone.setText(user.getPhone());
		}
	}

	/**
	 * Checked form values saved by submitData so the asynchronous onFinish callback can copy them
	 * into the saved User.
	 */
	private String name;
	private String birthday;
	private String phone;
	private String poscode;

	private void submitData() {
		name = editUserName.getText().toString();

		// Each required field stops the submit with an alert; poscode is not checked and may be
		// sent empty.
		if (Utils.isEmpty(name)) {
			Utils.alert(this, "提示", "姓名不能为空");
			return;
		}
		birthday = tvUserBirthday.getText().toString();
		if (Utils.isEmpty(birthday)) {
			Utils.alert(this, "提示", "出生日期不能为空");
			return;
		}
		phone = tvUserPhone.getText().toString();
		if (Utils.isEmpty(phone)) {
			Utils.alert(this, "提示", "手机号码不能为空");
			return;
		}
		poscode = editUserPoscode.getText().toString();
		String memId = "";
		String option = "0"; // 0新建，1保存
		// A loaded User switches the request to save mode and supplies its id as memid; a new
		// record sends an empty memid.
		if (user != null) {
			memId = String.valueOf(user.getId());
			option = "1";
		}
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("apptype", Const.HTTP_APP_TYPE));
		params.add(new BasicNameValuePair("datatype", Const.HTTP_DATA_TYPE));
		params.add(new BasicNameValuePair("clienttype", Const.HTTP_CLIENT_TYPE));
		params.add(new BasicNameValuePair("act", "getdata"));
		params.add(new BasicNameValuePair("code", "setfamily"));
		params.add(new BasicNameValuePair("option", option));
		// The token is MD5.encrypt of the phone number being submitted.
		String token = MD5.encrypt(phone);
		params.add(new BasicNameValuePair("token", token));
		params.add(new BasicNameValuePair("userid", String.valueOf(userId)));
		params.add(new BasicNameValuePair("memid", memId));
		params.add(new BasicNameValuePair("phone", phone));
		params.add(new BasicNameValuePair("truename", name));
		params.add(new BasicNameValuePair("sex", "1")); // 女
		params.add(new BasicNameValuePair("poscode", poscode));
		params.add(new BasicNameValuePair("birthday", birthday));

		HttpUtil.doPost(this, "修改个人信息", "", params, new HttpUtilListener() {
			@Override
			public void onFinish(String response) {
				try {
					HttpResult ret = Utils.isSuccess(response);
					int recordId = 0;
					// Success needs both the success flag and a result object, and memid from that
					// object becomes the new record's id.
					if (ret.success && ret.obj != null) {
						recordId = ret.obj.getInt("memid");

						User usr;
						// A new record takes area, doctor and head icon from the User found by
						// userId, and it is put in group 2 with member count and sync set to 0.
						if (user == null) {
							usr = new User();
							usr.setId(recordId);
							usr.setUserId(userId);
							User master = DbHelper.getUserById(UserEditActivity.this, userId);
							usr.setAreaId(master.getAreaId());
							usr.setDoctorId(master.getDoctorId());
							usr.setHeadIcon(master.getHeadIcon());
							usr.setGroupId(2); // 家庭成员
							usr.setGroupName("家庭成员");
							usr.setMemNum(0);
							usr.setSync(0);
						} else
							usr = user;
						usr.setName(name);
						usr.setPhone(phone);
						usr.setBirthday(birthday);
						usr.setCardNo(poscode);
						// Matches the sex value "1" sent in the request.
						usr.setSex("女");

						// The local copy is written only after the server confirms; the caller
						// then receives it as a Serializable extra with RESULT_OK.
						DbHelper.setUser(UserEditActivity.this, usr);

						// 跳转回去
						Intent intent = new Intent();
						Bundle bundle = new Bundle();
						bundle.putSerializable("user", usr);
						intent.putExtras(bundle);
						setResult(RESULT_OK, intent);
						finish();
					} else {
						if (recordId <= 0)
							Utils.alert(UserEditActivity.this, "提示", "保存失败" + ret.msg);
					}
				} catch (Exception ex) {
					Log.e(TAG, ex.getMessage(), ex);
					// Any exception while parsing the response or saving shows a generic failure
					// alert.
					Utils.alert(UserEditActivity.this, "错误", "保存失败");
				}
			}

			@Override
			public void onError(Exception ex) {
				Log.e(TAG, "服务端错误：" + ex.getMessage(), ex);
			}
		});
	}

	private void modifyPass() {
		Intent intent = new Intent(this, ModifyPassActivity.class);
		// Passes the same userId on; no result is awaited from that screen.
		intent.putExtra("userId", this.userId);
		startActivity(intent);
	}
}
