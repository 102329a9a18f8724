/*
 * Stand-in for the GCM push-alert client library's broadcast receiver (no registry serves that
 * library). It hands every broadcast it receives to the intent service named by
 * getGCMIntentServiceClassName.
 */
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {

	@Override
	public final void onReceive(Context context, Intent intent) {
		// The copy keeps the broadcast's action, categories and extras.
		Intent service = new Intent(intent);
		service.setClassName(context, getGCMIntentServiceClassName(context));
		context.startService(service);
	}

	/**
	 * The service that handles the broadcasts: by default GCMIntentService in the application's
	 * package.
	 */
	protected String getGCMIntentServiceClassName(Context context) {
		return context.getPackageName() + ".GCMIntentService";
	}
}
