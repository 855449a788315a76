/*
 * Launches SmartActivity in a new task when a broadcast's action is
 * com.prinotra.iot.SmartActivity; the new-task flag lets it start from a receiver's context, and
 * other actions are ignored.
 */
package com.prinotra.iot;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BrReceiver extends BroadcastReceiver{
	@Override
	public void onReceive(Context context, Intent intent) {
		if ("com.prinotra.iot.SmartActivity".equals(intent.getAction())){
			Intent i = new Intent(context, SmartActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
			context.startActivity(i);
		}
	}
}
