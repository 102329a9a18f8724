/*
 * Handles an alarm that re-arms itself five minutes ahead each time it fires. When there is no
 * network, it marks a reconciliation as pending in the preferences. When the network is up and the
 * pending flag is true, it starts ReconcilWakefulService under a wake lock.
 */
package com.syrilin.mxl.leadpod;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.syrilin.mxl.leadpod.utility.ReconcilWakefulService;
import com.syrilin.mxl.leadpod.utility.UtilityExpo;

public class ReconcilAlarmReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intentAm = new Intent(context, ReconcilAlarmReceiver.class);
        // The same intent and request code 0 give a matching PendingIntent, so each new alarm
        // replaces the previous one instead of adding another.
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, intentAm, 0);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // setExact on KitKat and later, where set may be delayed. 1000 * 60 * 5 = 300000 ms,
            // which is five minutes.
            am.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (1000 * 60 * 5), pi);
        } else {
            am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (1000 * 60 * 5), pi);
        }
        SharedPreferences preferences = context.getSharedPreferences(context.getResources().getString(R.string.pref), Context.MODE_PRIVATE);
        if (!UtilityExpo.isNetworkAvailable(context)) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean(context.getResources().getString(R.string.pref_recon), true);
            editor.commit();
        } else {
            // Defaults to true, so the service also starts when the flag was never written.
            if (preferences.getBoolean(context.getResources().getString(R.string.pref_recon), true)) {
                Intent service = new Intent(context, ReconcilWakefulService.class);
                // startWakefulService holds a wake lock while the service is started.
                startWakefulService(context, service);
            }
        }

    }
}
