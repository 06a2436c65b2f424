/*
 * Changes the password for the user whose id arrives in the "userId" intent extra. When the id is
 * not positive, the submit button is hidden and no request can be made. On submit, modifyPass
 * checks the three fields in a fixed order, then posts the old and new passwords with a token
 * built from the stored user's phone. It shows the server's outcome as an alert and leaves the
 * screen open.
 */
package com.jalribex.bxt;

import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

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

public class ModifyPassActivity extends BaseActivity implements View.OnClickListener {
	private static String TAG = "ModifyPassActivity";
	private EditText editOldPass;
	private EditText editNewPass1;
	private EditText editNewPass2;
	private Button btnModifyPass;
	private int userId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {
			setContentView(R.layout.activity_modify_pass);
			Utils.setTitleBar(this);
			// The default of 0 is used when the extra is missing, which hides the button below.
			userId = getIntent().getIntExtra("userId", 0);
			editOldPass = (EditText) findViewById(R.id.editOldPass);
			editNewPass1 = (EditText) findViewById(R.id.editNewPass1);
			editNewPass2 = (EditText) findViewById(R.id.editNewPass2);
			btnModifyPass = (Button) findViewById(R.id.btnModifyPass);

			if (userId > 0) {
				btnModifyPass.setOnClickListener(this);
			} else {
				btnModifyPass.setVisibility(View.GONE);
			}
		} catch (Exception ex) {
			Log.e(TAG, ex.getMessage(), ex);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		try {
			switch (item.getItemId()) {
			case android.R.id.home:
				// Finishes without setting a result, unlike LoginActivity.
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
			case R.id.btnModifyPass:
				modifyPass();
				break;
			}
		} catch (Exception ex) {
			Log.e(TAG, ex.getMessage(), ex);
		}
	}

	private void modifyPass() {
		if (userId > 0) {
			String oldPass = editOldPass.getText().toString();
			if (Utils.isEmpty(oldPass)) {
				Utils.alert(this, "提示", "原密码不能为空");
				return;
			}
			String newPass1 = editNewPass1.getText().toString();
			if (Utils.isEmpty(newPass1)) {
				Utils.alert(this, "提示", "新密码不能为空");
				return;
			}
			// The new password is compared with the old one before its length is checked, and it
			// must be exactly six characters, for example "12345" fails here before the
			// confirmation is read.
			if (newPass1.equals(oldPass)) {
				Utils.alert(this, "提示", "原密码和新密码不能相同");
				return;
			}
			if (newPass1.length() != 6) {
				Utils.alert(this, "提示", "密码必须是六位");
				return;
			}
			String newPass2 = editNewPass2.getText().toString();
			if (Utils.isEmpty(newPass2)) {
				Utils.alert(this, "提示", "确认密码不能为空");
				return;
			}
			if (!newPass1.equals(newPass2)) {
				Utils.alert(this, "提示", "新密码和确认密码不一致");
				return;
			}
			
			// The stored user for userId supplies the phone used to derive the token.
			User user = DbHelper.getUserById(this, userId);
			
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("apptype", Const.HTTP_APP_TYPE));
			params.add(new BasicNameValuePair("datatype", Const.HTTP_DATA_TYPE));
			params.add(new BasicNameValuePair("clienttype", Const.HTTP_CLIENT_TYPE));
			params.add(new BasicNameValuePair("act", "getdata"));
			params.add(new BasicNameValuePair("code", "modifypass"));
			String phone = user.getPhone();
			String token = MD5.encrypt(phone);
			params.add(new BasicNameValuePair("token", token));
			params.add(new BasicNameValuePair("userid", String.valueOf(userId)));
			// oldpass and newpass are sent as entered, without the MD5.encrypt step that doLogin
			// applies.
			params.add(new BasicNameValuePair("oldpass", oldPass));
			params.add(new BasicNameValuePair("newpass", newPass1));
			HttpUtil.doPost(this, "修改密码", "", params, new HttpUtilListener() {
				@Override
				public void onFinish(String response) {
					try {
						HttpResult ret = Utils.isSuccess(response);
						// Success requires both the success flag and a non-null obj; on failure,
						// ret.msg is appended to the alert text.
						if (ret.success && ret.obj != null) {
							Utils.alert(ModifyPassActivity.this, "提示", "修改密码成功");
							
						} else {
							Utils.alert(ModifyPassActivity.this, "提示", "修改密码失败"+ret.msg);
						}
					} catch (Exception ex) {
						Log.e(TAG, ex.getMessage(), ex);
						Utils.alert(ModifyPassActivity.this, "错误", "修改密码失败");
					}
				}

				@Override
				public void onError(Exception ex) {
					// Errors are only logged and the user sees no alert.
					Log.e(TAG, "服务端错误：" + ex.getMessage(), ex);
				}
			});
		}
	}

}
