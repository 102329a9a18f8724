/*
 * Runs a diagnostics screen that shows camera, MAC address, build date and version, and lets the
 * user push unsynced leads, check the unit in, repair reg keys and e-mail the log file. A run
 * starts in pushLead, which loads the unsynced attendees and sends the first through getRequest.
 * Each reply reaches resultPush, which marks the stored lead synced and sends the next one, so
 * requests go strictly one after another through shared counters. In check-in mode each push reply
 * also triggers a checkUnitIn request handled by resultCheckIn; otherwise the last reply shows a
 * summary dialog.
 */
package com.syrilin.mxl.leadpod;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import com.syrilin.mxl.leadpod.db.DatabaseHandler;
import com.syrilin.mxl.leadpod.models.Attendee;
import com.syrilin.mxl.leadpod.utility.AllAysncTask;
import com.syrilin.mxl.leadpod.utility.CheckInResponse;
import com.syrilin.mxl.leadpod.utility.PushResponse;
import com.syrilin.mxl.leadpod.utility.UtilityExpo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DiagnosticsSettingsActivity extends Activity implements View.OnClickListener, PushResponse, CheckInResponse{
	private String TAG = DiagnosticsSettingsActivity.class.getName();
	private Context context;
	private SharedPreferences preferences;
	private DatabaseHandler databaseHandler;
	
	private Typeface typefaceBold, typefaceReg;

	private TextView tvBack,tvTitle, tvCheckIn, tvPushAll, tvCamera, tvMac,tvDate,tvFixRegKeys,tvVersion,tvLog;
	/**
	 * Chooses what resultPush does with each reply: true sends a checkUnitIn request, false builds
	 * the summary dialog. The check-in button sets it; it is cleared when a run ends or a request
	 * cannot be built.
	 */
	boolean flagCheckIn=false;
	/**
	 * Badge numbers of the leads in the request now in flight, so resultPush knows which rows to
	 * mark synced. getRequest puts exactly one in, and resultPush clears it after each reply.
	 */
	private ArrayList<String> badgePush = new ArrayList<String>();
	/**
	 * Number of leads in the request in flight: 1 from getRequest, or 0 for the empty request
	 * pushLead sends when nothing needs syncing, so that reply marks no row.
	 */
	private int lengthPush=0;
	/**
	 * Leads of the current run, reloaded by each pushLead; its size decides when a run ends in
	 * resultPush and resultCheckIn.
	 */
	ArrayList<Attendee> arrayList = new ArrayList<Attendee>();
	/**
	 * noOfRequest counts the lead requests of the current run and doubles as the index of the next
	 * lead in arrayList. noOfLeadsPush totals the pushed counts reported by the run's check-in
	 * results. pushLead starts both at 0.
	 */
	private int noOfRequest = 0,noOfLeadsPush=0;
	/**
	 * Running sum of NUMBERSUCCESSFUL over a plain push run, shown as the system count in the
	 * summary; three leads each stored once bring it to 3.
	 */
	int systemStored = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_diagnostics_settings);
		init();

	}

	private void init() {
		context = this;
		databaseHandler = new DatabaseHandler(context);
		preferences = getSharedPreferences(getResources().getString(R.string.pref), Context.MODE_PRIVATE);
		tvLog = (TextView) findViewById(R.id.tvLog);
		tvBack = (TextView) findViewById(R.id.tvBack);
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvCheckIn = (TextView) findViewById(R.id.tvCheckIn);
		tvPushAll = (TextView) findViewById(R.id.tvPushAll);
		tvCamera = (TextView) findViewById(R.id.tvCamera);
		tvMac = (TextView) findViewById(R.id.tvMac);
		tvFixRegKeys = (TextView) findViewById(R.id.tvFixRegKeys);
		tvDate = (TextView) findViewById(R.id.tvDate);
		tvVersion = (TextView) findViewById(R.id.tvVersion);
		
		//Grab the build date
		tvDate.setText("Built: " + UtilityExpo.getBuildDate(context));
		//Grab the version
		tvVersion.setText("Version: " + getResources().getString(R.string.version));

		tvLog.setOnClickListener(this);
		tvBack.setOnClickListener(this);
		tvCheckIn.setOnClickListener(this);
		tvPushAll.setOnClickListener(this);
		tvFixRegKeys.setOnClickListener(this);
		
		typefaceBold = Typeface.createFromAsset(getAssets(), getResources().getString(R.string.font_cabin_bold));
		typefaceReg = Typeface.createFromAsset(getAssets(), getResources().getString(R.string.font_cabin_reg));

		tvLog.setTypeface(typefaceBold);
		tvBack.setTypeface(typefaceBold);
		tvTitle.setTypeface(typefaceBold);
		tvCheckIn.setTypeface(typefaceReg);
		tvPushAll.setTypeface(typefaceReg);
		tvCamera.setTypeface(typefaceBold);
		tvMac.setTypeface(typefaceBold);
		tvFixRegKeys.setTypeface(typefaceReg);
		tvDate.setTypeface(typefaceBold);
		tvVersion.setTypeface(typefaceBold);

		tvCamera.setText(String.format(getResources().getString(R.string.camera_info), getCameraInfo()));

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Read on every resume rather than once in init, so the MAC text follows Wi-Fi changes;
		// each resume also restores the idle look of both buttons.
		tvMac.setText(String.format(getResources().getString(R.string.mac_info), getMACInfo()));
		tvPushAll.setEnabled(true);
		tvPushAll.setBackgroundResource(R.drawable.dark_gray);
		tvPushAll.setText(getResources().getString(R.string.push_all));
		tvCheckIn.setEnabled(true);
	}

	private String getCameraInfo() {
		// Reports whether the device declares a camera feature, read once in init.
		return getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA) ? "connected" : "not connected";
	}

	private String getMACInfo() {
		WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		String msg = wifiInfo.getMacAddress();
		msg = (msg == null) ? "not available" : msg;
		return msg;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tvBack:
			onBackPressed();
			break;
		case R.id.tvCheckIn:
			if (UtilityExpo.isNetworkAvailable(context)) {
				// Both buttons stay disabled until the run finishes, so a second run cannot
				// interleave with this one.
				tvPushAll.setEnabled(false);
				tvCheckIn.setEnabled(false);
				// Switches resultPush into check-in mode for this run; unlike Push All, this path
				// leaves the Push All label and background unchanged.
				flagCheckIn=true;
				pushLead();
			} else {
				UtilityExpo.showDialogMsg(getResources().getString(R.string.cant_push), getResources().getString(R.string.offline_msg), this);
			}

			break;
		case R.id.tvPushAll:
			if (UtilityExpo.isNetworkAvailable(context)) {
				tvPushAll.setEnabled(false);
				tvCheckIn.setEnabled(false);
				tvPushAll.setBackgroundResource(R.drawable.light_gray);
				tvPushAll.setText(getResources().getString(R.string.pushing));
				pushLead();
			} else {
				UtilityExpo.showDialogMsg(getResources().getString(R.string.cant_push), getResources().getString(R.string.offline_msg), this);
			}

			break;
			case R.id.tvFixRegKeys:
				// fixRegKey's boolean result only picks which message is shown.
				if(databaseHandler.fixRegKey()){
					UtilityExpo.showDialogMsg(false,"Update Complete",context);
				}
				else{
					UtilityExpo.showDialogMsg(false,"Try again.",context);
				}

				break;
			case R.id.tvLog:
				try{
					// The log is expected at LeadPod/SyriLinLog.txt on external storage; it is
					// attached without checking that the file exists.
					File folder = new File(Environment.getExternalStorageDirectory() + "/LeadPod");
					String logFilename = "SyriLinLog.txt";
					File filelocation = new File(folder.getAbsolutePath(), logFilename);
					sendLogFile(filelocation);
				}
				catch(Exception ex){
					ex.printStackTrace();
				}
				break;
		default:
			break;
		}

	}

	private void sendLogFile(File filelocation) {
		try{
			// The file goes as an EXTRA_STREAM attachment with an empty subject, and the user
			// picks the app from a chooser; any exception is only printed.
			Uri path = Uri.fromFile(filelocation);
			Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);

			emailIntent.setData(Uri.parse("mailto:"));
			emailIntent.setType("message/rfc822");
			emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, path);
			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "");
			context.startActivity(Intent.createChooser(emailIntent, "Send email..."));
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
	}


	private void pushLead() {
		// Each run starts from a fresh list and zeroed counters, so results of an earlier run do
		// not carry over.
		arrayList = databaseHandler.getNeedToSyncAttendees();
		noOfRequest = 0;
		noOfLeadsPush = 0;
		systemStored=0;
		// Only the first lead is sent here; resultPush sends each later one after the previous
		// reply. With 3 leads, getRequest(lead 0) sets noOfRequest to 1, the next two requests
		// raise it to 2 and 3, and the third reply ends the run because 3 >= 3.
		if (arrayList.size() > 0) {
			getRequest(arrayList.get(0));
		} else {
			// With nothing to sync, an empty pushArray is still sent, so resultPush (and
			// checkUnitIn in check-in mode) still runs. Its reply ends the run at once, because
			// noOfRequest 0 >= size 0.
			lengthPush = 0;

			JSONArray jsonArray = new JSONArray();
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("method", "PushData"));
			nameValuePairs.add(new BasicNameValuePair("returnFormat", "json"));

			nameValuePairs.add(new BasicNameValuePair("authToken", preferences.getString(getResources().getString(R.string.pref_auth_id_value), "")));

			nameValuePairs.add(new BasicNameValuePair("pushArray", jsonArray.toString()));

			// The auth token is left out of the log
			System.out.println(TAG + " Request --> method=PushData, pushArray=" + jsonArray.toString());

			// The task runs one second later through a Handler on this thread's looper.
			final AllAysncTask task = new AllAysncTask(context, 1, nameValuePairs, this);
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				public void run() {
					task.execute();
				}
			}, 1000);
		}
	}

	/**
	 * Sends one lead as a one-element pushArray and records its badge in badgePush with lengthPush
	 * 1 for resultPush. It also increments noOfRequest, which then holds the index of the next
	 * lead to send.
	 */
	public void getRequest(Attendee attendee) {
		try {
			JSONArray jsonArray = new JSONArray();
			
			lengthPush=1;
			noOfRequest++;
			badgePush.clear();
			JSONObject jsonObject = new JSONObject();
			
			badgePush.add(attendee.getBadgeNumber());
			
			jsonObject.put("reg_key", attendee.getRegKey());
			jsonObject.put("local_reg_key", attendee.getLocalRegKey());
			jsonObject.put("badgeNumber", attendee.getBadgeNumber());
			jsonObject.put("firstName", attendee.getFirstName());
			jsonObject.put("lastName", attendee.getLastName());
			jsonObject.put("company", attendee.getCompany());
			jsonObject.put("title", attendee.getTitle());
			jsonObject.put("address1", attendee.getAddress1());
			jsonObject.put("address2", attendee.getAddress2());
			jsonObject.put("city", attendee.getCity());
			jsonObject.put("state", attendee.getState());
			jsonObject.put("postalCode", attendee.getPostalCode());
			jsonObject.put("nation", attendee.getNation());
			jsonObject.put("workPhone", attendee.getWorkPhone());
			jsonObject.put("workPhoneExt", attendee.getWorkPhoneExt());
			jsonObject.put("faxNumber", attendee.getFaxNumber());
			jsonObject.put("mobilePhone", attendee.getMobilePhone());
			jsonObject.put("emailAddress", attendee.getEmailAddress());
			jsonObject.put("webURL", attendee.getWebURL());
			jsonObject.put("regType", attendee.getRegType());
			
			//NO_KEY must be removed from actionCodes before the push. If it is, remove it from action codes field
			if (attendee.getActionCodes().contains("NO_KEY")) {
				jsonObject.put("actionCodes", attendee.getActionCodes().replace("NO_KEY", ""));
				
			}
			else{
			jsonObject.put("actionCodes", attendee.getActionCodes());
			}
			jsonObject.put("note", attendee.getNote());
			jsonObject.put("dateModified", attendee.getDateMod());
			jsonObject.put("dateCreated", attendee.getDateCre());
			jsonObject.put("active", attendee.getActive());
			//create the JSON object and add it to array
			jsonArray.put(jsonObject);
			
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("method", "PushData"));
			nameValuePairs.add(new BasicNameValuePair("returnFormat", "json"));
			
			nameValuePairs.add(new BasicNameValuePair("authToken", preferences.getString(getResources().getString(R.string.pref_auth_id_value), "")));

			nameValuePairs.add(new BasicNameValuePair("pushArray", jsonArray.toString()));

			final AllAysncTask task = new AllAysncTask(context, 1, nameValuePairs, this);
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				public void run() {
					task.execute();
				}
			}, 1000);
		} catch (JSONException e) {
			e.printStackTrace();
			UtilityExpo.appendLogExpo("Crashed :95 "+e.getMessage());
			flagCheckIn=false;
		}
	}

	@Override
	public void resultPush(String result) {
		try {
			JSONObject jsonObject = new JSONObject(result);
			// Only what the server stored is marked synced; an error reply has no count and
			// throws here, before any row is marked.
			int stored = jsonObject.getInt("NUMBERSUCCESSFUL");
			System.out.println(TAG + " Response --> " + noOfRequest);
			// Marks at most lengthPush rows and never more than the server reports stored. With
			// lengthPush 1 and NUMBERSUCCESSFUL 0, nothing is marked and the lead stays unsynced
			// for the next run.
			for (int i = 0; i < lengthPush && i < stored; i++) {
				ContentValues values = new ContentValues();
				values.put("dateSyned", UtilityExpo.getDate());
				values.put("synced", 1);
				// logUpdateLead runs once per reply, before the first row is updated.
				if(i==0){
					databaseHandler.logUpdateLead();
				}
				databaseHandler.updateRow(context, values, badgePush.get(i));
			}
			if(flagCheckIn){
				// The stored count and TOTALLEADS go to the checkUnitIn task as strings, and
				// resultCheckIn adds them up. Every push reply in this mode sends its own
				// checkUnitIn, so a run of 3 leads makes 3 check-in requests.
				int lengthPushed = stored;
				int lengthPortal = jsonObject.getInt("TOTALLEADS");
				
				UtilityExpo.insertIntoLog(databaseHandler, "ActivityLogTypeApiCall", "Success pushing "
						+ lengthPushed, "pushCustomers API Call");
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("method", "checkUnitIn"));
				nameValuePairs.add(new BasicNameValuePair("returnFormat", "json"));
				nameValuePairs.add(new BasicNameValuePair("authToken", preferences.getString(getResources().getString(R.string.pref_auth_id_value), "")));
				final AllAysncTask task = new AllAysncTask(context, 0, nameValuePairs, this,String.valueOf(lengthPortal),String.valueOf(lengthPushed));
				task.execute();
			}
			else{
            // The summary counts come from the local database and the server response.
            int lengthPushed = databaseHandler.selectAcq();
			systemStored += stored;
			int lengthTotal = jsonObject.getInt("TOTALLEADS");
			int deleted = databaseHandler.deletedLeads();

			String msg = getResources().getString(R.string.pushed) + " " + lengthPushed +"\n" + getResources().getString(R.string.system) + " " + systemStored
					+ "\n" + getResources().getString(R.string.total_count) + " " + lengthTotal+ "\n" + getResources().getString(R.string.deleted) + " " + deleted;
			// The summary is built for every reply but shown only after the reply to the last
			// lead, once noOfRequest has reached the list size.
			if (noOfRequest >= arrayList.size()) {
				System.out.println(TAG + " " + msg);
				UtilityExpo.showDialogMsg(getResources().getString(R.string.success_push), msg, this);
				UtilityExpo.insertIntoLog(databaseHandler, "ActivityLogTypeButtonClick", "Pushed " + lengthPushed + " Customers from Settings", "Pushed "
						+ lengthPushed + " Customers from Settings from the settings dashboard");
				flagCheckIn=false;
				tvPushAll.setEnabled(true);
				tvPushAll.setBackgroundResource(R.drawable.dark_gray);
				tvPushAll.setText(getResources().getString(R.string.push_all));
				tvCheckIn.setEnabled(true);
			}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			UtilityExpo.appendLogExpo("Crashed :96 "+e.getMessage());
			// A reply without the counts to the run's last lead ends the run: the user is told
			// and the buttons come back.
			if (noOfRequest >= arrayList.size()) {
				UtilityExpo.showDialogMsg(getResources().getString(R.string.cant_push), "Could not push leads.", this);
				flagCheckIn=false;
				tvPushAll.setEnabled(true);
				tvPushAll.setBackgroundResource(R.drawable.dark_gray);
				tvPushAll.setText(getResources().getString(R.string.push_all));
				tvCheckIn.setEnabled(true);
			}
		}catch (Exception e) {
			e.printStackTrace();
			UtilityExpo.appendLogExpo("Crashed :97 "+e.getMessage());
		}
		// Runs after success and failure alike, so one bad reply does not stop the remaining leads
		// from being sent.
		badgePush.clear();
		if (noOfRequest < arrayList.size()) {
			getRequest(arrayList.get(noOfRequest));
		}

	}
	@Override
	public void resultCheckIn(ArrayList<String> result) {
		try{
			// result holds the status at index 0, the portal lead count at 1 and this reply's
			// pushed count at 2. With 3 leads each stored once, the three replies add 1 each, and
			// on the third, noOfLeadsPush 3 >= 3 opens CheckInActivity with leadsPushed "3".
			if (result.get(0).equalsIgnoreCase("true")) {
				if(!result.get(2).equals(null)){
					noOfLeadsPush +=Integer.parseInt(result.get(2));
				}
				// CheckInActivity opens once the run's last lead is checked in (at once for an
				// empty run); earlier results just add to noOfLeadsPush.
				if(!result.get(1).equals(null) && noOfLeadsPush >= arrayList.size()){
					flagCheckIn=false;
					tvPushAll.setEnabled(true);
					tvPushAll.setBackgroundResource(R.drawable.dark_gray);
					tvPushAll.setText(getResources().getString(R.string.push_all));
					tvCheckIn.setEnabled(true);
				Intent checkIn = new Intent(context, CheckInActivity.class);
				checkIn.putExtra("leadsPortal", result.get(1));
				checkIn.putExtra("leadsPushed", noOfLeadsPush+"");
					startActivity(checkIn);
				}
			} else if (result.get(0).equalsIgnoreCase("false")){
				UtilityExpo.showDialogMsg("Error checkind in device", "Could not Check In." , context);
			}else if (result.get(0) != null) {
				JSONArray jsonArray = new JSONArray(result.get(0));
				JSONObject jsonObject =  (JSONObject) jsonArray.get(0);
				if(!jsonObject.getBoolean("SUCCESS")){
					UtilityExpo.showDialogMsg("Error checkind in device", jsonObject.getString("MESSAGE"), context);
				}
			}
		}catch (JSONException e) {
			// A status that is neither "true", "false" nor parsable JSON lands here and shows the
			// generic check-in error.
			e.printStackTrace();
			UtilityExpo.appendLogExpo("Crashed :98 "+e.getMessage());
			UtilityExpo.showDialogMsg("Error checkind in device", "Could not Check In." , context);
		}
		// A refused or failed check-in ends the run: the buttons come back.
		if (!result.get(0).equalsIgnoreCase("true")) {
			flagCheckIn=false;
			tvPushAll.setEnabled(true);
			tvPushAll.setBackgroundResource(R.drawable.dark_gray);
			tvPushAll.setText(getResources().getString(R.string.push_all));
			tvCheckIn.setEnabled(true);
		}
	}

}
