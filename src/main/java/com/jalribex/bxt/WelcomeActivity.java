/*
 * Shows the welcome layout for two seconds, then opens MainActivity and closes itself. The Timer
 * runs the TimerTask on its own thread, and the task posts message 1 to the Handler. The Handler
 * clears ActivityCollector.NEED_WELCOME and starts MainActivity. onDestroy cancels the timer, so
 * closing the screen before the task runs stops the jump.
 */
package com.jalribex.bxt;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.jalribex.bxt.util.Utils;

import java.util.Timer;
import java.util.TimerTask;

public class WelcomeActivity extends BaseActivity {

	private Timer timer = null;
	/**
	 * Created without a Looper argument, so it binds to the thread building the activity and
	 * handleMessage runs there, where startActivity and finish are called.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			try {
				switch (msg.what) {
				case 1: // 跳转到主界面
					ActivityCollector.NEED_WELCOME = false;
					Intent intent = new Intent(WelcomeActivity.this, MainActivity.class);
					startActivity(intent);
					finish();
					break;
				}
			} catch (Exception ex) {
				Log.e("WelcomeActivity", ex.getMessage(), ex);
			}
			super.handleMessage(msg);
		}
	};
	private TimerTask task = new TimerTask() {
		public void run() {
			try {
				Message msg = Message.obtain();
				msg.what = 1;
				handler.sendMessage(msg);
			} catch (Exception ex) {
				Log.e("WelcomeActivity", ex.getMessage(), ex);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			setContentView(R.layout.activity_welcome);
			Utils.setTitleBar(this);
			timer = new Timer();
			timer.schedule(task, 2000);
		} catch (Exception ex) {
			Log.e("WelcomeActivity", ex.getMessage(), ex);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			if (timer != null) {
				timer.cancel();
				timer = null;
			}
		} catch (Exception ex) {
			Log.e("WelcomeActivity", ex.getMessage(), ex);
		}
	}
}
