package com.mp.helpers;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Receives the push messages and hands each one to MPIntentService, holding a wake lock until
 * the service calls completeWakefulIntent.
 */
public class MPBroadcastReceiver extends WakefulBroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		ComponentName comp = new ComponentName(context.getPackageName(), MPIntentService.class.getName());
		startWakefulService(context, intent.setComponent(comp));
	}

}
