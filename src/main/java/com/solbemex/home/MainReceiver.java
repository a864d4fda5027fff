/*
 * Turns each broadcast it receives into a startService call for MainService, copying over any
 * extras the broadcast carried.
 */
package com.solbemex.home;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The sync alarm's receiver: hands the alarm's extras back to MainService.
 */
public class MainReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Intent service = new Intent(context, MainService.class);
		// A broadcast without extras starts the service with none.
		if (intent.getExtras() != null)
			service.putExtras(intent.getExtras());
		context.startService(service);
	}
}
