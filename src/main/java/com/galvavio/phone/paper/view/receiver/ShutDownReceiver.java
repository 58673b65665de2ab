/*
 * Declares a broadcast receiver for the "SHUT_DOWN" action. It holds a matching filter and intent
 * as shared static fields, so senders and the code that registers it agree on one action string.
 */
package com.galvavio.phone.paper.view.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class ShutDownReceiver extends BroadcastReceiver{

	//Action
	public static String action = "SHUT_DOWN";
	public static IntentFilter filter = new IntentFilter(action);
	public static Intent intent = new Intent(action);
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		ShutDownReceiver.action.equals(action);
	}
}
