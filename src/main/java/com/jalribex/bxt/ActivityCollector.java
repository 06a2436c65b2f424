/*
 * Keeps a process-wide list of live screens and two startup flags. BaseActivity adds each screen
 * on create and removes it on destroy, and finishAll closes every screen that is not already
 * finishing.
 */
package com.jalribex.bxt;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * 打开的界面，及进程内的全局标志
 */
public class ActivityCollector {
	// 启动时显示闪屏页
	public static boolean NEED_WELCOME = true;
	// 消息页显示首次使用提示
	public static boolean NEED_MSG_MASK = true;
	private static List<Activity> activities = new ArrayList<Activity>();

	public static void addActivity(Activity activity) {
		activities.add(activity);
	}

	public static void removeActivity(Activity activity) {
		activities.remove(activity);
	}

	public static void finishAll() {
		for (Activity activity : new ArrayList<Activity>(activities)) {
			if (!activity.isFinishing()) {
				activity.finish();
			}
		}
		activities.clear();
	}
}
