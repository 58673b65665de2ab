/*
 * Closes screens with one broadcast: each activity builds a receiver around itself and registers
 * it with filter, and sending intent makes every registered receiver finish its own activity.
 */
package com.galvavio.phone.paper.view.receiver;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class AppExitReceiver extends BroadcastReceiver{

	//Action
	public static String action = "APP_EXIT";
	/**
	 * The filter and the intent share the APP_EXIT action, so sending the intent reaches every
	 * activity that registered a receiver with the filter.
	 */
	public static IntentFilter filter = new IntentFilter(action);
	public static Intent intent = new Intent(action);
	
	/**
	 * Held for as long as the receiver lives and is registered.
	 */
	private Activity activity;
	
	public AppExitReceiver(Activity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// Any other action is ignored, which matters only if the receiver is registered with a
		// wider filter.
		if (AppExitReceiver.action.equals(intent.getAction())) {
			activity.finish();
		}
	}
}
