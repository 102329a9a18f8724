/*
 * Runs the screen shown after a badge scan: it takes the scanned text from the launching intent
 * and, for tab-separated PDF417, Aztec or QR data, splits it into lead fields and stores them. It
 * then fills the lead form from the local row or, if there is none, from a GetCustomerData server
 * request. The user ticks action-code rows and edits fields; Done writes the form to the row keyed
 * by the normalized badge with synced set to 0, then pushes unsynced leads one per request, and
 * resultPush marks each one synced and sends the next. The fields badge, values and the 0/1 tags
 * of the llChk rows carry state between these steps. Every exit goes through setResult with 98 or
 * 99.
 */
package com.syrilin.mxl.leadpod;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.syrilin.mxl.leadpod.db.DatabaseHandler;
import com.syrilin.mxl.leadpod.models.ActionCode;
import com.syrilin.mxl.leadpod.models.Attendee;
import com.syrilin.mxl.leadpod.utility.AllAysncTask;
import com.syrilin.mxl.leadpod.utility.PushResponse;
import com.syrilin.mxl.leadpod.utility.SyncAsyncResponse;
import com.syrilin.mxl.leadpod.utility.UtilityExpo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Class BadgeActivity.
 */
public class BadgeActivity extends Activity implements OnClickListener,SyncAsyncResponse,PushResponse {
	
	/** The context. */
	private Context context;
	
	private String TAG=BadgeActivity.class.getName();	
	
	/** The preferences. */
	private SharedPreferences preferences;
	
	/** The typeface. */
	private Typeface typeface;
	
	/** The progress bar. */
	private ProgressBar progressBar;
	
	/** The qualifier and name layouts. */
	private LinearLayout llQual,nameLinearLayout;
	
	/** The header and label text views. */
	private TextView backTextView,badgeTextView,doneTextView,lblQual;
	
	/** The sounds for known and unknown badges. */
	private MediaPlayer goodMp,badMp;
	
	/** The ll check. */
	private LinearLayout llChk[]=null;
	
	/** The lead detail edit texts. */
	private EditText notesEditText,firstEditText,lastEditText,compEditText,jobEditText,adrs1EditText,
					adrs2EditText,cityEditText,stateEditText,postEditText,workEditText,extEditText,
					mobEditText,faxEditText,emailEditText,webEditText;
	
	/** The badge. */
	private String badge="",badge_type="";
	/**
	 * Shared between the decode methods and the save: a decode method replaces it with the result
	 * of UtilityExpo.getContentValues, and saveBadgeDataToDatabase puts the form fields into
	 * whatever it holds then. Any key set earlier and not overwritten by the save is written
	 * again.
	 */
	private ContentValues values=new ContentValues();
	private DatabaseHandler databaseHandler;
	/**
	 * Sent back in each result with code 99, so the caller gets the mode it passed in; it stays
	 * false when the intent has no manualMode extra.
	 */
	private boolean flagManualMode=false;
	
	/** The array list. */
	private ArrayList<ActionCode> arrayList=null;
	/**
	 * lengthPush is the number of leads in the request in flight (getRequest always sets 1) and is
	 * compared with the server's NUMBERSUCCESSFUL. noOfRequest counts the requests sent and is
	 * also the index of the next entry of attendees to push.
	 */
	private int lengthPush=0,noOfRequest=0;
	/**
	 * Badge numbers of the request in flight, in the same order as the JSON array, so resultPush
	 * can map success index i to a row.
	 */
	private ArrayList<String> badgePush=new ArrayList<String>();
	
