/*
 * Runs the login screen: it prefills the last saved login name, lets the user clear either field
 * or toggle password visibility, and on submit checks that both fields are non-empty before
 * posting a login request with device details and MD5.encrypt digests of the name and password. On
 * success, loginComplete stores the returned user through DbHelper and saves its ids to the
 * default preferences, then getFamily sends a second request for family members and doctor info,
 * stores those and finishes with RESULT_OK. The two requests must run in this order, because
 * getFamily reads the user back from DbHelper by id to build its token.
 */
package com.jalribex.bxt;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalribex.bxt.entity.User;
import com.jalribex.bxt.util.Const;
import com.jalribex.bxt.util.DbHelper;
import com.jalribex.bxt.util.HttpResult;
import com.jalribex.bxt.util.HttpUtil;
import com.jalribex.bxt.util.HttpUtilListener;
import com.jalribex.bxt.util.MD5;
import com.jalribex.bxt.util.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Tag used by every log call in this activity.
	 */
	private static String TAG = "LoginActivity";
	private SharedPreferences pref;
	/**
	 * Only assigned in loginComplete, just before the saved login details are written.
	 */
	private SharedPreferences.Editor editor;
	private EditText editUser;
	private EditText editPassword;
	private Button btnLogin;
	private TextView tvGetPass;
	private ImageView ivResetUser;
	private ImageView ivResetPass;
	private ImageView ivIconEye;
	/**
	 * The two eye icons swap: clicking one hides it and shows the other, and switches the password
	 * between plain and masked text.
	 */
	private ImageView ivIconEye0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Any failure while wiring the views is only logged, so the screen can stay open with some
		// fields unset.
		try {
			setContentView(R.layout.activity_login);
			Utils.setTitleBar(this);
			pref = PreferenceManager.getDefaultSharedPreferences(this);
			editUser = (EditText) findViewById(R.id.editUser);
			editPassword = (EditText) findViewById(R.id.editPassword);
			btnLogin = (Button) findViewById(R.id.btnLogin);
			tvGetPass = (TextView) findViewById(R.id.tvGetPass);
			ivResetUser = (ImageView) findViewById(R.id.ivResetUser);
			ivResetPass = (ImageView) findViewById(R.id.ivResetPass);
			ivIconEye = (ImageView) findViewById(R.id.ivIconEye);
			ivIconEye0 = (ImageView) findViewById(R.id.ivIconEye0);
			// The "loginName" key is written by loginComplete after a successful login; its empty
			// default leaves the field blank on first use.
			String user = pref.getString("loginName", "");
			editUser.setText(user);
			btnLogin.setOnClickListener(this);
			tvGetPass.setOnClickListener(this);
			ivResetUser.setOnClickListener(this);
			ivResetPass.setOnClickListener(this);
			ivIconEye.setOnClickListener(this);
			ivIconEye0.setOnClickListener(this);
		} catch (Exception ex) {
			Log.e(TAG, ex.getMessage(), ex);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		try {
			switch (item.getItemId()) {
			case android.R.id.home:
				// RESULT_CANCELED tells the caller that login did not finish; RESULT_OK is set
				// only at the end of getFamily.
				setResult(Activity.RESULT_CANCELED);
				finish();
				return true;
			}
		} catch (Exception ex) {
			Log.e(TAG, ex.getMessage(), ex);
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View v) {
		try {
			switch (v.getId()) {
			case R.id.ivResetUser:
				editUser.setText("");
				break;
			case R.id.ivResetPass:
				editPassword.setText("");
				break;
			case R.id.ivIconEye:
				ivIconEye.setVisibility(View.GONE);
				ivIconEye0.setVisibility(View.VISIBLE);
				editPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
				// Puts the cursor back at the end of the text after the transformation is swapped.
				editPassword.setSelection(editPassword.getText().length());
				break;
			case R.id.ivIconEye0:
				ivIconEye0.setVisibility(View.GONE);
				ivIconEye.setVisibility(View.VISIBLE);
				editPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
				editPassword.setSelection(editPassword.getText().length());
				break;
			case R.id.btnLogin:
				doLogin();
				break;
			case R.id.tvGetPass:
				getPass();
				break;
			}
		} catch (Exception ex) {
			Log.e(TAG, ex.getMessage(), ex);
		}
	}

	private void getPass() {
		Intent intent = new Intent(this, LoginHelpActivity.class);
		startActivity(intent);
	}

	private void doLogin() {
		final String loginName = editUser.getText().toString();
		final String password = editPassword.getText().toString();
		// Checks run in order and the first failure shows an alert and returns, so no request is
		// sent.
		if (Utils.isEmpty(loginName)) {
			Utils.alert(this, "提示", "用户不能为空");
			return;
		}
		if (Utils.isEmpty(password)) {
			Utils.alert(this, "提示", "密码不能为空");
			return;
		}

		// The screen metrics are used only to build the clientdisplay value, for example
		// Build.DISPLAY + " 1080x1920 density=3.0 dpi=480".
		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		int width = metric.widthPixels; // 屏幕宽度（像素）
		int height = metric.heightPixels; // 屏幕高度（像素）
		float density = metric.density; // 屏幕密度（0.75 / 1.0 / 1.5）
		int densityDpi = metric.densityDpi; // 屏幕密度DPI（120 / 160 / 240）

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("apptype", Const.HTTP_APP_TYPE));
		params.add(new BasicNameValuePair("datatype", Const.HTTP_DATA_TYPE));
		params.add(new BasicNameValuePair("clienttype", Const.HTTP_CLIENT_TYPE));
		params.add(new BasicNameValuePair("clientboard", Build.BOARD));
		params.add(new BasicNameValuePair("clientcpu", Build.CPU_ABI));
		params.add(new BasicNameValuePair("clientdisplay", Build.DISPLAY + " " + width + "x" + height + " density=" + density + " dpi=" + densityDpi));
		params.add(new BasicNameValuePair("clientmanufacturer", Build.MANUFACTURER));
		params.add(new BasicNameValuePair("clientmodel", Build.MODEL));
		params.add(new BasicNameValuePair("clientserial", Build.SERIAL));
		params.add(new BasicNameValuePair("clientversion", "Android" + Build.VERSION.RELEASE));

		params.add(new BasicNameValuePair("pwt", "pwt"));
		params.add(new BasicNameValuePair("act", "getdata"));
		params.add(new BasicNameValuePair("code", "login"));
		// The same lowercased digest of the login name is sent as both phone and token.
		String ln = MD5.encrypt(loginName).toLowerCase();
		params.add(new BasicNameValuePair("phone", ln));
		params.add(new BasicNameValuePair("token", ln));
		String pw = MD5.encrypt(password).toLowerCase();
		params.add(new BasicNameValuePair("password", pw));
		// The listener receives the outcome: a response body goes to loginComplete, and an error
		// goes to onError.
		HttpUtil.doPost(this, "登录中", "", params, new HttpUtilListener() {
			@Override
			public void onFinish(String response) {
				loginComplete(response);
			}

			@Override
			public void onError(Exception ex) {
				Log.e(TAG, "服务端错误：" + ex.getMessage(), ex);
				// Connection errors, as judged by Utils.isConnectError, are only logged here and
				// get no alert.
				if (!Utils.isConnectError(ex)) {
					Utils.alert(LoginActivity.this, "错误", "登录失败：用户或密码无效，或当前终端限制登录");
				}

			}
		});
	}

	/**
	 * user stays null unless the response reports success with a non-null obj and Utils.uiToUser
	 * returns a user; every other path ends in a failure alert.
	 */
	private void loginComplete(String response) {
		User user = null;
		try {
			HttpResult ret = Utils.isSuccess(response);
			if (ret.success && ret.obj != null) {
				user = Utils.uiToUser(ret.obj, 0);
				if (user != null) {
					DbHelper.setUser(LoginActivity.this, user);
					// The login name is read again from the text field when the response arrives,
					// not taken from the value captured in doLogin.
					String loginName = editUser.getText().toString();

					editor = pref.edit();
					editor.putString("loginName", loginName);
					editor.putInt("userId", user.getId());
					editor.putInt("doctorId", user.getDoctorId());
					editor.putString("userName", user.getName());
					// commit writes synchronously, so the saved ids are in place before getFamily
					// starts.
					editor.commit();

					// Returning here skips the failure alert below.
					getFamily(user.getId());
					return;
				}
			}
			if (user == null) {
				Utils.alert(LoginActivity.this, "提示", "登录失败，用户或密码不正确");
			}
		} catch (Exception ex) {
			Log.e(TAG, ex.getMessage(), ex);
			Utils.alert(LoginActivity.this, "错误", "登录失败，用户或密码不正确");
		}
	}

	/**
	 * Second login step; it relies on loginComplete having already stored the user for userId
	 * through DbHelper.
	 */
	private void getFamily(final int userId) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("apptype", Const.HTTP_APP_TYPE));
		params.add(new BasicNameValuePair("datatype", Const.HTTP_DATA_TYPE));
		params.add(new BasicNameValuePair("clienttype", Const.HTTP_CLIENT_TYPE));
		params.add(new BasicNameValuePair("act", "getdata"));
		params.add(new BasicNameValuePair("code", "getfamily"));
		// The user record stored by loginComplete supplies the phone from which the token is
		// derived.
		User user = DbHelper.getUserById(this, userId);
		String phone = user.getPhone();
		String token = MD5.encrypt(phone);
		params.add(new BasicNameValuePair("token", token));
		params.add(new BasicNameValuePair("userid", String.valueOf(userId)));
		HttpUtil.doPost(this, "加载家庭成员", "", params, new HttpUtilListener() {
			@Override
			public void onFinish(String response) {
				boolean isSet = false;
				try {
					HttpResult ret = Utils.isSuccess(response);
					if (ret.success && ret.obj != null) {
						JSONArray items = ret.obj.getJSONArray("list");
						// A missing or empty list skips straight to the doctor info, so it does
						// not stop the login.
						if (items != null && items.length() > 0) {
							JSONObject ui;
							User user;
							for (int i = 0; i < items.length(); i++) {
								ui = items.getJSONObject(i);
								user = Utils.uiToUser(ui, userId);
								// Entries whose id equals the logged-in user's are skipped, so the
								// record saved by loginComplete is not overwritten.
								if (user.getId()!=userId) {
									DbHelper.setUser(LoginActivity.this, user);
								}
							}
						}

						// The doctor entry is converted with 0 as the second argument, the same as
						// the logged-in user in loginComplete.
						JSONObject obj = ret.obj.getJSONObject("docinfo");
						if (obj != null) {
							User user = Utils.uiToUser(obj, 0);
							if (user != null) {
								DbHelper.setUser(LoginActivity.this, user);
							}
						}
						// The activity closes with RESULT_OK only after both the login and this
						// request have succeeded.
						setResult(Activity.RESULT_OK);
						finish();
					} else {
						if (!isSet) {
							Utils.alert(LoginActivity.this, "提示", "登录失败，没有获取到医生信息");
						}
					}
				} catch (Exception ex) {
					Log.e(TAG, ex.getMessage(), ex);
					Utils.alert(LoginActivity.this, "错误", "登录失败，获取医生信息出错");
				}
			}

			@Override
			public void onError(Exception ex) {
				Log.e(TAG, "服务端错误：" + ex.getMessage(), ex);
				if (!Utils.isConnectError(ex)) {
					Utils.alert(LoginActivity.this, "错误", "登录失败，获取医生信息服务端出错");
				}
			}
		});
	}
}
