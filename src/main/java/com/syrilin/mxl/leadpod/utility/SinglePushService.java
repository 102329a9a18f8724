/*
 * Pushes one attendee's lead record to the server in the background, and marks it synced once the
 * server confirms. Each intent that names a badge makes pushLead read the attendee from the local
 * database and build a one-element JSON array. pushLead then hands the form parameters to
 * AllAysncTask. The reply comes back through resultPush, which compares the server's success count
 * with lengthPush and then updates the preferences and the database row for badge_name.
 */
package com.syrilin.mxl.leadpod.utility;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.syrilin.mxl.leadpod.R;
import com.syrilin.mxl.leadpod.db.DatabaseHandler;
import com.syrilin.mxl.leadpod.models.Attendee;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SinglePushService extends IntentService implements
		PushResponse {

	private Context context;
	private SharedPreferences preferences;
	private DatabaseHandler databaseHandler;
	/**
	 * Number of records in the current push, set to 1 before each send; resultPush treats the push
	 * as complete only when the server's NUMBERSUCCESSFUL equals it.
	 */
	private int lengthPush=0;
	/**
	 * Badge of the lead being pushed, shared by onHandleIntent, pushLead and resultPush, which is
	 * why the intent handler and the reply callback both lock the service.
	 */
	private String badge_name = "";

	public SinglePushService() {
		super("SinglePushService");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		context = this.getApplicationContext();
		databaseHandler = new DatabaseHandler(context);
		preferences = context.getSharedPreferences(
				getResources().getString(R.string.pref), Context.MODE_PRIVATE);
	}

	/**
	 * Intents without a badge_name extra are ignored. The method is synchronized on the service,
	 * so the reply callback, which locks the same object, cannot change badge_name while a push is
	 * being built.
	 */
	@Override
	protected synchronized void onHandleIntent(Intent intent) {

		if (intent.hasExtra("badge_name")) {
			badge_name = intent.getStringExtra("badge_name");
			pushLead();
		}
	}

	private void pushLead() {

		boolean isNetworkAvailable = UtilityExpo.isNetworkAvailable(context);

		try {
			// With no network, or with no attendee stored for the badge, the method returns
			// without sending anything and the row keeps its current sync state.
			if(isNetworkAvailable){
				
				Attendee attendee = databaseHandler.selectAttendee(badge_name);
			
				if(attendee!=null){
					lengthPush=1;
					JSONArray pushArray = new JSONArray();
					JSONObject jsonObject = new JSONObject();
					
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
					jsonObject.put("workPhoneExt",attendee.getWorkPhoneExt());
					jsonObject.put("faxNumber", attendee.getFaxNumber());
					jsonObject.put("mobilePhone", attendee.getMobilePhone());
					jsonObject.put("emailAddress", attendee.getEmailAddress());
					jsonObject.put("webURL", attendee.getWebURL());
					jsonObject.put("regType", attendee.getRegType());
					
					// The NO_KEY marker is local only and is stripped before pushing
					if(attendee.getActionCodes().contains("NO_KEY")){
						String actionCodesTobePushed = attendee.getActionCodes().replace("NO_KEY", "");
						jsonObject.put("actionCodes",actionCodesTobePushed);
					}else
						jsonObject.put("actionCodes", attendee.getActionCodes());
					
					jsonObject.put("note", attendee.getNote());
					jsonObject.put("dateModified", attendee.getDateMod());
					jsonObject.put("dateCreated", attendee.getDateCre());
					jsonObject.put("active", attendee.getActive());
					
					pushArray.put(jsonObject);
								
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
					nameValuePairs.add(new BasicNameValuePair("method", "PushData"));
					nameValuePairs.add(new BasicNameValuePair("returnFormat","json"));
					// The auth token falls back to an empty string when none is stored in the
					// preferences.
					nameValuePairs.add(new BasicNameValuePair("authToken",preferences.getString(getResources().getString(R.string.pref_auth_id_value),""))); 
					nameValuePairs.add(new BasicNameValuePair("pushArray", pushArray.toString()));
				
					// The server reply comes back through resultPush on this service, with
					// badge_name set back to this request's badge: a later intent may have
					// replaced it before the reply arrives.
					final String pushedBadge = badge_name;
					AllAysncTask asyncTask = new AllAysncTask(context,
							1, nameValuePairs,
							new PushResponse() {
								@Override
								public void resultPush(String result) {
									synchronized (SinglePushService.this) {
										badge_name = pushedBadge;
										SinglePushService.this.resultPush(result);
									}
								}
							});
					asyncTask.execute();
				}

				} 
		} catch (JSONException e) {
			// Errors while building the JSON are logged and swallowed, so nothing is sent and the
			// row is not marked synced.
			e.printStackTrace();
			UtilityExpo.appendLogExpo("Crashed :47 "+e.getMessage());
		}

	}

	@Override
	public void resultPush(String result) {
		try {
			JSONObject jsonObject = new JSONObject(result);
			int successPush = jsonObject.getInt("NUMBERSUCCESSFUL");
			
			if (successPush == lengthPush) {
			
				ContentValues values = new ContentValues();
				SharedPreferences.Editor edit = preferences.edit();
				// The last-sync preference is committed before the row update, so it stays set
				// even if updateRow then throws.
				edit.putString(getResources().getString(R.string.pref_last_sync_value), UtilityExpo.getDate());
				edit.commit();
				
				values.put("dateSyned", UtilityExpo.getDate());
				values.put("synced", 1);
				databaseHandler.logUpdateLead();

				// Only the row for badge_name gets the sync date and the synced flag.
				databaseHandler.updateRow(context, values, badge_name);
			} else {
				Log.d("resultPush:",
						"Sync unsuccessfull, some leads have not been synced.");
			}

		} catch (JSONException e) {
			e.printStackTrace();
			UtilityExpo.appendLogExpo("Crashed :48 "+e.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			UtilityExpo.appendLogExpo("Crashed :49 "+e.getMessage());
		}

	}
}
