/*
 * Receives raw GCM intents directly and branches on the action. A registration intent stores the
 * returned id in shared preferences. A receive intent reads alert and alertTitle, then either
 * opens ActivityAsDialog when this app owns the top task or posts an expandable notification.
 * Every received message vibrates for 800 ms in either case, and no sound is played. Any other
 * action is only logged.
 */
package com.syrilin.mxl.leadpod.utility;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.syrilin.mxl.leadpod.ActivityAsDialog;
import com.syrilin.mxl.leadpod.HomeTabActivity;
import com.syrilin.mxl.leadpod.R;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class GCMLeadpodReceiver extends BroadcastReceiver {

	private final String TAG = "GCMLeadpodReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(TAG, "onReceive with action:" + intent.getAction() + "!");
		// Only the GCM registration and receive actions are handled; anything else reaches the
		// final log branch.
		if (intent.getAction().equals("com.google.android.c2dm.intent.REGISTRATION")) {
			handleRegistration(context, intent);
		} else if (intent.getAction().equals("com.google.android.c2dm.intent.RECEIVE")) {
			CharSequence message = "Message", title = "Title";
			try {
				// Bundle.getString returns null for a missing key instead of throwing, so this
				// catch runs only when the intent carries no extras at all. In that case the
				// "Message" default stays.
				message = intent.getExtras().getString("alert");
			} catch (NullPointerException e) {
				UtilityExpo.appendLogExpo("Crashed :37 "+e.getMessage());
				String sIntent = "";

				Bundle bundle = intent.getExtras();
				if (bundle != null) {
					Set<String> keys = bundle.keySet();
					Iterator<String> it = keys.iterator();

					while (it.hasNext()) {
						String key = it.next();

						sIntent += "key " + key + " value = " + bundle.get(key) + "\n";
						Log.d("Meera", "key " + key + " value = " + bundle.get(key));

					}
				}
			}

			try {
				// Same rule as above: the "Title" default survives only when the extras are
				// absent.
				title = intent.getExtras().getString("alertTitle");
			} catch (NullPointerException e) {
				UtilityExpo.appendLogExpo("Crashed :38 "+e.getMessage());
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

			if (isInForeground(context)) {
				Intent myIntent = new Intent(context, ActivityAsDialog.class);
				myIntent.putExtra("alertTitle", title);
				myIntent.putExtra("alert", message);
				// NEW_TASK is required to start an activity from a receiver context.
				myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(myIntent);

			} else {
				showNotif(context, title, message);
			}

			Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
			// This sits after both branches, so it runs for foreground dialogs and for
			// notifications.
			vibrator.vibrate(800);


		} else {
			Log.d(GCMLeadpodReceiver.class.getSimpleName(),
					"action: " + intent.getAction() + " has no match !!!");
		}

	}

	private void handleRegistration(Context context, Intent intent) {
		Log.d(TAG, "handling registration");
		String registrationId = intent.getStringExtra("registration_id");
		String error = intent.getStringExtra("error");
		String unregistered = intent.getStringExtra("unregistered");

		// Error is checked first, then unregistered, then the id. An intent carrying an error
		// therefore stores nothing, even if it also has an id.
		if (error != null) {
			// Registration failed
			Log.d(TAG, "registration failed");
			// Each known error code is logged under its own name. Unknown codes get only the
			// "registration failed" line.
			if (error.equals("SERVICE_NOT_AVAILABLE")) {
				Log.d(TAG, "SERVICE_NOT_AVAILABLE");
			} else if (error.equals("ACCOUNT_MISSING")) {
				Log.d(TAG, "ACCOUNT_MISSING");
			} else if (error.equals("AUTHENTICATION_FAILED")) {
				Log.d(TAG, "AUTHENTICATION_FAILED");
			} else if (error.equals("TOO_MANY_REGISTRATIONS")) {
				Log.d(TAG, "TOO_MANY_REGISTRATIONS");
			} else if (error.equals("INVALID_SENDER")) {
				Log.d(TAG, "INVALID_SENDER");
			} else if (error.equals("PHONE_REGISTRATION_ERROR")) {
				Log.d(TAG, "PHONE_REGISTRATION_ERROR");
			}
		} else if (unregistered != null) {
			// Unregistration done
			Log.d(TAG, "unregistered device, no need for a msg");
		} else if (registrationId != null) { // Registration succeeded
			Log.d(TAG, "fetched registrationId:" + registrationId);
			SharedPreferences sharedPreferences = context.getSharedPreferences(context.getResources()
					.getString(R.string.pref), Context.MODE_PRIVATE);
			Editor edit = sharedPreferences.edit();
			// This is the same key GCMIntentService.onRegistered uses, so whichever registration
			// path runs last sets the stored id.
			edit.putString(context.getResources().getString(
					R.string.pref_push_id_value), registrationId);
			edit.commit();
		}
	}

	private void showNotif(Context context, CharSequence contentTitle,
			CharSequence contentText) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(context.getResources().getString(R.string.pref), Context.MODE_PRIVATE);
		// The stored counter is read, incremented and saved before use. With 0 stored, the first
		// notification gets id 1.
		int notification_id = sharedPreferences.getInt(context.getResources().getString(R.string.pref_push_notification_id), 0);
		notification_id++;
		Editor edit = sharedPreferences.edit();
		edit.putInt(context.getResources().getString(R.string.pref_push_notification_id), notification_id);
		edit.commit();
		Intent notificationIntent = new Intent(context, HomeTabActivity.class);
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context.getApplicationContext());

		// Request code 0 and no flags make all notifications share one PendingIntent to
		// HomeTabActivity.
		final PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);

		notificationBuilder.setAutoCancel(true)
				.setWhen(System.currentTimeMillis())
				.setSmallIcon(R.drawable.notif)
				.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.notif))
				.setTicker(contentTitle)
				.setContentTitle(contentTitle)
				.setContentText(contentText)
				.setContentIntent(contentIntent);
		// BigTextStyle lets the expanded notification show the full alert instead of a single
		// truncated line.
		notificationBuilder.setStyle(new NotificationCompat.BigTextStyle()
				.bigText(contentText));
		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.notify(notification_id, notificationBuilder.build());
	}

	private boolean isInForeground(Context context) {
		// true when the top task belongs to this app
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Only the first, most recent task is checked against this package.
		List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(Integer.MAX_VALUE);
		if (tasks == null) {
			return false;
		}
		// An empty list gives false, and the names compare ignoring case.
		return (tasks.size() > 0 && tasks.get(0).topActivity.getPackageName()
				.toString().equalsIgnoreCase(context.getPackageName().toString()));
	}


}
