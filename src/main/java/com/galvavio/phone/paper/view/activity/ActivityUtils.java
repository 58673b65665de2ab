/*
 * Static helpers that change an activity's window: one hides the title bar, the other makes the
 * window full screen.
 */
package com.galvavio.phone.paper.view.activity;

import android.app.Activity;
import android.view.Window;
import android.view.WindowManager;

/**
 * Activity工具类
 */
public class ActivityUtils {

	/**
	 * 去除 Activity 的标题
	 * 
	 * @param activity
	 */
	public static void removeTitleBar(Activity activity) {
		// Must run before the activity's content is set; CreadActivity calls it right after
		// super.onCreate and before setContentView.
		activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
		activity.getWindow().setFeatureInt(Window.FEATURE_NO_TITLE, 1);
	}

	/**
	 * 全屏显示 Activity
	 * 
	 * @param activity
	 */
	public static void fullScreen(Activity activity) {
		WindowManager.LayoutParams attrs = activity.getWindow().getAttributes();
		// The OR keeps every flag already set on the window and only adds full screen.
		attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
		activity.getWindow().setAttributes(attrs);
		activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
	}
}
