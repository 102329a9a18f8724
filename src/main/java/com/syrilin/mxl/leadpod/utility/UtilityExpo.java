package com.syrilin.mxl.leadpod.utility;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.syrilin.mxl.leadpod.R;
import com.syrilin.mxl.leadpod.ReconcilAlarmReceiver;
import com.syrilin.mxl.leadpod.db.DatabaseHandler;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Helpers and shared state used across the app: dates, badge data, network check, logging,
 * the error dialog and sign-out.
 */
public class UtilityExpo {

	private static final String TAG = "UtilityExpo";

	/** Show the custom action codes on the badge form (pref_custom). */
	public static boolean FLAG_CUSTOM = false;
	/** Show the standard (core) action codes on the badge form (pref_standard). */
	public static boolean FLAG_STANDARD = false;
	/** First and last name are required on save (pref_first_last_name). */
	public static boolean FLAG_FIRST_LAST_NAME = false;
	/** Number of qualifier checkbox columns; set from the action codes before it is read. */
	public static int TOTAL_CHECKBOX_COL = 0;
	/** Tab highlighted when the home tabs open. */
	public static int TAB_CURRENT = 0;
	/** Web request timeout in seconds. */
	public static int TIMEOUT = 30;
	/** The home tab activity, set by HomeTabActivity. */
	public static Context context;
	/** Star printer port name, empty until one is chosen. */
	public static String mPortName = "";

	/** The log file the diagnostics screens mail. */
	private static final String LOG_FOLDER = "/LeadPod";
	private static final String LOG_FILE_EXPO = "SyriLinLog.txt";
	/** The reconciliation log, beside it. */
	private static final String LOG_FILE_RECONCIL = "ReconcilLog.txt";

	/**
	 * Now as "MMM dd, yyyy HH:mm" (the pattern isUnknownLead parses dateLastTried with).
	 */
	public static String getDate() {
		SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy HH:mm");
		return sdf.format(new Date());
	}

	/**
	 * Now as "M/d/yyyy hh:mm:ss a" (the pattern the recency sorts parse dateModified with).
	 */
	public static String getDateEas() {
		SimpleDateFormat sdf = new SimpleDateFormat("M/d/yyyy hh:mm:ss a");
		return sdf.format(new Date());
	}

	/**
	 * value read with inPattern and written with outPattern; value itself when it does not parse.
	 */
	public static String getFormattedDate(String outPattern, String inPattern, String value) {
		try {
			Date date = new SimpleDateFormat(inPattern).parse(value);
			return new SimpleDateFormat(outPattern).format(date);
		} catch (Exception e) {
			return value;
		}
	}

