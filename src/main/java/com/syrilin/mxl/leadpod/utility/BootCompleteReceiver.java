/*
 * On any broadcast it receives, this receiver schedules a one-off wake-up alarm that fires
 * ReconcilAlarmReceiver five minutes later. It does so only when the init-sync flag in the app's
 * preferences is true and no matching alarm is already pending.
 */
package com.syrilin.mxl.leadpod.utility;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import com.syrilin.mxl.leadpod.R;
import com.syrilin.mxl.leadpod.ReconcilAlarmReceiver;

public class BootCompleteReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				context.getResources().getString(R.string.pref), Context.MODE_PRIVATE);
		Intent alarmIntent = new Intent(context, ReconcilAlarmReceiver.class);
		// FLAG_NO_CREATE returns null when no PendingIntent matches this intent and request code
		// 0, so a repeat broadcast does not stack a second alarm.
		if (sharedPreferences.getBoolean(context.getResources().getString(R.string.pref_init_sync), false)
				&& PendingIntent.getBroadcast(context, 0, alarmIntent,
						PendingIntent.FLAG_NO_CREATE) == null) {// schedule only if no alarm is pending
			AlarmManager am = (AlarmManager) context
					.getSystemService(Context.ALARM_SERVICE);
			PendingIntent pi = PendingIntent.getBroadcast(context, 0,
					alarmIntent, 0);
			// From KitKat on, set() may be deferred by the system, so setExact keeps the
			// five-minute delay.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				// 300000 ms is 5 minutes added to wall-clock now.
				am.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()
						+ 300000L, pi);
			} else {
				am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()
						+ 300000L, pi);
			}
		}
	}

}
