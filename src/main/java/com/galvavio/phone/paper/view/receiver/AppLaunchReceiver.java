/*
 * Declares a broadcast receiver for the "APP_LAUNCH" action. It also holds a matching filter and
 * intent as shared static fields, so registering code and sending code use the same action string.
 */
package com.galvavio.phone.paper.view.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class AppLaunchReceiver extends BroadcastReceiver{

	//Action
	public static String action = "APP_LAUNCH";
	public static IntentFilter filter = new IntentFilter(action);
	public static Intent intent = new Intent(action);
	
	@Override
	public void onReceive(Context context, Intent intent) {
		action.equals(action);
	}
}