	/**
	 * When the installed package was last built or updated, as text.
	 */
	public static String getBuildDate(Context context) {
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy HH:mm");
			return sdf.format(new Date(info.lastUpdateTime));
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * The plain badge number of a scan: its first tab-separated field, trimmed.
	 */
	public static String getBadgeNumber(String raw) {
		return raw.split("\t", -1)[0].trim();
	}

	/**
	 * "" stays, a value starting "ext" stays, anything else becomes "ext. " + value.
	 */
	public static String getExtension(String ext) {
		if (ext.equalsIgnoreCase("")) {
			return ext;
		} else if (ext.startsWith("ext")) {
			return ext;
		} else {
			return "ext. " + ext;
		}
	}

	/**
	 * Puts parsed badge fields under the leadpod column names into values and returns it.
	 * badgeNumber is the raw first field of the scan, badge the plain number; the number is
	 * stored with apostrophes encoded as the table keeps them.
	 */
	public static ContentValues getContentValues(ContentValues values, DatabaseHandler db,
			String badgeNumber, String badge, String first, String last, String company,
			String title, String addr1, String addr2, String city, String state, String postal,
			String work, String ext, String nation, String regType, String regKey, String mobile,
			String fax, String email, String web) {
		values.put("badgeNumber", badge.replaceAll("'", "ZG#-7"));
		values.put("firstName", first);
		values.put("lastName", last);
		values.put("company", company);
		values.put("title", title);
		values.put("address1", addr1);
		values.put("address2", addr2);
		values.put("city", city);
		values.put("state", state);
		values.put("postalCode", postal);
		values.put("workPhone", work);
		values.put("workPhoneExt", getExtension(ext));
		values.put("nation", nation);
		values.put("regType", regType);
		values.put("reg_key", regKey);
		values.put("mobilePhone", mobile);
		values.put("faxNumber", fax);
		values.put("emailAddress", email);
		values.put("webURL", web);
		return values;
	}

	/**
	 * True when there is an active, connected network.
	 */
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * Appends a time-stamped line to LeadPod/SyriLinLog.txt on external storage.
	 */
	public static void appendLogExpo(String text) {
		appendToFile(LOG_FILE_EXPO, text);
	}

	/**
	 * Appends a time-stamped line to LeadPod/ReconcilLog.txt on external storage.
	 */
	public static void appendLog(String text) {
		appendToFile(LOG_FILE_RECONCIL, text);
	}

	private static void appendToFile(String fileName, String text) {
		File folder = new File(Environment.getExternalStorageDirectory() + LOG_FOLDER);
		if (!folder.exists()) {
			folder.mkdirs();
		}
		File file = new File(folder.getAbsolutePath(), fileName);
		String stamp = new SimpleDateFormat("MMM dd, yyyy HH:mm:ss").format(new Date());
		BufferedWriter writer = null;
		try {
			writer = new BufferedWriter(new FileWriter(file, true));
			writer.append(stamp + " : " + text);
			writer.newLine();
		} catch (IOException e) {
			Log.e(TAG, "Could not write " + file, e);
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException e) {
					Log.e(TAG, "Could not close " + file, e);
				}
			}
		}
	}

	/**
	 * One row in the log table, its time formatted as DatabaseHandler.insertLogLocRegKey does.
	 */
	public static void insertIntoLog(DatabaseHandler db, String source, String title, String description) {
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss a MM/dd/yyyy");
		sdf.setTimeZone(TimeZone.getDefault());
		DateFormatSymbols symbols = new DateFormatSymbols();
		symbols.setAmPmStrings(new String[] { "am", "pm" });
		sdf.setDateFormatSymbols(symbols);
		ContentValues values = new ContentValues();
		values.put("source", source);
		values.put("title", title);
		values.put("description", description);
		values.put("time", sdf.format(new Date()));
		db.insertIntoDbLog(values);
	}

	/**
	 * The error dialog with a header.
	 */
	public static void showDialogMsg(String header, String msg, Context context) {
		Dialog dialog = showDialogMsg(true, msg, context);
		((TextView) dialog.findViewById(R.id.headerTextView)).setText(header);
	}

	/**
	 * The error dialog; showHeader shows the layout's own header.
	 */
	public static Dialog showDialogMsg(boolean showHeader, String msg, Context context) {
		Typeface typeface = Typeface.createFromAsset(context.getAssets(), context.getResources().getString(R.string.font_cabin_reg));
		Typeface typefaceBold = Typeface.createFromAsset(context.getAssets(), context.getResources().getString(R.string.font_cabin_bold));
		final Dialog dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_error);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		dialog.show();
		if (showHeader) {
			TextView headerTextView = (TextView) dialog.findViewById(R.id.headerTextView);
			headerTextView.setVisibility(View.VISIBLE);
			headerTextView.setTypeface(typefaceBold);
		}
		TextView msgTextView = (TextView) dialog.findViewById(R.id.msgTextView);
		msgTextView.setText(msg);
		msgTextView.setTypeface(typeface);
		Button okButton = (Button) dialog.findViewById(R.id.okButton);
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		return dialog;
	}

	/**
	 * Sign-out: empties the leads and action codes, clears the sign-in and sync state and
	 * cancels the reconcile alarm. Scan expiry, intro flag and settings are kept.
	 */
	public static void reset(Context context) {
		DatabaseHandler db = new DatabaseHandler(context);
		db.deleteTable();
		db.deleteTableActionCodes();

		SharedPreferences preferences = context.getSharedPreferences(context.getResources().getString(R.string.pref), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.remove(context.getResources().getString(R.string.pref_auth_id_value));
		editor.remove(context.getResources().getString(R.string.pref_user));
		editor.remove(context.getResources().getString(R.string.pref_show));
		editor.remove(context.getResources().getString(R.string.pref_init_sync));
		editor.remove(context.getResources().getString(R.string.pref_last_sync_value));
		editor.remove(context.getResources().getString(R.string.pref_winner));
		editor.remove(context.getResources().getString(R.string.pref_offline_flag));
		editor.remove(context.getResources().getString(R.string.pref_rec));
		editor.commit();

		// Same PendingIntent as the code arms the alarm with; cancelling it too makes the
		// FLAG_NO_CREATE checks see no alarm.
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(context, ReconcilAlarmReceiver.class);
		PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, 0);
		am.cancel(pi);
		pi.cancel();
	}
}
