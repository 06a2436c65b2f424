/*
 * Lists the family members tied to one user id and lets the user add, edit or delete them.
 * onCreate loads the list from the local database and hands it to FamilyAdapter, whose rows send
 * their clicks back here. currentUser records which row started an edit or delete, and null means
 * a new member. Edits go to FamilyEditActivity through startActivityForResult, and the returned
 * User replaces or extends the list in onActivityResult. Deletes ask for confirmation and post to
 * the server; only after success is the member dropped from the list and from the local User
 * table.
 */
package com.jalribex.bxt;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import com.jalribex.bxt.entity.User;
import com.jalribex.bxt.util.Const;
import com.jalribex.bxt.util.DbHelper;
import com.jalribex.bxt.util.HttpResult;
import com.jalribex.bxt.util.HttpUtil;
import com.jalribex.bxt.util.HttpUtilListener;
import com.jalribex.bxt.util.MD5;
import com.jalribex.bxt.util.SqlUtils;
import com.jalribex.bxt.util.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class FamilyActivity extends BaseActivity implements View.OnClickListener {

	private static String TAG = "FamilyActivity";

	private List<User> items;
	private FamilyAdapter adapter = null;

	private ListView lvFamily;
	
	private final static int EDIT_USER = 1;
	private User currentUser = null;
	private int userId;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		try {

			// 设置成当前资源
			setContentView(R.layout.activity_family);

			Utils.setTitleBar(this);

			Intent intent = this.getIntent();
			// The caller must pass "userId" in the extras; without extras getExtras returns null,
			// and the exception is only logged, leaving the screen with no list.
			userId = intent.getExtras().getInt("userId");

			lvFamily = (ListView) findViewById(R.id.lvFamily);


			// 获取数据
			items = DbHelper.findUsersByUserId(this,userId,false);
			// A null result becomes an empty list, so the adapter and later add calls have a list
			// to work on.
			if(items==null){
				items = new ArrayList<User>();
			}
			
			// The adapter gets this same list object, so changes made here to items show up after
			// notifyDataSetChanged.
			adapter = new FamilyAdapter(this, R.layout.family_item,
					items, userId);
			lvFamily.setAdapter(adapter);



		} catch (Exception ex) {
			Log.e(TAG, ex.getMessage(), ex);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		try {
			// Inflate the menu; this adds items to the action bar if it is present.
			getMenuInflater().inflate(R.menu.family, menu);

		} catch (Exception ex) {
			Log.e(TAG, ex.getMessage(), ex);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		try {
			switch (item.getItemId()) {

			case android.R.id.home:
				finish();
				return true;
			case R.id.action_add_user:
				// Clearing currentUser before doEdit marks the request as a new member, which
				// onActivityResult then appends rather than replaces.
				currentUser = null;
				doEdit();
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
			switch (v.getId()){
			// Both row views carry their User as a tag, set in FamilyAdapter.getView; the same
			// currentUser field serves both edits and deletes.
			case R.id.divUserInfo:
				ViewGroup vg = (ViewGroup) v;
				currentUser = (User) vg.getTag();
				if(currentUser!=null){
					doEdit();
				}
				break;
			case R.id.btnUserDel:
				Button btn = (Button) v;
				currentUser = (User) btn.getTag();
				if(currentUser!=null){
					delUser(currentUser);
				}
				break;
			}
			
		} catch (Exception ex) {
			Log.e(TAG, ex.getMessage(), ex);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		switch (requestCode) {
		case EDIT_USER:
			
			if(resultCode==RESULT_OK){
				try {
					
					Bundle bundle = data.getExtras();
					if(bundle!=null){
						Serializable obj = bundle.getSerializable("user");
						if(obj!=null){
							User ret = (User) obj;
							
							// indexOf finds the edited row through User's equals, and the returned
							// object takes that position, so the list keeps its order.
							if(currentUser!=null){
								int index = items.indexOf(currentUser);
								items.set(index, ret);
							}else{
								items.add(ret);
							}
							
							adapter.notifyDataSetChanged();
							
						}
					}
					
				} catch (Exception ex) {
					Log.e(TAG, ex.getMessage(), ex);
				}
				
			}
		
			break;
		default:
			break;
		}
		
	}
	

	/**
	 * Shows a yes/no dialog; only the positive button starts doDel, and the negative button just
	 * closes it.
	 */
	private void delUser(final User user){
		if(user!=null){
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			dialog.setIcon(android.R.drawable.ic_dialog_info);
			dialog.setTitle("确认");
			dialog.setMessage("确定删除该家庭成员吗？");
			dialog.setCancelable(true);
			dialog.setPositiveButton("是", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					try {
						doDel(user);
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
	
	private void doDel(final User user) {

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("apptype", Const.HTTP_APP_TYPE));
		params.add(new BasicNameValuePair("datatype", Const.HTTP_DATA_TYPE));
		params.add(new BasicNameValuePair("clienttype", Const.HTTP_CLIENT_TYPE));
		params.add(new BasicNameValuePair("act", "getdata"));
		params.add(new BasicNameValuePair("code", "setfamily"));
		params.add(new BasicNameValuePair("option", "2"));
		String phone = user.getPhone();
		// The token is the MD5.encrypt result of the phone of the member being deleted, not of the
		// owning user.
		String token = MD5.encrypt(phone);
		params.add(new BasicNameValuePair("token", token));
		
		params.add(new BasicNameValuePair("userid", String.valueOf(userId)));
		params.add(new BasicNameValuePair("memid", String.valueOf(user.getId())));
		

		HttpUtil.doPost(this, "删除家庭成员", "", params, new HttpUtilListener() {
			@Override
			public void onFinish(String response) {
				try {

					HttpResult ret = Utils.isSuccess(response);
					// Success needs both the success flag and a non-null obj. Only then are the
					// list, the local User row and the adapter updated together, which keeps the
					// screen and the database in step.
					if(ret.success && ret.obj!=null){
						items.remove(user);
						SqlUtils.set(FamilyActivity.this,"delete from User where id=?",new Object[]{user.getId()});
						adapter.notifyDataSetChanged();
					}else{
						Utils.alert(FamilyActivity.this,"提示", "删除失败" + ret.msg);
					}

				} catch (Exception ex) {
					Log.e(TAG, ex.getMessage(), ex);
					Utils.alert(FamilyActivity.this,"错误", "删除失败" );
				}
			}

			@Override
			public void onError(Exception ex) {
				// Network errors are only logged; the user sees no message, and the list is left
				// unchanged.
				Log.e(TAG, ex.getMessage(), ex);
			}

		});

	}
	
	private void doEdit(){
		Intent intent = new Intent(FamilyActivity.this,FamilyEditActivity.class);
		Bundle bundle = new Bundle();
		
		// The owner id and currentUser go to FamilyEditActivity; currentUser may be null for a new
		// member. The reply arrives in onActivityResult under EDIT_USER.
		bundle.putInt("userId", userId);
		bundle.putSerializable("user", currentUser);
		intent.putExtras(bundle);
		this.startActivityForResult(intent, EDIT_USER);
	}
	
}
