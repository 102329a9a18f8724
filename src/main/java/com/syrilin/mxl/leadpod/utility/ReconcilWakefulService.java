/*
 * Runs one reconciliation pass for each intent started by ReconcilAlarmReceiver. If any leads have
 * orphan badges, it first fills them in, one by one, from the server's GetCustomerData reply, and
 * then uploads pending leads one per PushData request. If there are none, it uploads all pending
 * leads in a single request. onHandleIntent picks the path: checkUnknownLeads recurses over the
 * badges and then starts the getRequest/gotPushResult chain, while startPush builds the bulk
 * request and hands the reply to gotPushResult. The fields badgePush, lengthPush, noOfRequest and
 * arrayList carry the request in flight from the method that sends it to gotPushResult, which
 * reads them to decide what to mark synced.
 */
package com.syrilin.mxl.leadpod.utility;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.syrilin.mxl.leadpod.R;
import com.syrilin.mxl.leadpod.ReconcilAlarmReceiver;
import com.syrilin.mxl.leadpod.db.DatabaseHandler;
import com.syrilin.mxl.leadpod.models.Attendee;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * IntentService handles intents one at a time on a single worker thread, so the mutable fields
 * below are shared only between the steps of one run and the runs that follow it.
 */
public class ReconcilWakefulService extends IntentService {

	private Context context;
	private SharedPreferences preferences;
	/**
	 * Assigned in onCreate, which runs before any intent is handled; the methods below read them
	 * without null checks.
	 */
	private DatabaseHandler databaseHandler;
	/**
	 * Used only as a prefix for the request and response lines printed to standard output.
	 */
	private String TAG = ReconcilWakefulService.class.getName();
	/**
	 * Kept so that stopPush and startPush, which take no intent argument, can release the wake
	 * lock for the intent being handled.
	 */
	private Intent intent;
	/**
	 * count, badgePush and arrayList are instance fields that onHandleIntent never resets, so
	 * they carry over when one instance handles several intents; noOfRequest restarts with each
	 * push list.
	 */
	private int count = 1;
	
	/**
	 * Number of leads in the request in flight: the list size in startPush, 1 in getRequest.
	 * gotPushResult marks anything synced only when NUMBERSUCCESSFUL equals it, so 3 leads sent
	 * with 2 reported leaves all 3 unmarked.
	 */
	private int lengthPush = 0;
	private ArrayList<String> badgePush = new ArrayList<>();
	ArrayList<Attendee> arrayList = new ArrayList<>();
	/**
	 * Counts the single-lead requests sent in this run and is also the index of the next lead in
	 * arrayList: after getRequest sends arrayList.get(0) it is 1, so the next lead sent is
	 * arrayList.get(1).
	 */
	private int noOfRequest = 0;

	/**
	 * The name passed to IntentService names its worker thread.
	 */
	public ReconcilWakefulService() {
		super("ReconcilWakefulService");
	}

	@Override
	public void onCreate() {
		super.onCreate();

		context = getApplicationContext();
		databaseHandler = new DatabaseHandler(context);
		// The preference file name and every key come from string resources; this file holds the
		// auth token, the run flag and the last sync time.
		preferences = context.getSharedPreferences(getResources().getString(R.string.pref), Context.MODE_PRIVATE);

	}

	@Override
	protected void onHandleIntent(Intent intent) {
		SharedPreferences.Editor editor;
		try {
			
			this.intent = intent;
			// pref_recon stays false while a run is in progress; the finally block sets it back to
			// true and releases the wake lock whatever happens.
			editor = preferences.edit();
				editor.putBoolean(context.getResources().getString(R.string.pref_recon), false);
				editor.commit();

			// isUnknownLead supplies the badge numbers to resolve. The list replaces whatever
			// badgePush held from an earlier run, and checkUnknownLeads consumes it from the
			// front.
			badgePush = databaseHandler.isUnknownLead();
			// With orphans, the per-lead push runs only after they are resolved; without them,
			// startPush sends every pending lead in one request.
			if (badgePush.size() > 0) {
				checkUnknownLeads();
			} else {
				
				
				startPush();
			}

		} catch (Exception e) {
			e.printStackTrace();
			UtilityExpo.appendLogExpo("Crashed :40 "+e.getMessage());

		}
		finally {
			
			editor = preferences.edit();
			editor.putBoolean(context.getResources().getString(R.string.pref_recon), true);
			editor.commit();
			// The wake lock is released however the run ended, also where stopPush was not
			// reached (an empty or unreadable reply, an interrupt).
			ReconcilAlarmReceiver.completeWakefulIntent(intent);
		}
	}