	/**
	 * Pending leads loaded once by pushLead; resultPush walks it with noOfRequest as the index.
	 */
	ArrayList<Attendee> attendees=new ArrayList<Attendee>();
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_scan_badge);
		// Writes a line to the app's own activity log each time this screen opens.
		UtilityExpo.appendLogExpo("Customer Acquired Screen");
		context=BadgeActivity.this;
		databaseHandler=new DatabaseHandler(context);
		// Both players are created once here and reused; playBuzzer starts one of them per lookup
		// result.
		goodMp=MediaPlayer.create(context, R.raw.good);
		badMp=MediaPlayer.create(context, R.raw.bad);
		preferences=getSharedPreferences(getResources().getString(R.string.pref), Context.MODE_PRIVATE);
		typeface=Typeface.createFromAsset(context.getAssets(), getResources().getString(R.string.font_cabin_reg));
		if (getIntent().hasExtra("manualMode")) {
			flagManualMode=getIntent().getBooleanExtra("manualMode", false);
		}
		// badge_type decides which decode method acts: only the one whose type name matches,
		// ignoring case, parses the badge. When it is empty, none of them does.
		if (getIntent().hasExtra("type_name")) {
			badge_type=getIntent().getStringExtra("type_name");
		}
		
		// The expiry is stored as epoch milliseconds. A missing preference reads as 0, i.e. the
		// start of 1970, so the current date compares greater and the expiration dialog is shown.
		long expirationDateTime=preferences.getLong(context.getResources().getString(R.string.pref_scn_exp), 0);
		Date expiryDate=new Date(expirationDateTime);
		Date currentDate=new Date();
		// On expiry no views are bound and no lookup runs; the screen can only close through the
		// dialog's OK button, which returns 99.
		if (currentDate.compareTo(expiryDate) > 0) {
			showExpirationMsg(context.getString(R.string.msg_title_warning), context.getString(R.string.msg_expiration_conference), context);
		}else {
			progressBar=(ProgressBar)findViewById(R.id.progressBar);
			llQual=(LinearLayout)findViewById(R.id.llQual);
			nameLinearLayout=(LinearLayout)findViewById(R.id.nameLinearLayout);
			backTextView=(TextView)findViewById(R.id.backTextView);
			badgeTextView=(TextView)findViewById(R.id.badgeTextView);
			doneTextView=(TextView)findViewById(R.id.doneTextView);			
			lblQual=(TextView)findViewById(R.id.lblQual);
			
			notesEditText=(EditText)findViewById(R.id.notesEditText);
			firstEditText=(EditText)findViewById(R.id.firstEditText);		
			lastEditText=(EditText)findViewById(R.id.lastEditText);
			compEditText=(EditText)findViewById(R.id.compEditText);
			jobEditText=(EditText)findViewById(R.id.jobEditText);
			adrs1EditText=(EditText)findViewById(R.id.adrs1EditText);
			adrs2EditText=(EditText)findViewById(R.id.adrs2EditText);
			cityEditText=(EditText)findViewById(R.id.cityEditText);
			stateEditText=(EditText)findViewById(R.id.stateEditText);
			postEditText=(EditText)findViewById(R.id.postEditText);
			workEditText=(EditText)findViewById(R.id.workEditText);
			extEditText=(EditText)findViewById(R.id.extEditText);
			mobEditText=(EditText)findViewById(R.id.mobEditText);
			faxEditText=(EditText)findViewById(R.id.faxEditText);
			emailEditText=(EditText)findViewById(R.id.emailEditText);
			webEditText=(EditText)findViewById(R.id.webEditText);
			// These flags pick the same code set as in saveBadgeDataToDatabase. The save reads row
			// i of llChk against value i of its own query, so the detail query and the value query
			// must return the codes in the same order and count.
			if (!UtilityExpo.FLAG_CUSTOM && UtilityExpo.FLAG_STANDARD) {
				arrayList=databaseHandler.selectCoreActionCodesDetails();
			}else if (UtilityExpo.FLAG_CUSTOM && !UtilityExpo.FLAG_STANDARD) {
				arrayList=databaseHandler.selectCustomActionCodesDetails();
			}else if (UtilityExpo.FLAG_CUSTOM && UtilityExpo.FLAG_STANDARD) {
				arrayList=databaseHandler.selectAllActionCodesDetails();
			}else {
				// With neither flag set there are no rows, the label is hidden and nothing can be
				// ticked.
				arrayList=null;
			}
			
			// Add Check Box
			if (arrayList!=null) {			
				lblQual.setVisibility(View.VISIBLE);
				int length=arrayList.size();
				// One row per action code; the row id and the array index are both i, which is how
				// the save matches rows to code values.
				llChk=new LinearLayout[length];
				final float scale=getResources().getDisplayMetrics().density;
				LayoutParams params=new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				for (int i = 0; i < length; i++) {
					llChk[i]=new LinearLayout(this);
					llChk[i].setId(i);
					llChk[i].setOrientation(LinearLayout.HORIZONTAL);
					// The tag is the selection state: 0 means off and 1 means on. The click
					// listener, setCheckboxes and the save all rely on it holding an Integer.
					llChk[i].setTag(0);
					// Toggles the row: a tag of 0 becomes 1 and shows radio_on, and a tag of 1
					// becomes 0 and shows radio_off, so two taps return a row to unticked.
					llChk[i].setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							LinearLayout l=(LinearLayout)v;
							int i=(Integer)l.getTag();
							// Child 0 is the text-less indicator view tvD, added first below; the
							// label tvT is child 1.
							TextView tv=(TextView)l.getChildAt(0);
							if (i == 0) {
								l.setTag(1);
								tv.setBackgroundResource(R.drawable.radio_on);
							}else {
								l.setTag(0);
								tv.setBackgroundResource(R.drawable.radio_off);
							}
						}
					});
					TextView tvD=new TextView(this);
					tvD.setBackgroundResource(R.drawable.radio_off);
					TextView tvT=new TextView(this);
					tvT.setTypeface(typeface);
					tvT.setText(arrayList.get(i).getName());
					tvT.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f);
					tvT.setTextColor(getResources().getColor(R.color.text_gray_dark));
					// Pads the label 10 dp from the indicator, converted to pixels by screen
					// density; at a density of 2.0 this is 20 px.
					tvT.setPadding((int)(10*scale), 0, 0, 0);
					// One params object is shared by every label, so all of them get the same
					// gravity and size.
					params.gravity=Gravity.CENTER_VERTICAL;
					tvT.setLayoutParams(params);
					llChk[i].addView(tvD);
					llChk[i].addView(tvT);
					// A 1-pixel-high divider is added after every row, including the last.
					View view=new View(this);
					LayoutParams param=new LayoutParams(
							LayoutParams.MATCH_PARENT, 1);
					view.setLayoutParams(param);
					view.setBackgroundColor(getResources().getColor(R.color.grey_copyright));
					llQual.addView(llChk[i]);
					llQual.addView(view);
				}
			}else {
				lblQual.setVisibility(View.GONE);
			}		

			// Called after the rows and edit texts exist, because the lookup fills the fields and
			// ticks rows through setCheckboxes.
			checkBadgeData();
			
			backTextView.setOnClickListener(this);
			doneTextView.setOnClickListener(this);
			
			backTextView.setTypeface(typeface);
			badgeTextView.setTypeface(typeface);		
			doneTextView.setTypeface(typeface);
			
			notesEditText.setTypeface(typeface);
			firstEditText.setTypeface(typeface);
			lastEditText.setTypeface(typeface);
			compEditText.setTypeface(typeface);
			jobEditText.setTypeface(typeface);
			adrs1EditText.setTypeface(typeface);
			adrs2EditText.setTypeface(typeface);
			cityEditText.setTypeface(typeface);
			stateEditText.setTypeface(typeface);
			postEditText.setTypeface(typeface);
			workEditText.setTypeface(typeface);
			extEditText.setTypeface(typeface);
			mobEditText.setTypeface(typeface);
			faxEditText.setTypeface(typeface);
			emailEditText.setTypeface(typeface);
			webEditText.setTypeface(typeface);
		}
	}

	/* (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		// Back returns 99 with the manual mode flag; Done saves and, if the save passes
		// validation, returns 98.
		switch (v.getId()) {
		case R.id.backTextView:
				Intent intentBack=new Intent();
				intentBack.putExtra("manualMode", flagManualMode);
				setResult(99, intentBack);
				finish();
			break;

		case R.id.doneTextView:
				saveBadgeDataToDatabase();
			break;
		}
	}
	
	/**
	 * Save badge data to database.
	 */
	private void saveBadgeDataToDatabase() {
		// Any exception is printed and logged, and the activity stays open with nothing returned.
		try {
			String actionCodes="";
			int i=0;
			ArrayList<String> codesArrayList=null;
			// Uses the same flag combination as onCreate, but these queries return the code values
			// that are stored, not the display details.
			if (!UtilityExpo.FLAG_CUSTOM && UtilityExpo.FLAG_STANDARD) {
				codesArrayList=databaseHandler.selectCoreActionCodesValue();
			}else if (UtilityExpo.FLAG_CUSTOM && !UtilityExpo.FLAG_STANDARD) {
				codesArrayList=databaseHandler.selectCustomActionCodesValue();
			}else if (UtilityExpo.FLAG_CUSTOM && UtilityExpo.FLAG_STANDARD) {
				codesArrayList=databaseHandler.selectActionCodesValue();
			}else {
				codesArrayList=null;
			}
			
			if (codesArrayList!=null) {
				// Stores the count in a shared static, which also sets how many llChk rows the
				// loop below reads.
				UtilityExpo.TOTAL_CHECKBOX_COL=codesArrayList.size();
			}else {
				UtilityExpo.TOTAL_CHECKBOX_COL=0;
			}		
			
			// Builds a comma-separated list of the ticked codes with a trailing comma. Rows 0 and
			// 2 ticked with values A, B, C gives "A,C,", which is trimmed to "A,C" below.
			for (i = 0; i < UtilityExpo.TOTAL_CHECKBOX_COL; i++) {
				int tag=(Integer)llChk[i].getTag();
				if (tag == 1) {
					actionCodes=actionCodes+codesArrayList.get(i)+",";
				}
			}
			int length=actionCodes.length();
			// The hot and call flags are only written when at least one code is ticked. With none
			// ticked, values keeps whatever those keys already held.
			if (length > 0) {
				actionCodes=actionCodes.substring(0, length-1);
				// Substring test on the joined codes: hot is 1 if this fixed key is among the
				// selected codes, else 0; call below is set the same way from the second key.
				if (actionCodes.contains("28697B32-316C-4A49-BA86-0C861C8BF969")) {
					values.put("hot", 1);
				}else {
					values.put("hot", 0);
				}
				if (actionCodes.contains("526366D6-C8A6-46E3-A376-85AB4247CB71")) {
					values.put("call", 1);
				}else {
					values.put("call", 0);
				}
			}		
			String note=notesEditText.getText().toString().trim();					
			String fName=firstEditText.getText().toString().trim();
			String lName=lastEditText.getText().toString().trim();
			String cmpny=compEditText.getText().toString().trim();
			String title=jobEditText.getText().toString().trim();
			String adrs1=adrs1EditText.getText().toString().trim();
			String adrs2=adrs2EditText.getText().toString().trim();
			String city=cityEditText.getText().toString().trim();
			String state=stateEditText.getText().toString().trim();
			String post=postEditText.getText().toString().trim();
			String work=workEditText.getText().toString().trim();
			String ext=extEditText.getText().toString().trim();
			String mob=mobEditText.getText().toString().trim();
			String fax=faxEditText.getText().toString().trim();
			String email=emailEditText.getText().toString().trim();
			String web=webEditText.getText().toString().trim();
			
			// The name check only applies when FLAG_FIRST_LAST_NAME is set; otherwise any pair of
			// names, including two empty ones, passes.
			boolean validateFirstLastname=true;
			if (UtilityExpo.FLAG_FIRST_LAST_NAME) {
				if (fName.length() > 0 && lName.length() > 0) {
					validateFirstLastname=true;
				}else {
					validateFirstLastname=false;
				}
			}
			
			if (validateFirstLastname) {
				values.put("actionCodes", actionCodes);
				values.put("note", note);
				values.put("firstName", fName);				
				values.put("lastName", lName);
				values.put("company", cmpny);
				values.put("title", title);
				values.put("address1", adrs1);
				values.put("address2", adrs2);
				values.put("city", city);
				values.put("state", state);
				values.put("postalCode", post);
				values.put("workPhone", work);
				// The extension is passed through UtilityExpo.getExtension before storing, while
				// every other field is stored as trimmed text.
				values.put("workPhoneExt", UtilityExpo.getExtension(ext));
				values.put("dateModified", UtilityExpo.getDateEas());
				values.put("mobilePhone", mob);
				values.put("faxNumber", fax);
				values.put("emailAddress", email);
				values.put("webURL", web);
				values.put("acq", 1);
				values.put("active", "1");
				// A synced value of 0 leaves the row for the push; resultPush later sets synced to
				// 1 and writes dateSyned for it.
				values.put("synced", 0);
				// The row is updated before pushLead runs, so the pending-lead query inside
				// pushLead reads the values just saved.
				databaseHandler.updateRow(context, values, badge);
				pushLead();
				// Counter kept in preferences: it goes up only while it is at most 3, so it stops
				// at 4 (0, 1, 2, 3 each move one higher, and 4 stays).
				int inc=preferences.getInt(getResources().getString(R.string.pref_rec), 0);
				if (inc <= 3) {
					Editor editor=preferences.edit();
					editor.putInt(getResources().getString(R.string.pref_rec), ++inc);
					editor.commit();
				}					
						
				Intent intent=new Intent();
				// When both names are empty the caller gets the badge number as the display name;
				// otherwise it gets "first last".
				if (fName.equalsIgnoreCase("") && lName.equalsIgnoreCase("")) {
					intent.putExtra("name", badge);
				}else {
					intent.putExtra("name", fName+" "+lName);
				}
				
				intent.putExtra("badge_num", badge);			
				setResult(98, intent);
				finish();
			}else {
				// Picks the message by which name is missing; both missing gives the combined
				// message.
				if (fName.length() == 0 && lName.length() == 0) {
					UtilityExpo.showDialogMsg(false,getString(R.string.alertEnterFirstNameLastName),BadgeActivity.this);
				}else if (fName.length() == 0) {
					UtilityExpo.showDialogMsg(false,getString(R.string.alertEnterFirstName),BadgeActivity.this);
				}else if (lName.length() == 0) {
					UtilityExpo.showDialogMsg(false,getString(R.string.alertEnterLastName),BadgeActivity.this);
				}
			}			
		} catch (Exception e) {
			e.printStackTrace();
			UtilityExpo.appendLogExpo("Crashed :69 "+e.getMessage());
		}		
	}

	
	/**
	 * Reads the scanned badge, stores any encoded lead data and looks it up.
	 */
	private void checkBadgeData() {
		try {
			// Without a badgeName extra nothing is looked up; the screen logs the case and returns
			// 99 at once.
			if (getIntent().getStringExtra("badgeName")!=null) {
				badge=getIntent().getStringExtra("badgeName");
				// All three decoders are called, but each acts only when the text contains a tab
				// and badge_type equals its own type name. The three names differ, so at most one
				// of them parses.
				checkBadgeIsPDF417();
				checkBadgeIsAztec();
				checkBadgeIsQR();
				// Normalizes the badge in every case, including a plain scan without tabs that no
				// decoder touched.
				badge=UtilityExpo.getBadgeNumber(badge);
				// Offline, handleInternetAlertFlag either shows the connection dialog or goes
				// straight to the local lookup, depending on the stored offline flag.
				if (!UtilityExpo.isNetworkAvailable(context)) {
					handleInternetAlertFlag(true);
				}else {
					checkBadgeOnDatabase();
				}			
			}else {
				UtilityExpo.appendLogExpo("Crashed : Badge is Null");
				Intent intent=new Intent();
				intent.putExtra("manualMode", flagManualMode);
				setResult(99, intent);
				finish();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			UtilityExpo.appendLogExpo("Crashed :A- "+ex.getMessage());
		}
	}
	
	/**
	 * Pushes the unsynced leads to the server when online.
	 */
	@SuppressLint("NewApi")
	private void pushLead() {
		// Sends only the first pending lead here; each successful resultPush sends the next one,
		// indexed by noOfRequest. With three pending, requests go out for index 0, then 1, then 2,
		// and the chain stops when noOfRequest reaches 3.
		if (databaseHandler.isNotSynced()) {
			if (UtilityExpo.isNetworkAvailable(context)) {
				attendees=databaseHandler.getNeedToSyncAttendees();				
				if (attendees.size() > 0) {
					getRequest(attendees.get(0));
				}
			}			
		}
	}

	public void getRequest(Attendee attendee){
		try {
			JSONArray jsonArray=new JSONArray();
			// One lead per request, so resultPush expects NUMBERSUCCESSFUL to be exactly 1.
			lengthPush=1;
			noOfRequest++;
			UtilityExpo.insertIntoLog(databaseHandler, "ActivityLogTypeButtonClick",
					"Pushing "+noOfRequest+" attendees from BadgeScreen" , "Pushing from BadgeScreen");
			// badgePush is rebuilt for each request so that its index 0 is this lead's badge when
			// the response arrives.
			badgePush=new ArrayList<String>();
			badgePush.clear();
			JSONObject jsonObject=new JSONObject();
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

			// Removes every "NO_KEY" text from the codes before sending; "NO_KEYA1" becomes "A1",
			// and the stored row keeps the original text.
			if (attendee.getActionCodes().contains("NO_KEY")) {
				jsonObject.put("actionCodes", attendee.getActionCodes().replace("NO_KEY", ""));
			}else {
				jsonObject.put("actionCodes", attendee.getActionCodes());
			}
			jsonObject.put("note", attendee.getNote());
			jsonObject.put("dateModified", attendee.getDateMod());
			jsonObject.put("dateCreated", attendee.getDateCre());
			jsonObject.put("active", attendee.getActive());
			jsonArray.put(jsonObject);
			List<NameValuePair> nameValuePairs=new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("method", "PushData"));
			nameValuePairs.add(new BasicNameValuePair("returnFormat", "json"));
			// The auth token comes from preferences; if none is stored an empty string is sent.
			nameValuePairs.add(new BasicNameValuePair("authToken", 
					preferences.getString(getResources().getString(R.string.pref_auth_id_value), "")));
			nameValuePairs.add(new BasicNameValuePair("pushArray", jsonArray.toString()));
			
			// The task is given request code 1 and this activity as its callback target; the lead
			// lookup uses a different constructor with code 4.
			new AllAysncTask(context, 1, nameValuePairs, BadgeActivity.this).execute();
		} catch (JSONException e) {
			e.printStackTrace();
			UtilityExpo.appendLogExpo("Crashed :105 "+e.getMessage());
		}
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onBackPressed()
	 */
	@Override
	public void onBackPressed() {
		// The system back key only works while the back label is visible. After playBuzzer(true)
		// hides it for a known badge, back is ignored and the screen closes only through Done.
		if (backTextView.getVisibility() == View.VISIBLE) {
			Intent intentBack=new Intent();
			intentBack.putExtra("manualMode", flagManualMode);
			setResult(99, intentBack);
			finish();
		}		
	}
	
	/**
	 * Check badge on local database.
	 */
	private void checkBadgeOnDatabase() {
		// A local row is used as is and no server request is made; only when no row is found does
		// the lookup go to the server.
		Attendee attendee=databaseHandler.selectAttendee(badge);
		if (attendee!=null) {
			Log.d("Badge", " Check With LocalDB "+attendee.toString());
			String state=attendee.getState();
			stateEditText.setText(state);
			
			String ext=attendee.getWorkPhoneExt();
			extEditText.setText(ext);
			
			String workPhone=attendee.getWorkPhone();
			workEditText.setText(workPhone);
			
			String mobilePhone=attendee.getMobilePhone();
			mobEditText.setText(mobilePhone);
			
			String webURL=attendee.getWebURL();
			webEditText.setText(webURL);
			
			String address2=attendee.getAddress2();
			adrs2EditText.setText(address2);
			
			String firstName=attendee.getFirstName();
			firstEditText.setText(firstName);
			
			String postalCode=attendee.getPostalCode();
			postEditText.setText(postalCode);
			
			String address1=attendee.getAddress1();
			adrs1EditText.setText(address1);
			
			String emailAddress=attendee.getEmailAddress();
			emailEditText.setText(emailAddress);
			
			String company=attendee.getCompany();
			compEditText.setText(company);
			
			String note=attendee.getNote();
			notesEditText.setText(note);
			
			String city=attendee.getCity();
			cityEditText.setText(city);
			
			String faxNumber=attendee.getFaxNumber();
			faxEditText.setText(faxNumber);
			
			String title=attendee.getTitle();
			jobEditText.setText(title);
			
			String lastName=attendee.getLastName();
			lastEditText.setText(lastName);

			// The header shows "first last", or "Badge: " plus the number when both names are
			// blank after trimming.
			if ((firstName+lastName).trim().equalsIgnoreCase("")) {
				badgeTextView.setText("Badge: "+badge);
			}else {
				badgeTextView.setText(firstName+" "+lastName);
			}
			String actionCodes=attendee.getActionCodes();
			// Ticks the rows for the stored codes before the form is shown as ready.
			setCheckboxes(actionCodes);
			doneTextView.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.GONE);	
			setRedNameCont(firstName, lastName, workPhone, emailAddress);
			playBuzzer(true);
			// The success entry is written to the activity log only when a network is available,
			// even though the data came from the local database.
			if (UtilityExpo.isNetworkAvailable(context)) {
				UtilityExpo.insertIntoLog(databaseHandler, "ActivityLogTypeApiCall",
						"Success fetching badge "+badge, "fetchCustomerByBadgeNumber API Call");
			}
		}else {
			checkBadgeWithServer();
		}
	}
	
	/**
	 * Check badge with server.
	 */
	private void checkBadgeWithServer() {
		// Asks the server for this one badge with pullAllRecords set to no; the answer comes back
		// as JSON through resultSync.
		if (UtilityExpo.isNetworkAvailable(context)) {
			Log.d("Badge", " Check With Server");
			List<NameValuePair> nameValuePairs=new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("method", "GetCustomerData"));
			nameValuePairs.add(new BasicNameValuePair("returnFormat", "json"));
			nameValuePairs.add(new BasicNameValuePair("authToken", 
					preferences.getString(getString(R.string.pref_auth_id_value), "")));
			nameValuePairs.add(new BasicNameValuePair("badgeNumber", badge));
			nameValuePairs.add(new BasicNameValuePair("pullAllRecords", "no"));
			new AllAysncTask(context, nameValuePairs, BadgeActivity.this, 4,true).execute();
		}else {
			// Offline with no local row the badge counts as unknown; the alert is called with
			// flagFurtherProcess false, so dismissing it does not start another lookup.
			playBuzzer(false);
			handleInternetAlertFlag(false);
		}	
	}
	
	/**
	 * Sets the checkboxes.
	 *
	 * @param actionCodes the new checkboxes
	 */
	private void setCheckboxes(String actionCodes) {
		// Without a code set (neither flag) there are no checkboxes to mark.
		if (arrayList!=null && actionCodes!=null && !actionCodes.equalsIgnoreCase("")) {
			// Splits on commas with any spaces around them, so "A , B" gives ["A", "B"]. Each code
			// is compared with the key of every row, and every matching row is ticked.
			List<String> list=Arrays.asList(actionCodes.split("\\s*,\\s*"));
			int length=list.size();
			if (length>0) {
				for (int i = 0; i < length; i++) {
					for (int j = 0; j < arrayList.size(); j++) {
						if (arrayList.get(j).getKey().equals(list.get(i))) {
							llChk[j].getChildAt(0).setBackgroundResource(R.drawable.radio_on);
							llChk[j].setTag(1);
						}					
					}
				}	
				// The code list is cleared and set to null after the first marking, so any later
				// call returns at once; the save does not use this list, it runs its own value
				// query.
				arrayList.clear();
				arrayList=null;
			}
		}			
	}	
	
	/**
	 * Play buzzer.
	 *
	 * @param isKnownBadge the is known badge
	 */
	private void playBuzzer(boolean isKnownBadge) {
		// For a known badge the back label is hidden and the good sound plays. For an unknown one
		// the form is reset to name hints with "Badge: n" in the header, Done and Back are shown,
		// the bad sound plays and the unknown-badge dialog opens.
		if (isKnownBadge) {
			backTextView.setVisibility(View.INVISIBLE);
			goodMp.start();
		}else {
			setRedNameCont("", "", "", "");
			badgeTextView.setText("Badge: "+badge);
			progressBar.setVisibility(View.GONE);
			doneTextView.setVisibility(View.VISIBLE);
			backTextView.setVisibility(View.VISIBLE);
			badMp.start();
			showDialogForUnknownBadge(BadgeActivity.this);
		}
		((Vibrator)getSystemService(VIBRATOR_SERVICE)).vibrate(100);
	}
	
	/**
	 * Sets the red name cont.
	 *
	 * @param fName the f name
	 * @param lName the l name
	 * @param phone the phone
	 * @param email the email
	 */
	private void setRedNameCont(String fName, String lName, String phone, String email) {
		// Each flag starts true and is cleared when its name is present. With "Ann" and "" only
		// the last-name hint turns red, and the name block gets a red border because one flag is
		// still true.
		boolean flagNameF=true,flagNameL=true;
		
		// Hints and border only change when names are required; the border is never set back to
		// another background here.
		if (UtilityExpo.FLAG_FIRST_LAST_NAME) {
			if (fName.equalsIgnoreCase("")) {
				firstEditText.setHint(Html.fromHtml("<font color='#FF0000'>First Name</font>"));
			}else {
				firstEditText.setHint("First Name");
				flagNameF=false;
			}
			if (lName.equalsIgnoreCase("")) {
				lastEditText.setHint(Html.fromHtml("<font color='#FF0000'>Last Name</font>"));
			}else {
				lastEditText.setHint("Last Name");
				flagNameL=false;
			}
			
			if (flagNameF || flagNameL) {
				nameLinearLayout.setBackgroundResource(R.drawable.round_border_red);
			}	
		}		
		
		if (phone.equalsIgnoreCase("")) {
			workEditText.setHint("Work Phone Number");
		}else {
			workEditText.setHint("Work Phone Number");
		}
		if (email.equalsIgnoreCase("")) {
			emailEditText.setHint("Email Address");
		}else {
			emailEditText.setHint("Email Address");
		}
	}	
	
	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Show dialog for unknown badge.
	 *
	 * @param context the context
	 */
	private void showDialogForUnknownBadge(Context context){
		// Fonts are loaded from assets on each call rather than reusing the field typeface.
		Typeface typeface=Typeface.createFromAsset(context.getAssets(), context.getResources().getString(R.string.font_cabin_reg));
		Typeface typefaceBold=Typeface.createFromAsset(context.getAssets(), context.getResources().getString(R.string.font_cabin_bold));
		final Dialog dialog=new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_unknown_badge);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		// Touches outside the dialog do not close it, so the user has to choose one of its three
		// buttons.
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		Button cancelScanButton=(Button)dialog.findViewById(R.id.cancelScanButton);
		Button scanAgainButton=(Button)dialog.findViewById(R.id.scanAgainButton);
		Button keepScanButton=(Button)dialog.findViewById(R.id.keepScanButton);
		
		cancelScanButton.setTypeface(typeface);
		scanAgainButton.setTypeface(typeface);
		keepScanButton.setTypeface(typefaceBold);
		
		cancelScanButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Returns 98 with no intent, so unlike a save the caller gets neither a name nor a
				// badge number.
				dialog.dismiss();
				setResult(98);
				finish();
			}
		});		
		
		scanAgainButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Returns 99 with the manual mode flag, the same result as the Back label.
				dialog.dismiss();
				Intent intent=new Intent();
				intent.putExtra("manualMode", flagManualMode);
				setResult(99, intent);
				finish();
			}
		});		
		
		keepScanButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Only closes the dialog, leaving the form open so the unknown badge can be filled
				// in and saved with Done.
				dialog.dismiss();
			}
		});
	}
	
	/**
	 * Handle internet alert flag.
	 *
	 * @param flagFurtherProcess the flag further process
	 */
	private void handleInternetAlertFlag(boolean flagFurtherProcess) {
		try {
			// The dialog shows only while the offline flag is false, and showing it sets the flag
			// to true. Later calls then skip it: with flagFurtherProcess true they go straight to
			// the local lookup, and with false they do nothing.
			boolean offlineFlag=preferences.getBoolean(getResources().getString(R.string.pref_offline_flag), false);
			if (!offlineFlag) {
				showInternetDialogMsg(false, context.getString(R.string.internet_connection_server), context,flagFurtherProcess);
			}else {
				if (flagFurtherProcess) {
					checkBadgeOnDatabase();
				}				
			}
		}catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Show internet dialog msg.
	 *
	 * @param flag the flag
	 * @param msg the msg
	 * @param context the context
	 * @param flagFurtherProcess the flag further process
	 */
	private void showInternetDialogMsg(boolean flag,String msg, Context context,final boolean flagFurtherProcess) {
		Typeface typeface=Typeface.createFromAsset(context.getAssets(), context.getResources().getString(R.string.font_cabin_reg));
		Typeface typefaceBold=Typeface.createFromAsset(context.getAssets(), context.getResources().getString(R.string.font_cabin_bold));
		final Dialog dialog=new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_error);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		// Not cancelable, so the OK button is the only way out; it decides whether the local
		// lookup runs.
		dialog.setCancelable(false);
		dialog.show();
		Editor editor=preferences.edit();
		// Set as soon as the dialog is shown, which stops handleInternetAlertFlag from opening it
		// again.
		editor.putBoolean(getResources().getString(R.string.pref_offline_flag), true);
		editor.commit();
		// Callers in this class pass false, so the header keeps the visibility it has in the
		// layout.
		if (flag) {
			TextView headerTextView=(TextView)dialog.findViewById(R.id.headerTextView);
			headerTextView.setVisibility(View.VISIBLE);
			headerTextView.setTypeface(typefaceBold);
		}
	
		TextView msgTextView=(TextView)dialog.findViewById(R.id.msgTextView);
		msgTextView.setText(msg);
		msgTextView.setTypeface(typeface);
		Button okButton=(Button)dialog.findViewById(R.id.okButton);
		okButton.setOnClickListener(new OnClickListener() {		
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// Offline, the trace runs OK, then checkBadgeOnDatabase; with no row it reaches
				// checkBadgeWithServer, which plays the unknown-badge path and calls
				// handleInternetAlertFlag(false). The flag is now true, so no second dialog opens.
				if (flagFurtherProcess) {
					checkBadgeOnDatabase();
				}
			}
		});
	}	
	
	/**
	 * Show expiration msg.
	 *
	 * @param header the header
	 * @param msg the msg
	 * @param context the context
	 */
	private void showExpirationMsg(String header,String msg, Context context) {
		// Also built from the error layout, but the header is always shown and OK always returns
		// 99, so an expired setup never reaches the form.
		Typeface typeface=Typeface.createFromAsset(context.getAssets(), context.getResources().getString(R.string.font_cabin_reg));
		Typeface typefaceBold=Typeface.createFromAsset(context.getAssets(), context.getResources().getString(R.string.font_cabin_bold));
		final Dialog dialog=new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_error);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		dialog.setCancelable(false);
		dialog.show();
			TextView headerTextView=(TextView)dialog.findViewById(R.id.headerTextView);
			headerTextView.setVisibility(View.VISIBLE);
			headerTextView.setText(header);
			headerTextView.setTypeface(typefaceBold);		
		TextView msgTextView=(TextView)dialog.findViewById(R.id.msgTextView);
		msgTextView.setText(msg);
		msgTextView.setTypeface(typeface);
		Button okButton=(Button)dialog.findViewById(R.id.okButton);
		okButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
					dialog.dismiss();						
					Intent intent=new Intent();
					intent.putExtra("manualMode", flagManualMode);
					setResult(99, intent);
					finish();
			}
		});	
	}	

	/* (non-Javadoc)
	 * @see com.syrilin.mxl.leadpod.utility.SyncAsyncResponse#resultSync(java.lang.String)
	 */
	@Override
	public void resultSync(String result) {
		// A null or empty reply is treated as an unknown badge.
		if (result!=null && !result.equalsIgnoreCase("")) {
			try {
				JSONArray jsonArray=new JSONArray(result);
				Log.d("Badge", "jsonArray "+jsonArray.toString());
				int length=jsonArray.length();
				if (length > 0) {
					// Only the first object of the array is used; an empty array falls through to
					// the unknown-badge path.
					JSONObject jsonObject=jsonArray.getJSONObject(0);
					// getString throws if a key is missing. The catch then plays the unknown-badge
					// path, while the fields filled before that key keep their values.
					String state=jsonObject.getString("state");
					stateEditText.setText(state);
					
					String ext=jsonObject.getString("workPhoneExt");
					extEditText.setText(ext);
					
					String workPhone=jsonObject.getString("workPhone");
					workEditText.setText(workPhone);
					
					String mobilePhone=jsonObject.getString("mobilePhone");
					mobEditText.setText(mobilePhone);
					
					String webURL=jsonObject.getString("webURL");
					webEditText.setText(webURL);
					
					String address2=jsonObject.getString("address2");
					adrs2EditText.setText(address2);
					
					String firstName=jsonObject.getString("firstName");
					firstEditText.setText(firstName);
					
					String postalCode=jsonObject.getString("postalCode");
					postEditText.setText(postalCode);
					
					String address1=jsonObject.getString("address1");
					adrs1EditText.setText(address1);
					
					String emailAddress=jsonObject.getString("emailAddress");
					emailEditText.setText(emailAddress);
					
					String company=jsonObject.getString("company");
					compEditText.setText(company);
					
					String note=jsonObject.getString("note");
					notesEditText.setText(note);
					
					String city=jsonObject.getString("city");
					cityEditText.setText(city);
					
					String faxNumber=jsonObject.getString("faxNumber");
					faxEditText.setText(faxNumber);
					
					String title=jsonObject.getString("title");
					jobEditText.setText(title);
					
					String lastName=jsonObject.getString("lastName");
					lastEditText.setText(lastName);

					if ((firstName+lastName).trim().equalsIgnoreCase("")) {
						badgeTextView.setText("Badge: "+badge);
					}else {
						badgeTextView.setText(firstName+" "+lastName);
					}
					String actionCodes=jsonObject.getString("actionCodes");
					setCheckboxes(actionCodes);
					doneTextView.setVisibility(View.VISIBLE);
					progressBar.setVisibility(View.GONE);	
					setRedNameCont(firstName, lastName, workPhone, emailAddress);
					playBuzzer(true);
					UtilityExpo.insertIntoLog(databaseHandler, "ActivityLogTypeApiCall",
							"Success fetching badge "+badge, "fetchCustomerByBadgeNumber API Call");
				}else {
					playBuzzer(false);
				}
			} catch (JSONException e) {
				playBuzzer(false);
				e.printStackTrace();
				UtilityExpo.appendLogExpo("Crashed :70 "+e.getMessage());
			}
		}else {
			playBuzzer(false);
		}
	}

	/* (non-Javadoc)
	 * @see com.syrilin.mxl.leadpod.utility.PushResponse#resultPush(java.lang.String)
	 */
	@SuppressLint("NewApi")
	@Override
	public void resultPush(String result) {
		try {
			if (result!=null && !result.isEmpty()) {
				JSONObject jsonObject = new JSONObject(result);
				if (jsonObject.has("NUMBERSUCCESSFUL")) {
					int length=jsonObject.getInt("NUMBERSUCCESSFUL");
					// A new map is used here so the form's shared values map is not changed by
					// marking rows synced.
					ContentValues values=new ContentValues();
					// The success count must equal the size of the request; a different count logs
					// an error and stops the chain, leaving the rest of attendees unsent.
					if (length==lengthPush) {
						for (int i = 0; i < length; i++) {
							if (i==0) {
								// The lead update log entry is written once per successful
								// response, before the first row is marked.
								databaseHandler.logUpdateLead();
							}
							String date=UtilityExpo.getDate();						
							Editor editor=preferences.edit();
							// Each marked row also refreshes the stored last-sync time to the
							// current date.
							editor.putString(getResources().getString(R.string.pref_last_sync_value), date);
							editor.commit();
							values.put("dateSyned", date);
							values.put("synced", 1);
							// The success index selects the badge from badgePush; with one lead
							// per request this is always index 0.
							databaseHandler.updateRow(context, values,badgePush.get(i));
						}
						UtilityExpo.insertIntoLog(databaseHandler, "ActivityLogTypeApiCall",
								"Success pushing "+length, "pushCustomers API Call");	
						badgePush.clear();
						// Push the next pending lead, one request at a time
						if (noOfRequest < attendees.size()) {
							getRequest(attendees.get(noOfRequest));
						}						
					}else {
						UtilityExpo.insertIntoLog(databaseHandler, "ActivityLogTypeApiCall",
								"Error", "Error occured while fetching data for attendees.");
					}
				}else {
					UtilityExpo.appendLogExpo("Crashed :106-A WebResponse Not Contain NUMBER_SUCCESSFUL data.");
				}
			}else {
				UtilityExpo.appendLogExpo("Crashed :106-B WebResponse is Blank");
			}					
		} catch (JSONException e) {
			e.printStackTrace();
			UtilityExpo.appendLogExpo("Crashed :106 "+e.getMessage());
			UtilityExpo.insertIntoLog(databaseHandler, "ActivityLogTypeApiCall",
					"Error", "Error occured while fetching data for attendees.");
		}catch (Exception e) {
			e.printStackTrace();
			UtilityExpo.appendLogExpo("Crashed :107 "+e.getMessage());
		}		
	}
	
	/**
	 * Check Badge is PDF417.
	 */
	public void checkBadgeIsPDF417() {
		// Parses PDF417 text as tab-separated fields in a fixed order: 0 badge, 1 first, 2 last, 3
		// title, 4 company, 5 and 6 address, 7 city, 8 state, 9 postal, 10 nation, 11 work, 12
		// ext, 13 email, 15 reg type, 16 fax, 17 mobile, 18 web.
		if (badge.contains("\t")) {
			if (badge_type.equalsIgnoreCase("PDF417")) {
				String firstName="",lastName="",company="",title="",adrs1="",adrs2="",city="",state="",
						post="",nation="",work="",ext="",fax="",mobile="",email="",web="",badgeNumber="",reg_key="",reg_type="";

				// The limit of -1 keeps trailing empty fields, so positions stay aligned:
				// "123\tAnn\t\t" gives four fields. The pattern is a backslash followed by a tab,
				// which matches a tab.
				String[] fields = badge.split("\\" + "\t", -1);
				for (int i = 0; i < fields.length; i++){
					switch (i) {
					case 0:
						badgeNumber=fields[i];
						break;

					case 1:
						firstName=fields[i];
						break;

					case 2:
						lastName=fields[i];
						break;

					case 3:
						title=fields[i];
						break;

					case 4:
						company=fields[i];
						break;

					case 5:
						adrs1=fields[i];
						break;

					case 6:
						adrs2=fields[i];
						break;

					case 7:
						city=fields[i];
						break;

					case 8:
						state=fields[i];
						break;

					case 9:
						post=fields[i];
						break;

					case 10:
						nation=fields[i];
						break;

					case 11:
						work=fields[i];
						break;

					case 12:
						ext=fields[i];
						break;

					case 13:
						email=fields[i];						
						break;
					// Position 14 and anything past 18 are ignored; positions missing from a short
					// badge keep their empty defaults.
					case 15:
						reg_type=fields[i];
						break;
					case 16:
						fax=fields[i];
						break;
					case 17:
						mobile=fields[i];
						break;
					case 18:
						web=fields[i];
						break;

					default:
						break;
					}

				}

				// From here on badge is the normalized number from field 0, and it is the key used
				// for the row update.
				badge=UtilityExpo.getBadgeNumber(badgeNumber);

				// Existence is checked with the raw field-0 value, while the row is loaded with
				// the normalized number.
				if (databaseHandler.isBadgeExist(badgeNumber)) {
					Attendee attendee=databaseHandler.selectAttendee(badge);
					if (attendee!=null) {
						// A stored non-empty value wins over the scanned one, and scanned values
						// only fill fields the stored row has empty. reg_key can only come from
						// the stored row.
						if (attendee.getFirstName().length() > 0) {
							firstName=attendee.getFirstName();
						}
						if (attendee.getLastName().length() > 0) {
							lastName=attendee.getLastName();
						}
						if(attendee.getCompany().length() > 0){
							company=attendee.getCompany();
						}
						if(attendee.getTitle().length() > 0){
							title=attendee.getTitle();
						}
						if(attendee.getAddress1().length() > 0){
							adrs1=attendee.getAddress1();
						}
						if(attendee.getAddress2().length() > 0){
							adrs2=attendee.getAddress2();
						}
						if(attendee.getCity().length() > 0){
							city=attendee.getCity();
						}
						if(attendee.getState().length() > 0){
							state=attendee.getState();
						}
						if(attendee.getPostalCode().length() > 0){
							post=attendee.getPostalCode();
						}
						if(attendee.getWorkPhone().length() > 0){
							work=attendee.getWorkPhone();
						}
						if(attendee.getWorkPhoneExt().length() > 0){
							ext=attendee.getWorkPhoneExt();
						}
						if(attendee.getNation().length() > 0){
							nation=attendee.getNation();
						}
						if(attendee.getRegType().length() > 0){
							reg_type=attendee.getRegType();
						}
						if(attendee.getRegKey().length() > 0){
							reg_key=attendee.getRegKey();
						}
						if(attendee.getMobilePhone().length() > 0){
							mobile=attendee.getMobilePhone();
						}
						if(attendee.getFaxNumber().length() > 0){
							fax=attendee.getFaxNumber();
						}
						if(attendee.getEmailAddress().length() > 0){
							email=attendee.getEmailAddress();
						}
						if(attendee.getWebURL().length() > 0){
							web=attendee.getWebURL();
						}				
					}
				}					

				values=UtilityExpo.getContentValues(values,databaseHandler,badgeNumber,
						badge,firstName,lastName,company,title,adrs1,adrs2,city,
						state,post,work,ext,nation,reg_type,reg_key,mobile,fax,email,web);

				// Writes a lead update log entry, then updates the row keyed by the normalized
				// badge with the merged values.
				databaseHandler.logUpdateLead();
				databaseHandler.updateRow(context, values, badge);
			}
		}
	}
	
	/**
	 * Check Badge is Aztec.
	 */
	public void checkBadgeIsAztec(){
		// Parses Aztec text as tab-separated fields: 0 badge, 2 first, 4 last, 6 company, 7
		// address 1, 8 city, 9 state, 10 postal, 11 nation, 12 work, 13 title, 16 address 2, 17
		// fax, 18 email. Extension, mobile, web and reg type come only from a stored row.
		if (badge.contains("\t")) {
			if (badge_type.equalsIgnoreCase("AZTEC")) {
				String firstName="",lastName="",company="",title="",adrs1="",adrs2="",city="",state="",
						post="",nation="",work="",ext="",fax="",mobile="",email="",web="",badgeNumber="",reg_key="",reg_type="";

				String[] fields = badge.split("\\" + "\t", -1);
				for (int i = 0; i < fields.length; i++){
					switch (i) {
					case 0:
						badgeNumber=fields[i];
						break;					

					case 2:
						firstName=fields[i];
						break;

					case 4:
						lastName=fields[i];
						break;

					case 13:
						title=fields[i];
						break;

					case 6:
						company=fields[i];
						break;

					case 7:
						adrs1=fields[i];
						break;

					case 16:
						adrs2=fields[i];
						break;

					case 8:
						city=fields[i];
						break;

					case 9:
						state=fields[i];
						break;

					case 10:
						post=fields[i];
						break;

					case 11:
						nation=fields[i];
						break;

					case 12:
						work=fields[i];
						break;

					case 18:
						email=fields[i];						
						break;
					case 17:
						fax=fields[i];
						break;

					default:
						break;
					}	

					badge=UtilityExpo.getBadgeNumber(badgeNumber);

					// Merges with the stored row as in checkBadgeIsPDF417: stored non-empty values
					// win over scanned ones.
					if (databaseHandler.isBadgeExist(badgeNumber)) {
						Attendee attendee=databaseHandler.selectAttendee(badge);
						if (attendee!=null) {
							if (attendee.getFirstName().length() > 0) {
								firstName=attendee.getFirstName();
							}
							if (attendee.getLastName().length() > 0) {
								lastName=attendee.getLastName();
							}
							if(attendee.getCompany().length() > 0){
								company=attendee.getCompany();
							}
							if(attendee.getTitle().length() > 0){
								title=attendee.getTitle();
							}
							if(attendee.getAddress1().length() > 0){
								adrs1=attendee.getAddress1();
							}
							if(attendee.getAddress2().length() > 0){
								adrs2=attendee.getAddress2();
							}
							if(attendee.getCity().length() > 0){
								city=attendee.getCity();
							}
							if(attendee.getState().length() > 0){
								state=attendee.getState();
							}
							if(attendee.getPostalCode().length() > 0){
								post=attendee.getPostalCode();
							}
							if(attendee.getWorkPhone().length() > 0){
								work=attendee.getWorkPhone();
							}
							if(attendee.getWorkPhoneExt().length() > 0){
								ext=attendee.getWorkPhoneExt();
							}
							if(attendee.getNation().length() > 0){
								nation=attendee.getNation();
							}
							if(attendee.getRegType().length() > 0){
								reg_type=attendee.getRegType();
							}
							if(attendee.getRegKey().length() > 0){
								reg_key=attendee.getRegKey();
							}
							if(attendee.getMobilePhone().length() > 0){
								mobile=attendee.getMobilePhone();
							}
							if(attendee.getFaxNumber().length() > 0){
								fax=attendee.getFaxNumber();
							}
							if(attendee.getEmailAddress().length() > 0){
								email=attendee.getEmailAddress();
							}
							if(attendee.getWebURL().length() > 0){
								web=attendee.getWebURL();
							}				
						}
					}

					values=UtilityExpo.getContentValues(values,databaseHandler,badgeNumber,
							badge,firstName,lastName,company,title,adrs1,adrs2,city,
							state,post,work,ext,nation,reg_type,reg_key,mobile,fax,email,web);

					databaseHandler.logUpdateLead();
					databaseHandler.updateRow(context, values, badge);
				}
			}			
		}
	}
	
	/**
	 * Check Badge is QR.
	 */
	public void checkBadgeIsQR(){
		// Parses QR text with the same field positions as checkBadgeIsAztec.
		if (badge.contains("\t")) {
			if (badge_type.equalsIgnoreCase("QR")) {
				String firstName="",lastName="",company="",title="",adrs1="",adrs2="",city="",state="",
						post="",nation="",work="",ext="",fax="",mobile="",email="",web="",badgeNumber="",reg_key="",reg_type="";

				String[] fields = badge.split("\\" + "\t", -1);
				for (int i = 0; i < fields.length; i++){
					switch (i) {
					case 0:
						badgeNumber=fields[i];
						break;					

					case 2:
						firstName=fields[i];
						break;

					case 4:
						lastName=fields[i];
						break;

					case 13:
						title=fields[i];
						break;

					case 6:
						company=fields[i];
						break;

					case 7:
						adrs1=fields[i];
						break;

					case 16:
						adrs2=fields[i];
						break;

					case 8:
						city=fields[i];
						break;

					case 9:
						state=fields[i];
						break;

					case 10:
						post=fields[i];
						break;

					case 11:
						nation=fields[i];
						break;

					case 12:
						work=fields[i];
						break;

					case 18:
						email=fields[i];						
						break;
					case 17:
						fax=fields[i];
						break;

					default:
						break;
					}	

					badge=UtilityExpo.getBadgeNumber(badgeNumber);

					// Merges with the stored row as in checkBadgeIsPDF417, so stored non-empty
					// values win over scanned ones before the row is written.
					if (databaseHandler.isBadgeExist(badgeNumber)) {
						Attendee attendee=databaseHandler.selectAttendee(badge);
						if (attendee!=null) {
							if (attendee.getFirstName().length() > 0) {
								firstName=attendee.getFirstName();
							}
							if (attendee.getLastName().length() > 0) {
								lastName=attendee.getLastName();
							}
							if(attendee.getCompany().length() > 0){
								company=attendee.getCompany();
							}
							if(attendee.getTitle().length() > 0){
								title=attendee.getTitle();
							}
							if(attendee.getAddress1().length() > 0){
								adrs1=attendee.getAddress1();
							}
							if(attendee.getAddress2().length() > 0){
								adrs2=attendee.getAddress2();
							}
							if(attendee.getCity().length() > 0){
								city=attendee.getCity();
							}
							if(attendee.getState().length() > 0){
								state=attendee.getState();
							}
							if(attendee.getPostalCode().length() > 0){
								post=attendee.getPostalCode();
							}
							if(attendee.getWorkPhone().length() > 0){
								work=attendee.getWorkPhone();
							}
							if(attendee.getWorkPhoneExt().length() > 0){
								ext=attendee.getWorkPhoneExt();
							}
							if(attendee.getNation().length() > 0){
								nation=attendee.getNation();
							}
							if(attendee.getRegType().length() > 0){
								reg_type=attendee.getRegType();
							}
							if(attendee.getRegKey().length() > 0){
								reg_key=attendee.getRegKey();
							}
							if(attendee.getMobilePhone().length() > 0){
								mobile=attendee.getMobilePhone();
							}
							if(attendee.getFaxNumber().length() > 0){
								fax=attendee.getFaxNumber();
							}
							if(attendee.getEmailAddress().length() > 0){
								email=attendee.getEmailAddress();
							}
							if(attendee.getWebURL().length() > 0){
								web=attendee.getWebURL();
							}				
						}
					}

					values=UtilityExpo.getContentValues(values,databaseHandler,badgeNumber,
							badge,firstName,lastName,company,title,adrs1,adrs2,city,
							state,post,work,ext,nation,reg_type,reg_key,mobile,fax,email,web);

					databaseHandler.logUpdateLead();
					databaseHandler.updateRow(context, values, badge);
				}
			}			
		}
	}
}
