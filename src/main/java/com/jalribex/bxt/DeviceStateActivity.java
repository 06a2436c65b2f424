/*
 * Shows the signed-in user a message about the lease of their fetal heart monitor. onCreate reads
 * the stored "userId" preference and loads that user from the local database through DbHelper. It
 * then picks one of three messages based on the user's device state. The action-bar home item
 * closes the screen.
 */
package com.jalribex.bxt;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MenuItem;
import android.widget.TextView;

import com.jalribex.bxt.entity.User;
import com.jalribex.bxt.util.DbHelper;
import com.jalribex.bxt.util.Utils;

public class DeviceStateActivity extends BaseActivity {

	private static String TAG = "DeviceStateActivity";
	
	private TextView tvDeviceState;
	
	private SharedPreferences pref;
	private int userId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		try {
			
			setContentView(R.layout.activity_device_state);
			
			Utils.setTitleBar(this);
			
			tvDeviceState = (TextView) findViewById(R.id.tvDeviceState);
			
			pref = PreferenceManager.getDefaultSharedPreferences(this);
			// Zero is the default when no id has been stored, and the check below then leaves the
			// text view empty.
			userId = pref.getInt("userId", 0);
			
			if (userId>0) {
				
				User user = DbHelper.getUserById(this,userId);
				
				if(user!=null){
					
					String tips = "";
					
					// Only the two exact state strings get a message naming the expiry date; any
					// other state falls to the unsigned-device message.
					if(user.getDeviceState().equals("租赁中")){
						
						tips = "编号为" + user.getDeviceSn() + "的胎心监护仪，经签约，被约定在" + user.getExpireDate() + "之前给您提供服务，目前该设备正在您的租赁期中。";
						
					}else if(user.getDeviceState().equals("已到期")){
						
						tips = "编号为" + user.getDeviceSn() + "的胎心监护仪，经签约，被约定在" + user.getExpireDate() + "之前给您提供服务，目前该设备已到期，请到医院续签。";
						
					}else{
						
						tips = "编号为" + user.getDeviceSn() + "的胎心监护仪未与您签约，请到医院确认您租赁设备的信息。";
						
					}
					
					tvDeviceState.setText(tips);
					
				}
				
			}
			
			
		} catch (Exception ex) {
			// Any failure is only logged, so the screen stays open with whatever text was already
			// set.
			Log.e(TAG, ex.getMessage(), ex);
		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		try {
			switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;

			default:
				break;
			}
		} catch (Exception ex) {
			Log.e(TAG, ex.getMessage(), ex);
		}
		return super.onOptionsItemSelected(item);
	}

}
