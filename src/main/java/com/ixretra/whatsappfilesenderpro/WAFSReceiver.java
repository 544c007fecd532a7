/*
 * Starts WAFSNotifier on any broadcast it receives, but only while polling is not already started
 * and the notification setting is enabled or unset.
 */
package com.ixretra.whatsappfilesenderpro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

public class WAFSReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		if(WAFSNotifier.alreadyStarted == false)
		{
			if(PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(R.string.SET_KEY_NOTIFICATION_ACTIVATION), true))
			{
				Intent i = new Intent(context, WAFSNotifier.class);
				context.startService(i);
			}
		}
	}
}
