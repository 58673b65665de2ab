/*
 * Shows a long toast with the text carried in the "INFO" extra of an "INFORM" broadcast. The
 * filter and intent are static, so senders and the registering code use the same action and extra
 * name.
 */
package com.galvavio.phone.paper.view.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.Toast;

public class InformInfoReceiver extends BroadcastReceiver{

	//Action
	public static String action = "INFORM";
	public static IntentFilter filter = new IntentFilter(action);
	public static Intent intent = new Intent(action);
	
	
	public static String  string_extra_name = "INFO";
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		String info = intent.getStringExtra(string_extra_name);
		// A toast appears only when the action matches and the extra is present and not empty. A
		// broadcast with a missing or empty "INFO" extra shows nothing.
		if(InformInfoReceiver.action.equals(action) && !("".equals(info)) && info != null){
			Toast.makeText(context, info, Toast.LENGTH_LONG).show();
		}
	}
}