	// Resolves orphan badges one at a time; once none remain, pushes pending leads one per request.
	private void checkUnknownLeads() {
		try {
			UtilityExpo.appendLog("badgePush.length "+badgePush.size());
			UtilityExpo.appendLogExpo("badgePush.length "+badgePush.size());
			
			// Each call removes one badge and recurses, so the call depth grows by one per badge:
			// three badges give four nested calls, and the last takes the else branch.
			if(badgePush.size() > 0)
			{
				String badge = badgePush.get(0);
				// The badge is removed before the request, so within a run each badge is tried
				// once, whatever its lookup returns.
				badgePush.remove(0);
				UtilityExpo.appendLog("Record#"+count);
				UtilityExpo.appendLogExpo("Record#"+count);
				UtilityExpo.appendLog("Orphan badge number "+badge);
				UtilityExpo.appendLogExpo("Orphan badge number "+badge);
				count++;
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("method", "GetCustomerData"));
				nameValuePairs.add(new BasicNameValuePair("returnFormat", "json"));
				nameValuePairs.add(new BasicNameValuePair("authToken", preferences.getString(context.getResources().getString(R.string.pref_auth_id_value), "")));
				nameValuePairs.add(new BasicNameValuePair("badgeNumber", badge));
				nameValuePairs.add(new BasicNameValuePair("pullAllRecords", "no"));

				UtilityExpo.appendLog("Service called - GetCustomerData "+badge);
				UtilityExpo.appendLogExpo("Service called - GetCustomerData "+badge);
				// A blocking call on the worker thread; the reply is read as a JSON array of
				// customer records.
				String response = WebAPIRequest.performRequestAsString(context, nameValuePairs, false);

				
				// An empty reply ends the recursion here: the remaining badges are not looked up
				// and the push step in the else branch is not reached in this run.
				if (!response.equalsIgnoreCase(""))
				{
					ContentValues contentValues = new ContentValues();
					// Only the first record is used. A reply that is not a JSON array throws
					// JSONException, which the catch below handles, and that also ends the loop.
					JSONArray jsonArray = new JSONArray(response);
					if (jsonArray.length() > 0)
					{
						JSONObject jsonObject = jsonArray.getJSONObject(0);
						// getString throws when a key is missing, so a record without any one of
						// these fields updates nothing and stops the loop through the
						// JSONException catch; active is read only for the log line.
						String badge_number = jsonObject.getString("badgeNumber");
						String state = jsonObject.getString("state");
						String phoneExt = jsonObject.getString("workPhoneExt");
						String workPhone = jsonObject.getString("workPhone");
						String mobilePhone = jsonObject.getString("mobilePhone");
						String webURL = jsonObject.getString("webURL");
						String address2 = jsonObject.getString("address2");
						String firstName = jsonObject.getString("firstName");
						String postalCode = jsonObject.getString("postalCode");
						String address1 = jsonObject.getString("address1");
						String emailAddress = jsonObject.getString("emailAddress");
						String company = jsonObject.getString("company");
						String actionCodes = jsonObject.getString("actionCodes");
						String note = jsonObject.getString("note");
						String city = jsonObject.getString("city");
						String faxNumber = jsonObject.getString("faxNumber");
						String title = jsonObject.getString("title");
						String lastName = jsonObject.getString("lastName");
						String nation = jsonObject.getString("nation");
						String localRegKey = jsonObject.getString("local_reg_key");
						String regKey = jsonObject.getString("reg_key");
						String regType = jsonObject.getString("regType");
						String active = jsonObject.getString("active");

						UtilityExpo.appendLog("Response received from method GetCustomerData: \n"
								+ " Active = " + active+"\n"
								+ " Badge Number = " + badge_number + "\n"
								+ " Name = " + firstName + " " + lastName + "\n"
								+ " address1 = " + address1 +"\n"
								+ " Local Reg Key = " + localRegKey);
						UtilityExpo.appendLogExpo("Response received from method GetCustomerData: \n"
								+ " Active = " + active+"\n"
								+ " Badge Number = " + badge_number + "\n"
								+ " Name = " + firstName + " " + lastName + "\n"
								+ " address1 = " + address1 +"\n"
								+ " Local Reg Key = " + localRegKey);

						// These values overwrite the lead's stored fields. unknownBadge 0 clears
						// its orphan state, and synced is set to 0 here and to 1 by gotPushResult
						// after a successful push.
						contentValues.put("badgeNumber"	, badge_number);
						contentValues.put("firstName"		, firstName);
						contentValues.put("lastName"		, lastName);
						contentValues.put("title"			, title);
						contentValues.put("company"			, company);
						contentValues.put("actionCodes"	, actionCodes);
						contentValues.put("address1"		, address1);
						contentValues.put("address2"		, address2);
						contentValues.put("city"			, city);
						contentValues.put("postalCode"		, postalCode);
						contentValues.put("state"			, state);
						// Normalises the extension: an empty string stays empty, a value starting
						// with "ext" is kept as it is, and any other value gets a prefix, so "12"
						// is stored as "ext. 12".
						if(phoneExt.equalsIgnoreCase(""))
						{
							contentValues.put("workPhoneExt", phoneExt);
						}
						else
						{
							if(phoneExt.startsWith("ext"))
								contentValues.put("workPhoneExt", phoneExt);
							else
								contentValues.put("workPhoneExt", "ext. " +phoneExt);
						}
						contentValues.put("workPhone"			, workPhone);
						contentValues.put("mobilePhone"		, mobilePhone);
						contentValues.put("faxNumber"			, faxNumber);
						contentValues.put("webURL"				, webURL);
						contentValues.put("emailAddress"		, emailAddress);
						contentValues.put("note"				, note);
						contentValues.put("nation"				, nation);
						contentValues.put("dateModified"			, UtilityExpo.getDateEas());  
						contentValues.put("local_reg_key"		, localRegKey);
						contentValues.put("reg_key"				, regKey);
						contentValues.put("regType"			, regType);
						contentValues.put("unknownBadge"		, 0);
						contentValues.put("synced"				, 0);


						// The lead is identified by the badge sent in the request, not by
						// badge_number from the reply.
						databaseHandler.updateUnknownLead(badge, contentValues);
						UtilityExpo.appendLog("Record updated with parameter");
						UtilityExpo.appendLogExpo("Record updated with parameter");
						UtilityExpo.appendLog("regKey "+regKey);
						UtilityExpo.appendLogExpo("regKey "+regKey);
						UtilityExpo.appendLog("localRegkey"+localRegKey);
						UtilityExpo.appendLogExpo("localRegkey"+localRegKey);
						UtilityExpo.appendLog("badgeNumber "+badge_number);
						UtilityExpo.appendLogExpo("badgeNumber "+badge_number);
						UtilityExpo.appendLog("firstName "+firstName);
						UtilityExpo.appendLogExpo("firstName "+firstName);
						UtilityExpo.appendLog("lastName "+lastName);
						UtilityExpo.appendLogExpo("lastName "+lastName);
						UtilityExpo.appendLog("company "+company);
						UtilityExpo.appendLogExpo("company "+company);
						UtilityExpo.appendLog("title "+title);
						UtilityExpo.appendLogExpo("title "+title);
						UtilityExpo.appendLog("address1 "+address1);
						UtilityExpo.appendLogExpo("address1 "+address1);
						UtilityExpo.appendLog("address2 "+address2);
						UtilityExpo.appendLogExpo("address2 "+address2);
						UtilityExpo.appendLog("city "+city);
						UtilityExpo.appendLogExpo("city "+city);
						UtilityExpo.appendLog("state "+state);
						UtilityExpo.appendLogExpo("state "+state);
						UtilityExpo.appendLog("postalCode "+postalCode);
						UtilityExpo.appendLogExpo("postalCode "+postalCode);
						UtilityExpo.appendLog("nation "+nation);
						UtilityExpo.appendLogExpo("nation "+nation);
						UtilityExpo.appendLog("workPhone "+workPhone);
						UtilityExpo.appendLogExpo("workPhone "+workPhone);
						UtilityExpo.appendLog("workPhoneExt "+phoneExt);
						UtilityExpo.appendLogExpo("workPhoneExt "+phoneExt);
						UtilityExpo.appendLog("faxNumber "+faxNumber);
						UtilityExpo.appendLogExpo("faxNumber "+faxNumber);
						UtilityExpo.appendLog("mobilePhone "+mobilePhone);
						UtilityExpo.appendLogExpo("mobilePhone "+mobilePhone);
						UtilityExpo.appendLog("emailAddress "+emailAddress);
						UtilityExpo.appendLogExpo("emailAddress "+emailAddress);
						UtilityExpo.appendLog("webURL "+webURL);
						UtilityExpo.appendLogExpo("webURL "+webURL);
						UtilityExpo.appendLog("regType "+regType);
						UtilityExpo.appendLogExpo("regType "+regType);
						UtilityExpo.appendLog("note "+note);
						UtilityExpo.appendLogExpo("note "+note);
						UtilityExpo.appendLog("dateModified "+UtilityExpo.getDate());
						UtilityExpo.appendLogExpo("dateModified "+UtilityExpo.getDate());
						UtilityExpo.appendLog("dateSynced on");
						UtilityExpo.appendLogExpo("dateSynced on");
					}
					else
					{
						// An empty array changes nothing in the database, but the badge has
						// already been removed from badgePush, so this run does not retry it.
						UtilityExpo.appendLog("Response received from method GetCustomerData for badge : "+ badge);
						UtilityExpo.appendLogExpo("Response received from method GetCustomerData for badge : "+ badge);
						UtilityExpo.appendLog("Orphan badge number could not be removed from list "+badge);
						UtilityExpo.appendLogExpo("Orphan badge number could not be removed from list "+badge);
						UtilityExpo.appendLog("Record could not update.");
						UtilityExpo.appendLogExpo("Record could not update.");
					}
					// Recurses to the next badge whether or not a record came back.
					checkUnknownLeads();
				}
			}
			else
			{
				// Pauses 10 s before pushing. An interrupt here skips both the push and stopPush,
				// but onHandleIntent's finally still resets pref_recon and releases the wake lock.
				Thread.sleep(10000);
				UtilityExpo.appendLog("No more orphan badge number found");
				UtilityExpo.appendLogExpo("No more orphan badge number found");
				UtilityExpo.appendLog("Pushdata started");
				UtilityExpo.appendLogExpo("Pushdata started");
				UtilityExpo.appendLog("Reconciliation process stopped");
				UtilityExpo.appendLogExpo("Reconciliation process stopped");

				// Without a network connection the push is skipped, and stopPush restores the flag
				// and releases the wake lock.
				if (UtilityExpo.isNetworkAvailable(context)) {	
					// Stored in the field so that gotPushResult can walk the same list by index.
					arrayList = databaseHandler.getPushAllList();
					// Each run's request count starts at 0 with its list.
					noOfRequest = 0;
					if(arrayList.size() > 0)
					{
						// Starts the chain: getRequest sends one lead, and gotPushResult sends the
						// next from inside its own call, so the whole list goes out through nested
						// calls.
						getRequest(arrayList.get(0));
					}
					else
					{
						stopPush();
					}
				} else {
					stopPush();
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
			UtilityExpo.appendLogExpo("Crashed :41 "+e.getMessage());
		}
		catch (InterruptedException e) {
			e.printStackTrace();
			UtilityExpo.appendLogExpo("Crashed :42 "+e.getMessage());
		}

	}

	/**
	 * Sends one lead as a one-element pushArray. Before sending, it sets lengthPush to 1 and puts
	 * that lead's badge alone in badgePush, because gotPushResult reads both to decide which row
	 * to mark synced. It also advances noOfRequest, so the following call takes the next lead.
	 */
	private void getRequest(Attendee attendee) {
		try {
			JSONArray arrayObj = new JSONArray();
			JSONObject obj = new JSONObject();
			lengthPush = 1;
			noOfRequest = noOfRequest + 1;
			badgePush.clear();

			badgePush.add(attendee.getBadgeNumber());

			obj.put("reg_key", attendee.getRegKey());
			obj.put("local_reg_key", attendee.getLocalRegKey());
			obj.put("badgeNumber"	, attendee.getBadgeNumber());
			obj.put("firstName"	, attendee.getFirstName());
			obj.put("lastName"		, attendee.getLastName());
			obj.put("company"		, attendee.getCompany());
			obj.put("title"			, attendee.getTitle());
			obj.put("address1"		, attendee.getAddress1());
			obj.put("address2"		, attendee.getAddress2());
			obj.put("city"			, attendee.getCity());
			obj.put("state"			, attendee.getState());
			obj.put("postalCode"	, attendee.getPostalCode());
			obj.put("nation"		, attendee.getNation());
			obj.put("workPhone"	, attendee.getWorkPhone());
			obj.put("workPhoneExt", attendee.getWorkPhoneExt());
			obj.put("faxNumber"	, attendee.getFaxNumber());
			obj.put("mobilePhone"	, attendee.getMobilePhone());
			obj.put("emailAddress"	, attendee.getEmailAddress());
			obj.put("webURL"		, attendee.getWebURL());
			obj.put("regType"		, attendee.getRegType());
			obj.put("actionCodes"	, attendee.getActionCodes());
			obj.put("note"			, attendee.getNote());
			obj.put("dateModified"		, attendee.getDateMod());
			obj.put("dateCreated"		, attendee.getDateCre());
			obj.put("active"		, attendee.getActive());

			arrayObj.put(obj);

			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("method", "PushData"));
			nameValuePairs.add(new BasicNameValuePair("returnFormat", "json"));
			nameValuePairs.add(new BasicNameValuePair("authToken", preferences.getString(context.getResources().getString(R.string.pref_auth_id_value), "")));
			nameValuePairs.add(new BasicNameValuePair("pushArray", arrayObj.toString()));

			System.out.println(TAG+" Request --> "+arrayObj.toString());
			String response = WebAPIRequest.performRequestAsString(context, nameValuePairs, false);

			// Handling the result, including sending the next lead, finishes before this returns,
			// so the one-second pause below runs once per lead as the nested calls unwind.
			gotPushResult(response);

			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Parses the reply as an object and compares NUMBERSUCCESSFUL with lengthPush. Only on a match
	 * does it mark the badges in badgePush synced with the current date, send the next lead if one
	 * remains, and save the last sync time. A mismatch, a parse error or a missing key marks
	 * nothing, and stopPush runs in the finally block in every case.
	 */
	private void gotPushResult(String result) {
		try {
			JSONObject response = new JSONObject(result);

			System.out.println(TAG+" Response --> "+result);
			int success = response.getInt("NUMBERSUCCESSFUL");

			ContentValues values = new ContentValues();
			

			// If startPush sent 4 leads, a reply of 4 marks all four and a reply of 3 marks none.
			if(success == lengthPush)
			{
				// success equals badgePush.size() here, because badgePush holds exactly the badges
				// that were sent, in the same order.
				for (int i = 0; i < success; i++) {
					values.put("dateSyned"	, UtilityExpo.getDate());
					values.put("synced"	, 1); 

					// logUpdateLead is called once per matching reply, before the first row is
					// updated.
					if(i==0)
						databaseHandler.logUpdateLead();
					
					databaseHandler.updateRow(context, values, badgePush.get(i));

				}
				
				
				// Emptied once its badges are marked, so the next request starts with only its own
				// badge.
				badgePush.clear();
				
				
				// When this reply was for the last lead, noOfRequest equals the list size and the
				// chain ends here.
				if(noOfRequest < arrayList.size())
				{
					getRequest(arrayList.get(noOfRequest));
				}
				
				// Written after the nested sends return, so in the per-lead chain the innermost
				// call writes first and each outer level then overwrites the value with its own
				// time.
				SharedPreferences.Editor editor = preferences.edit();
				editor.putString(context.getResources().getString(R.string.pref_last_sync_value), UtilityExpo.getDate());
				editor.commit();

				
			}

		} catch (JSONException e) {
			e.printStackTrace();
			UtilityExpo.appendLogExpo("Crashed :43 "+e.getMessage());
		}catch (Exception e) {
			e.printStackTrace();
			UtilityExpo.appendLogExpo("Crashed :44 "+e.getMessage());

		}
		finally {
			// Runs at every level of the per-lead chain as it unwinds, so stopPush is called once
			// for each reply handled.
			stopPush();
		}

	}

	/**
	 * Sends every pending lead in one PushData request, filling badgePush in the same order as the
	 * array so that gotPushResult can mark the leads by index. With an empty list it calls
	 * stopPush; without a network connection it does stopPush's work inline.
	 */
	private void startPush()
	{
		
		UtilityExpo.appendLog("Pushdata started");
		UtilityExpo.appendLogExpo("Pushdata started");
		UtilityExpo.appendLog("Reconciliation process stopped");
		UtilityExpo.appendLogExpo("Reconciliation process stopped");

				
				try {
					if (UtilityExpo.isNetworkAvailable(context)) {
						
						try {
							// This local list is separate from the arrayList field.
							ArrayList<Attendee> arrayList = databaseHandler.getPushAllList();
							if(arrayList.size() > 0)
							{
								JSONArray arrayObj = new JSONArray();

								// Set to the whole list size, so gotPushResult marks leads only
								// when the server reports every one of them.
								lengthPush = arrayList.size();
								

								badgePush.clear();
								for (int i = 0; i < lengthPush; i++) {
									JSONObject obj = new JSONObject();
									Attendee attendee = arrayList.get(i);

									badgePush.add(attendee.getBadgeNumber());

									obj.put("reg_key", attendee.getRegKey());
									obj.put("local_reg_key", attendee.getLocalRegKey());
									obj.put("badgeNumber", attendee.getBadgeNumber());
									obj.put("firstName", attendee.getFirstName());
									obj.put("lastName", attendee.getLastName());
									obj.put("company", attendee.getCompany());
									obj.put("title", attendee.getTitle());
									obj.put("address1", attendee.getAddress1());
									obj.put("address2", attendee.getAddress2());
									obj.put("city", attendee.getCity());
									obj.put("state", attendee.getState());
									obj.put("postalCode", attendee.getPostalCode());
									obj.put("nation", attendee.getNation());
									obj.put("workPhone", attendee.getWorkPhone());
									obj.put("workPhoneExt", attendee.getWorkPhoneExt());
									obj.put("faxNumber", attendee.getFaxNumber());
									obj.put("mobilePhone", attendee.getMobilePhone());
									obj.put("emailAddress", attendee.getEmailAddress());
									obj.put("webURL", attendee.getWebURL());
									obj.put("regType", attendee.getRegType());
									obj.put("actionCodes", attendee.getActionCodes());
									obj.put("note", attendee.getNote());
									obj.put("dateModified", attendee.getDateMod());
									obj.put("dateCreated", attendee.getDateCre());
									obj.put("active", attendee.getActive());

									arrayObj.put(obj);
								}
								

								List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
								nameValuePairs.add(new BasicNameValuePair("method", "PushData"));
								nameValuePairs.add(new BasicNameValuePair("returnFormat", "json"));
								nameValuePairs.add(new BasicNameValuePair("authToken", preferences.getString(context.getResources().getString(R.string.pref_auth_id_value), "")));
								nameValuePairs.add(new BasicNameValuePair("pushArray", arrayObj.toString()));

								String response = WebAPIRequest.performRequestAsString(context, nameValuePairs, false);

								gotPushResult(response);

								Thread.sleep(1000);
							}
							else
							{
								stopPush();
							}



						} catch (JSONException e) {
							e.printStackTrace();
							UtilityExpo.appendLogExpo("Crashed :45 "+e.getMessage());

						}
					} else {
						UtilityExpo.appendLog("Pushdata  stopped");
						UtilityExpo.appendLogExpo("Pushdata  stopped");

						// The same steps as stopPush, done inline; onHandleIntent's finally block
						// then resets the flag and releases the wake lock again.
						ReconcilAlarmReceiver.completeWakefulIntent(intent);

						SharedPreferences.Editor editor = preferences.edit();
						editor.putBoolean(context.getResources().getString(R.string.pref_recon), true);
						editor.commit();
					}
				} catch (Exception e) {
					e.printStackTrace();
					UtilityExpo.appendLogExpo("Crashed :46 "+e.getMessage());

				}

	}
	
	/**
	 * Logs the stop, releases the wake lock for the stored intent and sets pref_recon back to
	 * true. In one run this can happen several times: from each level of gotPushResult, and again
	 * through the same steps in onHandleIntent's finally block.
	 */
	private void stopPush()
	{
		UtilityExpo.appendLog("Pushdata  stopped");
		UtilityExpo.appendLogExpo("Pushdata  stopped");
		ReconcilAlarmReceiver.completeWakefulIntent(intent);

		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean(context.getResources().getString(R.string.pref_recon), true);
		editor.commit();
	}
}
