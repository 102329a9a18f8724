/*
 * Handles GCM callbacks through the library's base intent service. A registration id is stored in
 * shared preferences. For each message with extras, the service reads alert and alertTitle,
 * falling back to "Message" and "Title". It then opens ActivityAsDialog when this app owns the top
 * task, or otherwise posts a notification with vibration and the default notification sound.
 * Notification ids come from a counter kept in the same preferences, so a new notification does
 * not replace the previous one.
 */
package com.syrilin.mxl.leadpod.utility;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.syrilin.mxl.leadpod.ActivityAsDialog;
import com.syrilin.mxl.leadpod.HomeTabActivity;
import com.syrilin.mxl.leadpod.R;
import com.google.android.gcm.GCMBaseIntentService;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class GCMIntentService extends GCMBaseIntentService {
	public GCMIntentService() {
		// The base class registers with GCM under the sender id given here.
		super("YOUR_GCM_SENDER_ID");// GCM project number
	}

	@Override
	public void onRegistered(Context context, String regId) {
		Log.d("GCMBaseIntentService", "regId " + regId);
		// This is the same key GCMLeadpodReceiver writes, so both registration paths leave the id
		// in one place.
		SharedPreferences sharedPreferences = getSharedPreferences(getResources().getString(R.string.pref), Context.MODE_PRIVATE);
		Editor edit = sharedPreferences.edit();
		edit.putString(getResources().getString(R.string.pref_push_id_value), regId);
		// commit writes synchronously, so the id is stored before the callback returns.
		edit.commit();
	}

	@Override
	public void onUnregistered(Context context, String regId) {
	}

	@Override
	protected void onMessage(Context context, Intent intent) {


		Bundle data = intent.getExtras();
		if (data != null) {
			CharSequence message = "Message", title = "Title";


			try {
				// get returns null for a missing key, and toString on it throws
				// NullPointerException. The catch logs it, and the "Message" default is kept.
				message = intent.getExtras().get("alert").toString();
			} catch (NullPointerException e) {
				UtilityExpo.appendLogExpo("Crashed :34 "+e.getMessage());

				String sIntent = "";

				Bundle bundle = intent.getExtras();
				if (bundle != null) {
					// Each extra key and value is written to the Android log to show what the
					// message carried.
					Set<String> keys = bundle.keySet();
					Iterator<String> it = keys.iterator();

					while (it.hasNext()) {
						String key = it.next();

						sIntent += "key " + key + " value = " + bundle.get(key) + "\n";
						Log.d("Meera", "key = " + key + " and  value = " + bundle.get(key));

					}
				}
			}

			try {
				// A missing alertTitle takes the same path and keeps the "Title" default.
				title = intent.getExtras().get("alertTitle").toString();
			} catch (NullPointerException e) {
				UtilityExpo.appendLogExpo("Crashed :35 "+e.getMessage());
				String sIntent = "";

				Bundle bundle = intent.getExtras();
				if (bundle != null) {
					Set<String> keys = bundle.keySet();
					Iterator<String> it = keys.iterator();

					while (it.hasNext()) {
						String key = it.next();

						sIntent += "key " + key + " value = " + bundle.get(key) + "\n";
						Log.d("Meera", "key = " + key + " and  value = " + bundle.get(key));

					}
				}
			}


			boolean isAppForegroundMode = isInForeground();
			data.putBoolean("foreground", isAppForegroundMode);

			if (isAppForegroundMode) {
				Intent myIntent = new Intent(context, ActivityAsDialog.class);
				// NEW_TASK is required when starting an activity from a service context rather
				// than an activity.
				myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				myIntent.putExtra("alertTitle", title);
				myIntent.putExtra("alert", message);
				context.startActivity(myIntent);
			} else {
				createNotification(context, title, message);
			}

		}


	}

	public void createNotification(Context context, CharSequence contentTitle, CharSequence contentText) {

		SharedPreferences sharedPreferences = context.getSharedPreferences(context.getResources().getString(R.string.pref), Context.MODE_PRIVATE);
		// The counter defaults to 0, so the first notification gets id 1. If 4 is stored, 5 is
		// saved and used, and each notification gets its own slot.
		int notification_id = sharedPreferences.getInt(context.getResources().getString(R.string.pref_push_notification_id), 0);
		notification_id++;
		Editor edit = sharedPreferences.edit();
		edit.putInt(context.getResources().getString(R.string.pref_push_notification_id), notification_id);
		edit.commit();
		Intent notificationIntent = new Intent(context, HomeTabActivity.class);
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP
				| Intent.FLAG_ACTIVITY_NEW_TASK);

		// Request code 0 with no flags means every notification shares one PendingIntent to
		// HomeTabActivity. CLEAR_TOP with SINGLE_TOP reuses an existing instance instead of
		// stacking a new one.
		final PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);

		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context.getApplicationContext());
		notificationBuilder.setAutoCancel(true)
				.setWhen(System.currentTimeMillis())
				.setSmallIcon(R.drawable.ic_launcher)
				.setTicker(contentTitle)
				.setContentTitle(contentTitle)
				.setContentText(contentText)
				.setContentIntent(contentIntent);

		Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		// Vibrates for 800 ms whenever a notification is posted.
		vibrator.vibrate(800);

		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.notify(notification_id, notificationBuilder.build());
		// The sound plays after notify, so a failure to play it cannot stop the notification from
		// showing.
		tryPlayRingtone();

	}


	private void tryPlayRingtone() {
		// Any failure to find or play the default sound is caught and logged.
		try {
			Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
			r.play();
		} catch (Exception e) {
			e.printStackTrace();
			UtilityExpo.appendLogExpo("Crashed :36 "+e.getMessage());
		}
	}


	public static void cancelNotification(Context ctx) {
		NotificationManager notifManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		// This removes only a notification posted with the app label as tag and this id.
		notifManager.cancel(getAppName(ctx), 237);
	}

	private static String getAppName(Context ctx) {
		PackageManager pm = ctx.getPackageManager();
		ApplicationInfo appInfo = ctx.getApplicationInfo();
		return (String) pm.getApplicationLabel(appInfo);
	}

	private boolean isInForeground() {
		// true when the top task belongs to this app
		ActivityManager am = (ActivityManager) getApplicationContext().getSystemService(ACTIVITY_SERVICE);
		// Only the first entry, the most recent task, is examined.
		List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(Integer.MAX_VALUE);
		if (tasks == null) {
			return false;
		}
		// An empty task list gives false, and package names compare ignoring case.
		return (tasks.size() > 0 && tasks.get(0).topActivity.getPackageName()
				.toString().equalsIgnoreCase(getApplicationContext().getPackageName().toString()));
	}

	public static GCMResponse gcmResponse;


	@Override
	public void onError(Context context, String errorId) {
		// Errors are only logged, and no retry is made.
		Log.d("Error", "onError - errorId: " + errorId);
	}
}
