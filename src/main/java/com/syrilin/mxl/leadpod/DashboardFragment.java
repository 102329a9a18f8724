/*
 * Runs the dashboard screen. It shows counts of acquired, call-immediately and hot-prospect
 * attendees, performs the first download of action codes and customer records, and pushes unsynced
 * attendees to the web service. On first use, onCreateView requests the action codes.
 * resultSyncCodes stores them one per handler post and then calls callAsyn, whose reply resultSync
 * parses one record per post into arrayListSync before insertIntoDb writes the batch.
 * setInitiDashFinal completes the first sync only once both done flags are set. Pushing sends one
 * attendee per request: pushLead sends the first, and each successful resultPush marks that badge
 * synced and sends the next; shared flags let Cancel stop both record chains and Retry resume the
 * unfinished phase.
 */
package com.syrilin.mxl.leadpod;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.syrilin.mxl.leadpod.db.DatabaseHandler;
import com.syrilin.mxl.leadpod.models.Attendee;
import com.syrilin.mxl.leadpod.utility.AllAysncTask;
import com.syrilin.mxl.leadpod.utility.PushResponse;
import com.syrilin.mxl.leadpod.utility.SyncAsyncCodesResponse;
import com.syrilin.mxl.leadpod.utility.SyncAsyncResponse;
import com.syrilin.mxl.leadpod.utility.UtilityExpo;
import com.syrilin.mxl.leadpod.utility.WebAPIRequest;

import java.text.ParseException;
import java.text.SimpleDateFormat;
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
 * Implements three response interfaces so one fragment receives the action-code, customer-data and
 * push replies; each of the three handlers checks isAdded before touching views or resources.
 */
public class DashboardFragment extends BackHandledFragment implements View.OnClickListener, SyncAsyncResponse, SyncAsyncCodesResponse, PushResponse
{
	/**
	 * Dashboard labels and counters; the acquired, call and hot values are rewritten by
	 * updateAcqCallHot, and the call and hot texts also decide whether their tiles open a list.
	 */
	private TextView						lastTextView, settingsTextView, recTextView, retryTextView,
	cancelTextView, acqAtTextView, acqAtTextViewLable, callTextView, callTextViewLable, hotTextView,
	hotTextViewLable, lastSyncTextView, syncTextView;
	private Context							context;
	/**
	 * Holds the record most recently parsed by runnableSync; each record gets a new array, which
	 * is also added to arrayListSync.
	 */
	private String[]						sArraySync;
	private LinearLayout					llCallImmediately, llHotProspect;
	private ProgressBar						initSyncProgressBar, attenProgressBar, callProgressBar, hotProgressBar;
	/**
	 * flagSync and flagActionCodes let the record runnables keep going; Cancel clears them and
	 * Retry sets them again. The two Done flags mark each phase of the first sync as finished, and
	 * setInitiDashFinal completes only when both are true.
	 */
	private boolean							flagSync = true, flagActionCodes = true, flagSyncDone = false,
	flagActionCodesDone = false;
	/**
	 * Positions of the record runnables. iSync is never reset in this class, so a later response
	 * continues from the index already reached; iActionCodes restarts when the codes are replaced.
	 */
	private int								iSync = 0, iActionCodes = 0;
	private SharedPreferences				preferences;
	private DatabaseHandler					databaseHandler;
	/**
	 * Self-reposting runnables that process one record per post; kept in fields so Cancel and the
	 * last record can remove queued posts.
	 */
	private Runnable						runnableSync, runnableActionCodes;
	/**
	 * Set only by the Sync Now button, so resultPush shows its success message for a manual push
	 * and not for the automatic one started in onResume.
	 */
	private boolean							flagSyncNow = false;
	/**
	 * Created in onCreate, so it posts to the thread running the fragment lifecycle; both record
	 * chains and Cancel use this one instance.
	 */
	private Handler							handler;
	/**
	 * Number of attendees in the push request in flight; getRequest always sets it to 1, and
	 * resultPush compares NUMBERSUCCESSFUL against it.
	 */
	private int								lengthPush = 0;
	private Typeface						typefaceBold, typefaceReg, typefaceSemiBold;
	private Dialog							dialogUser;
	/**
	 * Badges of the attendees in the request in flight, read by resultPush to mark those rows
	 * synced; cleared before each request and after each success.
	 */
	private ArrayList<String>				badgePush = new ArrayList<String>();
	/**
	 * Accumulates every parsed customer record until the last one arrives, then insertIntoDb
	 * writes them all at once.
	 */
	private ArrayList<String[]>				arrayListSync = new ArrayList<String[]>();
	/**
	 * Attendees of the current push run, loaded by pushLead; resultPush walks it by index using
	 * noOfRequest.
	 */
	ArrayList<Attendee>						arrayList = new ArrayList<Attendee>();
	/**
	 * Static, so it is shared by every instance and holds the manager from the activity that most
	 * recently created one; sameTabClicked pops its back stack.
	 */
	private static FragmentManager			fm;
	private int								noOfRequest = 0;
	private String							TAG = DashboardFragment.class.getName();

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		context = getActivity();
		databaseHandler = new DatabaseHandler(context);
		handler = new Handler();
		preferences =  context.getSharedPreferences(
				getResources().getString(R.string.pref), Context.MODE_PRIVATE);

		typefaceBold = Typeface.createFromAsset(context.getAssets(),
				getResources().getString(R.string.font_cabin_bold));
		typefaceReg = Typeface.createFromAsset(context.getAssets(),
				getResources().getString(R.string.font_cabin_reg));
		typefaceSemiBold = Typeface.createFromAsset(context.getAssets(),
				getResources().getString(R.string.font_cabin_semi_bold));
		// Clears the completion flag in the separate init preferences at every creation;
		// setInitiDashFinal sets it true once the first sync finishes.
		setNotificationPref(false);
		fm = getActivity().getFragmentManager();

		Intent myAlarm = new Intent(context, ReconcilAlarmReceiver.class);
		// FLAG_NO_CREATE returns null when no matching broadcast PendingIntent exists, so this
		// only tests whether the reconcile intent is already registered, without creating one.
		boolean alarmRunning = (PendingIntent.getBroadcast(context, 0, 
				myAlarm,PendingIntent.FLAG_NO_CREATE) != null);

		// The alarm is armed here only after the first sync has been recorded; before that,
		// resultSync schedules it when the customer reply arrives.
		if(preferences.getBoolean(getResources().getString(R.string.pref_init_sync), false)){

			if(!alarmRunning){
				AlarmManager	am = 
						(AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

				PendingIntent	pi = PendingIntent.getBroadcast(context, 0, myAlarm, 0);

				// From API 19 set() may be delivered late in a batch, so setExact keeps the delay
				// of 60 * 1000 * 5 = 300000 ms (five minutes) precise.
				if (Build.VERSION.SDK_INT >= 19)
				{
					am.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()+ (60*1000 * 5), pi);
				}
				else am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()+ (60*1000 * 5), pi);

			}
		}
		// Picks how many action-code columns to expect from the two flags: standard only counts
		// core codes, custom only counts custom codes, both counts all codes, and neither gives 0.
		// resultSyncCodes later overwrites this with the number of codes downloaded.
		if (!UtilityExpo.FLAG_CUSTOM && UtilityExpo.FLAG_STANDARD)
		{
			UtilityExpo.TOTAL_CHECKBOX_COL = databaseHandler.getSizeCoreActionCodes();
		}
		else if (UtilityExpo.FLAG_CUSTOM && !UtilityExpo.FLAG_STANDARD)
		{
			UtilityExpo.TOTAL_CHECKBOX_COL = databaseHandler.getSizeCustomActionCodes();
		}
		else if (UtilityExpo.FLAG_CUSTOM && UtilityExpo.FLAG_STANDARD)
		{
			UtilityExpo.TOTAL_CHECKBOX_COL = databaseHandler.getSizeActionCodes();
		}
		else
		{
			UtilityExpo.TOTAL_CHECKBOX_COL = 0;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		// A manual push started before the view was recreated no longer shows its success message.
		flagSyncNow = false;
		View view = inflater.inflate(R.layout.activity_dashboard, null);

		lastTextView = (TextView) view.findViewById(R.id.lastTextView);
		settingsTextView = (TextView) view.findViewById(R.id.settingsTextView);
		recTextView = (TextView) view.findViewById(R.id.recTextView);
		retryTextView = (TextView) view.findViewById(R.id.retryTextView);
		cancelTextView = (TextView) view.findViewById(R.id.cancelTextView);
		acqAtTextView = (TextView) view.findViewById(R.id.acqAtTextView);
		acqAtTextViewLable = (TextView) view
				.findViewById(R.id.acqAtTextViewLable);
		callTextView = (TextView) view.findViewById(R.id.callTextView);
		callTextViewLable = (TextView) view
				.findViewById(R.id.callTextViewLable);
		hotTextView = (TextView) view.findViewById(R.id.hotTextView);
		hotTextViewLable = (TextView) view.findViewById(R.id.hotTextViewLable);
		lastSyncTextView = (TextView) view.findViewById(R.id.lastSyncTextView);
		syncTextView = (TextView) view.findViewById(R.id.syncTextView);

		llCallImmediately = (LinearLayout) view.findViewById(R.id.llCallImmediately);
		llHotProspect = (LinearLayout) view.findViewById(R.id.llHotProspect);

		llCallImmediately.setOnClickListener(this);
		llHotProspect.setOnClickListener(this);
		settingsTextView.setOnClickListener(this);
		recTextView.setOnClickListener(this);
		retryTextView.setOnClickListener(this);
		cancelTextView.setOnClickListener(this);
		syncTextView.setOnClickListener(this);

		retryTextView.setPadding(5, 5, 5, 5);
		cancelTextView.setPadding(5, 5, 5, 5);

		// progress bar
		initSyncProgressBar = (ProgressBar) view
				.findViewById(R.id.initSyncProgressBar);
		attenProgressBar = (ProgressBar) view
				.findViewById(R.id.attenProgressBar);
		callProgressBar = (ProgressBar) view.findViewById(R.id.callProgressBar);
		hotProgressBar = (ProgressBar) view.findViewById(R.id.hotProgressBar);

		// set height of progress bar
		Rect bounds = attenProgressBar.getProgressDrawable().getBounds();
		// The bounds were read from the layout's own attendee drawable before it is swapped out,
		// and are applied to each new drawable below so all four bars keep that size.
		initSyncProgressBar.setProgressDrawable(getResources().getDrawable(
				R.drawable.progress_blue));
		attenProgressBar.setProgressDrawable(getResources().getDrawable(
				R.drawable.progress_blue));
		callProgressBar.setProgressDrawable(getResources().getDrawable(
				R.drawable.progress_orange));
		hotProgressBar.setProgressDrawable(getResources().getDrawable(
				R.drawable.progress_yellow));

		initSyncProgressBar.getProgressDrawable().setBounds(bounds);
		attenProgressBar.getProgressDrawable().setBounds(bounds);
		callProgressBar.getProgressDrawable().setBounds(bounds);
		hotProgressBar.getProgressDrawable().setBounds(bounds);

		// Once the first sync is recorded in preferences, the init bar is shown full and Retry and
		// Cancel are hidden. Otherwise the download starts again from the action codes, which lead
		// on to the customer records.
		if (preferences.getBoolean(getResources().getString(R.string.pref_init_sync), false))
		{
			initSyncProgressBar.setProgress(100);
			retryTextView.setVisibility(View.GONE);
			cancelTextView.setVisibility(View.GONE);
		}
		else
		{
			// call service to get actionCode
			callActionCodes();
		}
		lastTextView.setTypeface(typefaceBold);
		recTextView.setTypeface(typefaceReg);
		retryTextView.setTypeface(typefaceReg);
		cancelTextView.setTypeface(typefaceReg);
		acqAtTextViewLable.setTypeface(typefaceBold);
		acqAtTextView.setTypeface(typefaceSemiBold);
		callTextViewLable.setTypeface(typefaceBold);
		callTextView.setTypeface(typefaceSemiBold);
		hotTextViewLable.setTypeface(typefaceBold);
		hotTextView.setTypeface(typefaceSemiBold);
		lastSyncTextView.setTypeface(typefaceBold);
		syncTextView.setTypeface(typefaceReg);
		UtilityExpo.appendLogExpo("Dashboard Screen");
		return view;
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Dismissing here and clearing the field also turns the pending four-second dismiss in
		// completeInit into a no-op.
		if (dialogUser != null && dialogUser.isShowing())
			dialogUser.dismiss();
		dialogUser = null;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Counts are refreshed before pushing, so each return to the dashboard redraws the tiles
		// and sends any attendees still unsynced.
		updateAcqCallHot();
		pushLead();
	}

	/**
	 * Handles click events
	 */
	@Override
	public void onClick(View view)
	{
		switch (view.getId())
		{
		case R.id.settingsTextView:
			Intent i = new Intent(UtilityExpo.context, SetingsActivity.class);
			// The result goes to the activity's onActivityResult, not this fragment's, because the
			// activity starts it.
			getActivity().startActivityForResult(i, 1003);
			break;
		case R.id.recTextView:
			String badge = databaseHandler.getLatestAttendee();
			// An empty string from getLatestAttendee means there is no recent attendee, so the
			// label is disabled instead of opening details.
			if (badge.equalsIgnoreCase(""))
			{
				recTextView.setText(getResources().getString(R.string.no_rec));
				recTextView.setEnabled(false);
			}
			else
			{
				Bundle bundle = new Bundle();
				bundle.putString("badgeName", badge);
				Fragment fragment = new AttendeeDetailsActivity();
				fragment.setArguments(bundle);

				FragmentTransaction ft = getFragmentManager().beginTransaction();
				ft.replace(DashboardActivity.frameLayout.getId(), fragment);
				// Added to the back stack so Back returns to the dashboard.
				ft.addToBackStack(null);
				ft.commit();
			}
			break;
		case R.id.retryTextView:
			flagSync = true;
			flagActionCodes = true;
			// Retry resumes whichever phase is unfinished. If both are undone, the action codes
			// restart. If the codes are done but the customers are not, the customer download
			// restarts. If both are done, nothing is requested. The buttons then flip so only
			// Cancel is active.
			if (!flagActionCodesDone && !flagSyncDone)
			{
				callActionCodes();
			}
			else if (flagActionCodesDone && !flagSyncDone)
			{
				callAsyn();
			}
			retryTextView.setEnabled(false);
			cancelTextView.setEnabled(true);
			retryTextView
			.setBackgroundResource(R.drawable.light_green_small);
			cancelTextView
			.setBackgroundResource(R.drawable.dark_gray_small);
			// setBackgroundResource can replace a view's padding with the drawable's own, so the 5
			// px padding is set again after each background change.
			retryTextView.setPadding(5, 5, 5, 5);
			cancelTextView.setPadding(5, 5, 5, 5);
			break;
		case R.id.cancelTextView:
			try
			{
				// Cancels the pending web request and drops queued record posts. Any exception is
				// printed and the flags below are still cleared, so a runnable that was already
				// queued returns without work.
				WebAPIRequest.cancelWebAPIRequest();
				handler.removeCallbacks(runnableSync);
				handler.removeCallbacks(runnableActionCodes);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			flagSync = false;
			flagActionCodes = false;
			retryTextView.setEnabled(true);
			cancelTextView.setEnabled(false);
			retryTextView
			.setBackgroundResource(R.drawable.dark_green_small);
			cancelTextView.setBackgroundResource(R.drawable.light_gray_small);
			retryTextView.setPadding(5, 5, 5, 5);
			cancelTextView.setPadding(5, 5, 5, 5);
			break;
		case R.id.llCallImmediately:
			// The tile opens its list only when the count text is not "0", as written by
			// updateAcqCallHot.
			if(!callTextView.getText().toString().trim().equals("0")){
				Fragment listCall = new CallListAllFragment();
				FragmentTransaction ftmCall = getFragmentManager().beginTransaction();
				ftmCall.replace(100, listCall);
				ftmCall.addToBackStack(null);
				ftmCall.commit();
			}
			break;
		case R.id.llHotProspect:
			if(!hotTextView.getText().toString().trim().equals("0")){
				Fragment listHot = new HotListAllFragment();
				FragmentTransaction ftmHot = getFragmentManager().beginTransaction();
				ftmHot.replace(100, listHot);
				ftmHot.addToBackStack(null);
				ftmHot.commit();
			}
			break;
		case R.id.syncTextView:
			if (UtilityExpo.isNetworkAvailable(context))
			{
				// Marks the push as manual so resultPush shows a success message after the first
				// successful reply.
				flagSyncNow = true;
				pushLead();
			}
			else
			{
				UtilityExpo.showDialogMsg(
						getResources().getString(R.string.cant_push), getResources()
						.getString(R.string.offline_msg),
						getActivity());
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Push unsynced attendees to the service
	 */
	private void pushLead()
	{
		// push the acquired Data to service
		if (databaseHandler.isNotSynced())
		{
			// With nothing unsynced the method does nothing. When attached and online, it enables
			// the button, loads the unsynced attendees and sends only the first; resultPush sends
			// each following one. Offline or detached, it only enables the button so the user can
			// try again.
			if (isAdded() && UtilityExpo.isNetworkAvailable(context))
			{
				setSyncNow(true);
				arrayList = databaseHandler.getNeedToSyncAttendees();
				// Resets the run counter before the first request; getRequest increments it, so
				// after index 0 is sent it points at index 1.
				noOfRequest = 0;
				if(arrayList.size() > 0){
					getRequest(arrayList.get(0));
				}
			}

			else
			{
				setSyncNow(true);
			}
		}
	}

	/**
	 * Builds a PushData request for one attendee: a JSON array holding a single object of its
	 * fields, plus the method, format and stored auth token. lengthPush and badgePush are set so
	 * resultPush can check the reply against this one badge.
	 */
	private void getRequest(Attendee attendee){
		try
		{
			JSONArray jsonArray = new JSONArray();
			lengthPush = 1;
			// noOfRequest counts the requests of this run (pushLead starts it at 0) and is also
			// read as the index of the next attendee in arrayList.
			noOfRequest++;
			badgePush.clear();

			UtilityExpo.insertIntoLog(databaseHandler,
					"ActivityLogTypeButtonClick",
					"Pushing "+noOfRequest+" attendees from dashboard", "Pushing from Dashboard");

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
			// NO_KEY is the placeholder resultSyncCodes stores for codes with an empty key, and
			// its text is removed wherever it appears. For example, "A,NO_KEY" is sent as "A,".
			if (attendee.getActionCodes().contains("NO_KEY"))
			{
				jsonObject.put("actionCodes", attendee.getActionCodes().replace("NO_KEY", ""));
			}
			else
			{
				jsonObject
				.put("actionCodes", attendee.getActionCodes());
			}
			jsonObject.put("note", attendee.getNote());
			jsonObject.put("dateModified",
					attendee.getDateMod());
			jsonObject.put("dateCreated",
					attendee.getDateCre());
			jsonObject.put("active", attendee.getActive());

			jsonArray.put(jsonObject);
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("method", "PushData"));
			nameValuePairs
			.add(new BasicNameValuePair("returnFormat", "json"));
			nameValuePairs
			.add(new BasicNameValuePair("authToken", preferences
					.getString(getResources().getString(
							R.string.pref_auth_id_value), "")));
			nameValuePairs.add(new BasicNameValuePair("pushArray", jsonArray
					.toString()));
			// This fragment is passed as the listener; its resultPush, the PushResponse method,
			// handles the reply.
			final AllAysncTask task = new AllAysncTask(context, 1, nameValuePairs, this);

			// The task starts after a 1000 ms delay, so each push in a run begins at least one
			// second after the previous reply.
			new Handler().postDelayed(new Runnable()
			{
				public void run()
				{
					/*** Call API for push **/
					task.execute();
				}
			}, 1000);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Update Acquired,Call,Hot Customer Count
	 */
	private void updateAcqCallHot()
	{
		// All updates are skipped when detached, since getResources and the views need an attached
		// fragment.
		if (isAdded())
		{
			if (flagSyncDone && flagActionCodesDone)
			{
				initSyncProgressBar.setProgress(100);
			}
			// The recent-attendee label is refreshed only when the pref_rec count is above zero;
			// otherwise it keeps its current text.
			if (preferences.getInt(getResources().getString(R.string.pref_rec), 0) > 0)
			{
				String badge = databaseHandler.getLatestAttendee();
				if (badge.equalsIgnoreCase(""))
				{
					recTextView.setText(getResources().getString(R.string.no_rec));
					recTextView.setEnabled(false);
				}
				else
				{
					// Uses the stored name for the badge and falls back to "Badge: " plus the
					// number when the name is blank.
					String sBadge = databaseHandler.getRecBadgeName(badge);
					if (sBadge.trim().equalsIgnoreCase(""))
					{
						sBadge = "Badge: " + badge;
					}
					recTextView.setText(sBadge);
					recTextView.setEnabled(true);
				}
			}
			int acq = databaseHandler.selectAcq();
			int call = databaseHandler.selectCall();
			int hot = databaseHandler.selectHot();
			// The Sync Now button is disabled only when there are acquired attendees and none are
			// left unsynced; other cases leave its state unchanged here.
			if (acq > 0 && !databaseHandler.isNotSynced())
			{
				setSyncNow(false);
			}
			acqAtTextView.setText(String.valueOf(acq));
			UtilityExpo.appendLogExpo("Acquired Active Customers");
			callTextView.setText(String.valueOf(call));
			UtilityExpo
			.appendLogExpo("Acquired Customers With ActionCodeKey for CallImmediately");
			hotTextView.setText(String.valueOf(hot));
			UtilityExpo
			.appendLogExpo("Acquired Customers With ActionCodeKey for HotProspect");
			// progress bar
			// The attendee bar shows the raw count, not a percentage.
			attenProgressBar.setProgress(acq);

			// Call and hot bars show their share of acquired attendees, truncated to a whole
			// percent. For example, acq 8, call 2 and hot 3 give 25 and 37 (37.5 cut down). Zero
			// acquired sets both to 0 instead of dividing.
			if(acq == 0)
			{
				callProgressBar.setProgress(0);
				hotProgressBar.setProgress(0);
			}
			else
			{
				float pCall = ((float) call / acq) * 100;
				float pHot = ((float) hot / acq) * 100;

				callProgressBar.setProgress((int) pCall);
				hotProgressBar.setProgress((int) pHot);
			}

			UtilityExpo.appendLogExpo("Unsynced Acquired Customers");
			// The last-sync label stays hidden until a sync time has been stored, then shows the
			// label text followed by that time.
			if (preferences.getString(
					getResources().getString(R.string.pref_last_sync_value), "")
					.equalsIgnoreCase(""))
			{
				lastSyncTextView.setVisibility(View.INVISIBLE);
			}
			else
			{
				lastSyncTextView.setVisibility(View.VISIBLE);
				lastSyncTextView
				.setText(getResources().getString(R.string.last_sync)
						+ " "
						+ preferences.getString(getResources().getString(
								R.string.pref_last_sync_value), ""));
			}
		}
	}

	/**
	 * Call service in get all customer details
	 */
	private void callAsyn()
	{
		if (isAdded())
		{
			// The bar moves to 10 even when offline. With no network no request is made and
			// flagSyncDone stays false, so a later Retry calls this again.
			initSyncProgressBar.setProgress(10);
		}
		if (UtilityExpo.isNetworkAvailable(context))
		{
			UtilityExpo.appendLogExpo("Sync process: Get all customer details started");
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			// Asks for every customer record (pullAllRecords=yes) with the stored auth token; this
			// fragment is the listener, and its resultSync parses the reply.
			nameValuePairs
			.add(new BasicNameValuePair("method", "GetCustomerData"));
			nameValuePairs
			.add(new BasicNameValuePair("returnFormat", "json"));
			nameValuePairs.add(new BasicNameValuePair("authToken",
					preferences.getString(getString(R.string.pref_auth_id_value), "")));
			nameValuePairs
			.add(new BasicNameValuePair("pullAllRecords", "yes"));
			AllAysncTask task = new AllAysncTask(context, nameValuePairs, this, 4, false, true);
			task.execute();

		}
	}

	/**
	 * Call service in get available action codes
	 */
	private void callActionCodes()
	{

		// Offline, no request is made and flagActionCodesDone stays false, so Retry starts here
		// again.
		if (UtilityExpo.isNetworkAvailable(context))
		{
			UtilityExpo.appendLogExpo("Sync process: Get available action codes started");
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("method",
					"GetAvailableActionCodes"));
			nameValuePairs.add(new BasicNameValuePair("returnFormat", "json"));
			nameValuePairs.add(new BasicNameValuePair("authToken",
					preferences.getString(getString(R.string.pref_auth_id_value), "")));
			// This fragment is the listener; its SyncAsyncCodesResponse method resultSyncCodes
			// stores the codes and then calls callAsyn.
			AllAysncTask task = new AllAysncTask(context, 2, this, nameValuePairs);
			task.execute();
		}
	}

	@Override
	public void resultSync(String result)
	{
		// A JSON array is processed one record per handler post, and an empty array finishes the
		// phase at once. A reply that is not an array is read as a status object. Whatever the
		// reply, while attached the log date is stored and the reconcile alarm is rescheduled.
		if (isAdded())
		{
			// Logged and flagged only on the first reply ever handled, since the flag stays true
			// in preferences.
			if (!preferences.getBoolean(getResources().getString(R.string.pref_flag_db_rec), false))
			{
				UtilityExpo.insertIntoLog(databaseHandler,
						"Unknown", "DatabaseManager Created", "Recreated database and init DatabaseManager");
				SharedPreferences.Editor editor = preferences.edit();
				editor.putBoolean(getResources().getString(R.string.pref_flag_db_rec), true);
				editor.commit();
			}
			// Progress moves to 20 as soon as any reply arrives, before it is parsed.
			initSyncProgressBar.setProgress(20);
			if (result != null && !result.equalsIgnoreCase(""))
			{
				try
				{
					UtilityExpo
					.appendLogExpo("Sync process: Get all customer details stopped");
					final JSONArray jsonArray = new JSONArray(result);
					final int length = jsonArray.length();
					// An empty array finishes the customer phase without touching the database:
					// the init flag and last-sync time are saved, and setInitiDashFinal checks
					// whether both phases are done.
					if (length == 0)
					{
						handler.removeCallbacks(runnableSync);
						flagSyncDone = true;
						SharedPreferences.Editor editor = preferences.edit();
						editor.putBoolean(getResources().getString(R.string.pref_init_sync), true);

						editor.putString(
								getResources().getString(R.string.pref_last_sync_value),
								UtilityExpo.getDate());
						editor.commit();
						setInitiDashFinal();
					}
					else
					{
						UtilityExpo.appendLogExpo("Sync process: Customer Count - " + length);
						// The bar is set to 70 when the processed count reaches half the total;
						// with 5 records halfLength is 2, so this happens after the second record.
						// With one record halfLength is 0 and is never matched, because iSync is
						// at least 1 when compared.
						final int halfLength = length / 2;
						runnableSync = new Runnable()
						{
							public void run()
							{
								// Each run handles the record at iSync and reposts itself with a 1
								// ms delay, so a large array is spread over many short messages
								// instead of one long loop. With flagSync cleared by Cancel, or
								// iSync already at the end, the run does nothing and the chain
								// stops.
								if (flagSync)
								{
									if (iSync < length)
									{
										try
										{
											JSONObject jsonObject = jsonArray.getJSONObject(iSync);
											// A field the record lacks reads as "", so one short
											// record does not stop the chain.
											String badgeNumber = jsonObject.optString("badgeNumber");
											String state = jsonObject.optString("state");
											String ext = jsonObject.optString("workPhoneExt");
											String workPhone = jsonObject.optString("workPhone");
											String mobilePhone = jsonObject.optString("mobilePhone");
											String webURL = jsonObject.optString("webURL");
											String address2 = jsonObject.optString("address2");
											String firstName = jsonObject.optString("firstName");
											String postalCode = jsonObject.optString("postalCode");
											String address1 = jsonObject.optString("address1");
											String emailAddress = jsonObject.optString("emailAddress");
											String company = jsonObject.optString("company");
											String actionCodes = jsonObject.optString("actionCodes");
											String note = jsonObject.optString("note");
											String city = jsonObject.optString("city");
											String faxNumber = jsonObject.optString("faxNumber");
											String title = jsonObject.optString("title");
											String lastName = jsonObject.optString("lastName");
											String nation = jsonObject.optString("nation");
											String dateCreated = jsonObject.optString("dateCreated");
											String dateModified = jsonObject.optString("dateModified");
											String local_reg_key = jsonObject.optString("local_reg_key");
											String reg_key = jsonObject.optString("reg_key");
											final String regType = jsonObject.optString("regType");
											final String active = jsonObject.optString("active");

											// For parsing date
											SimpleDateFormat	sdfIp = new SimpleDateFormat("MMMM, dd yyyy HH:mm:ss");
											SimpleDateFormat	sdfOp = new SimpleDateFormat("M/d/yyyy hh:mm:ss a");
											Date d=null;
											try 
											{
												// Dates with a full month name and 24-hour time are
												// rewritten as a numeric month/day/year with 12-hour
												// time and an AM/PM marker; if parsing fails, the
												// original string is kept.
												d = sdfIp.parse(dateCreated);
												dateCreated = sdfOp.format(d);
											} 
											catch (ParseException e) 
											{
												e.printStackTrace();
												UtilityExpo.appendLogExpo("Crashed :76 "+e.getMessage());
											}

											try 
											{
												d = sdfIp.parse(dateModified);
												dateModified = sdfOp.format(d);
											} 
											catch (ParseException e) 
											{
												e.printStackTrace();
												UtilityExpo.appendLogExpo("Crashed :77 "+e.getMessage());
											}

											// The index order here must match the sLevel indices
											// read in insertIntoDb (0 badgeNumber … 24 active).
											sArraySync = new String[] { badgeNumber, firstName, lastName, title, company, actionCodes, address1, address2, city, postalCode, state, ext, workPhone, mobilePhone, faxNumber, webURL, emailAddress, note, nation, dateCreated, dateModified, local_reg_key, reg_key, regType, active };
											// The counter moves before the checks, so iSync ==
											// length means this was the last record.
											iSync = iSync + 1;
											arrayListSync.add(sArraySync);

											if (iSync == halfLength)
											{
												initSyncProgressBar.setProgress(70);
											}
											// On the last record the init flag and last-sync time
											// are saved before the rows are written; insertIntoDb
											// then stores the batch and calls setInitiDashFinal.
											if (iSync == length && isAdded())
											{
												handler.removeCallbacks(runnableSync);
												flagSyncDone = true;
												SharedPreferences.Editor editor = preferences.edit();
												editor.putBoolean(getResources().getString(R.string.pref_init_sync), true);
												editor.putString(getResources().getString(R.string.pref_last_sync_value), UtilityExpo.getDate());
												editor.commit();
												insertIntoDb(arrayListSync);
											}
											else
											{
												handler.postDelayed(runnableSync, 1);
											}
										}
										catch (JSONException e)
										{
											// A record that is not an object throws here; it is not
											// counted and nothing is reposted, so the chain stops at it.
											e.printStackTrace();
											UtilityExpo.appendLogExpo("Crashed :78 "+e.getMessage());
										}
									}
								}
							}
						};
						// The first record is processed directly, and the rest follow through the
						// handler.
						runnableSync.run();
					}
				}
				catch (JSONException e)
				{
					e.printStackTrace();
					UtilityExpo.appendLogExpo("Crashed :79 "+e.getMessage());
					try
					{
						// A SUCCESS of 0 shows its MESSAGE. Any missing field is only logged, and
						// in either case the customer phase stays undone.
						JSONObject jsonObject = new JSONObject(result);
						int success = jsonObject.getInt("SUCCESS");
						if (success == 0)
						{
							UtilityExpo
							.showDialogMsg("Error in sync device",
									jsonObject.getString("MESSAGE"),
									context);
						}
					}
					catch (JSONException e1)
					{
						e1.printStackTrace();
						UtilityExpo.appendLogExpo("Crashed :80 "+e.getMessage());
					}
				}
			}
			// Reached for every reply while attached, including null or unparsed ones.
			SharedPreferences.Editor	editor = preferences.edit();
			editor.putString(getResources().getString(R.string.pref_log_date), UtilityExpo.getDateEas());
			editor.commit();

			/*** Alarm manager **/
			AlarmManager	am = 
					(AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

			Intent			intent = new Intent(context, ReconcilAlarmReceiver.class);
			// The request code and intent are the same as in onCreate, so this matches the same
			// PendingIntent, and setting it replaces any alarm already set for it instead of
			// adding another.
			PendingIntent	pi = PendingIntent.getBroadcast(context,0,intent,0);

			if (Build.VERSION.SDK_INT >= 19)
			{
				am.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()+ (60*1000 * 5), pi);
			}
			else am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()+ (60*1000 * 5), pi);

		}

	}

	/**
	 * Turns each 25-field record into a row, inserts the whole batch with one insertRow call, then
	 * calls setInitiDashFinal. An exception anywhere skips the remaining steps, so
	 * setInitiDashFinal is not called from here.
	 */
	private void insertIntoDb(ArrayList<String[]> s)
	{
		try
		{

			int lengthTotal = s.size();
			ArrayList<ContentValues> arrayContVal = new ArrayList<ContentValues>();
			for (int j = 0; j < lengthTotal; j++) {

				String[] sLevel = s.get(j);
				ContentValues values = new ContentValues();
				// Apostrophes in the badge number are replaced by a constant token; the record
				// array is changed as well as the row.
				sLevel[0] = sLevel[0].replaceAll("'", "ZG#-7");
				values.put("badgeNumber", sLevel[0]);
				values.put("firstName", sLevel[1]);
				values.put("lastName", sLevel[2]);
				values.put("title", sLevel[3]);
				values.put("company", sLevel[4]);
				values.put("actionCodes", sLevel[5]);
				values.put("address1", sLevel[6]);
				values.put("address2", sLevel[7]);
				values.put("city", sLevel[8]);
				values.put("postalCode", sLevel[9]);
				values.put("state", sLevel[10]);
				
				// The extension gets an "ext. " prefix unless it is empty or already starts with
				// "ext". For example, "123" becomes "ext. 123" and "ext 9" stays as it is. The
				// prefix check is case-sensitive.
				if (sLevel[11].equalsIgnoreCase(""))
				{
					values.put("workPhoneExt", sLevel[11]);
				}
				else if (sLevel[11].startsWith("ext"))
				{
					values.put("workPhoneExt", sLevel[11]);
				}
				else
				{
					values.put("workPhoneExt", "ext. " + sLevel[11]);
				}
				values.put("workPhone", sLevel[12]);
				values.put("mobilePhone", sLevel[13]);
				values.put("faxNumber", sLevel[14]);
				values.put("webURL", sLevel[15]);
				values.put("emailAddress", sLevel[16]);
				values.put("note", sLevel[17]);
				values.put("nation", sLevel[18]);
				values.put("dateCreated", sLevel[19]);
				values.put("dateModified", sLevel[20]);
				values.put("local_reg_key", sLevel[21]);
				values.put("reg_key", sLevel[22]);
				values.put("regType", sLevel[23]);
				values.put("active", sLevel[24]);
				// An active record ("1") is marked both synced and acquired; other values leave
				// those columns out of this row.
				if (sLevel[24].equalsIgnoreCase("1"))
				{
					values.put("synced", 1);
					values.put("acq", 1);
				}
				// Codes are split on commas with any surrounding spaces, so "A , B,C" gives A, B
				// and C. Each code is looked up with getActionCodesHotCall and compared, ignoring
				// case, with two constant keys: one sets hot, the other sets call. A single match
				// is enough to set the flag.
				if (!sLevel[5].equalsIgnoreCase(""))
				{
					List<String> list = Arrays.asList(sLevel[5].split("\\s*,\\s*"));
					int length = list.size();
					if (length > 0)
					{
						for (int i = 0; i < length; i++) {
							if (databaseHandler
									.getActionCodesHotCall(list.get(i)).equalsIgnoreCase(
											"28697B32-316C-4A49-BA86-0C861C8BF969"))
							{
								values.put("hot", 1);
							}
							if (databaseHandler
									.getActionCodesHotCall(list.get(i)).equalsIgnoreCase(
											"526366D6-C8A6-46E3-A376-85AB4247CB71"))
							{
								values.put("call", 1);
							}
						}
					}
				}
				arrayContVal.add(values);
			}
			// The insert is logged only when there is at least one row, while insertRow is called
			// even with an empty list.
			if(arrayContVal.size() > 0)
			{
				databaseHandler.logInsLead();
			}
			databaseHandler.insertRow(arrayContVal);
			setInitiDashFinal();

		}
		catch (Exception e)
		{
			e.printStackTrace();
			UtilityExpo.appendLogExpo("Crashed :81 "+e.getMessage());
		}
	}

	@Override
	public void resultSyncCodes(String result)
	{
		// Replaces the stored action codes with the downloaded list. The column count follows the
		// download, the old table is cleared and the index is reset before the chain starts, so
		// storage always begins at the first code. After the last code, the customer download
		// starts.
		if (isAdded())
		{
			if (result != null && !result.equalsIgnoreCase(""))
			{
				try
				{
					UtilityExpo
					.appendLogExpo("Sync process: Get available action codes stopped");
					final JSONArray jsonArray = new JSONArray(result);
					final int length = jsonArray.length();
					UtilityExpo.appendLogExpo("Sync process: ActionCodes Count - " + length);
					UtilityExpo.TOTAL_CHECKBOX_COL = length;
					databaseHandler.deleteTableActionCodes();
					iActionCodes = 0;

					runnableActionCodes = new Runnable()
					{
						public void run()
						{
							// Stores one code per post, reposting after 1 ms; a cleared
							// flagActionCodes stops the chain. An empty array reaches the second
							// branch on the first run, so the phase completes at once and callAsyn
							// still runs.
							if (flagActionCodes && iActionCodes < length)
							{
								try
								{
									// The insert is logged once, before the first code.
									if (iActionCodes == 0)
									{
										databaseHandler.logInsAction();
									}
									JSONObject jsonObject = jsonArray.getJSONObject(iActionCodes);
									// getInt and getString throw when a field is missing. That
									// lands in the catch below without a repost, so the chain
									// stops at that code and the phase stays undone.
									int sort = jsonObject.getInt("sort");
									String name = jsonObject.getString("name");
									String key = jsonObject.getString("key");
									String type = jsonObject.getString("type");
									String code = jsonObject.getString("code");
									// An empty key is stored as NO_KEY; getRequest strips that
									// text again when pushing.
									if (key.equalsIgnoreCase(""))
									{
										key = "NO_KEY";
									}
									insertIntoDbActionCodes(sort, name, key, type, code);
									iActionCodes = iActionCodes + 1;
									if (iActionCodes == length)
									{
										handler.removeCallbacks(runnableActionCodes);
										flagActionCodesDone = true;
										callAsyn();
									}
									else
									{
										handler.postDelayed(runnableActionCodes, 1);
									}
								}
								catch (JSONException e)
								{
									e.printStackTrace();
									UtilityExpo.appendLogExpo("Crashed :82 "+e.getMessage());
								}

							}
							else if (flagActionCodes && iActionCodes == length)
							{
								handler.removeCallbacks(runnableActionCodes);
								flagActionCodesDone = true;
								callAsyn();
							}
						}
					};
					runnableActionCodes.run();
				}
				catch (JSONException e)
				{
					e.printStackTrace();
					UtilityExpo.appendLogExpo("Crashed :83 "+e.getMessage());
				}
			}
		}
	}

	/**
	 * Writes one action-code row with its five fields; a failure is only printed, so the chain
	 * still moves on to the next code.
	 */
	private void insertIntoDbActionCodes(int sort, String name, String key,
			String type, String code)
	{
		try
		{
			ContentValues values = new ContentValues();
			values.put("sort", sort);
			values.put("name", name);
			values.put("key", key);
			values.put("type", type);
			values.put("code", code);
			databaseHandler.insertRowActionCodes(values);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Called after each phase. It moves the bar to 40 and finishes the first sync only when both
	 * done flags are true. Finishing logs the lead total, fills the bar, hides Retry and Cancel,
	 * sets the init flag, refreshes the counts and shows the completion dialog.
	 */
	private void setInitiDashFinal()
	{
		if (isAdded())
		{
			initSyncProgressBar.setProgress(40);
		}
		if (flagSyncDone && flagActionCodesDone && isAdded())
		{
			UtilityExpo.insertIntoLog(databaseHandler,
					"ActivityLogTypeApiCall",
					"Success fetching " + databaseHandler.totalLeads(),
					"fetchCustomersWithSuccessBlock API Call");
			initSyncProgressBar.setProgress(100);
			retryTextView.setVisibility(View.GONE);
			cancelTextView.setVisibility(View.GONE);
			setNotificationPref(true);
			updateAcqCallHot();
			completeInit();
		}
	}
	/**
	 * Writes to a separate preferences file: the given flag, plus the message stored under
	 * pref_comp, falling back to the sync_comp string.
	 */
	private void setNotificationPref(boolean flag)
	{
		if( isAdded() )
		{
			SharedPreferences pref = context.getSharedPreferences(getResources().getString(R.string.pref_init), Context.MODE_PRIVATE);
			SharedPreferences.Editor edit = pref.edit();
			edit.putBoolean(getResources().getString(R.string.pref_init_flag),flag );
			edit.putString(getResources().getString(R.string.pref_init_msg), preferences.getString(getResources()
					.getString(R.string.pref_comp), getResources().getString(R.string.sync_comp)));
			edit.commit();
		}
	}
	/**
	 * Shows the completion message as a non-cancelable dialog at the top, spanning the screen
	 * width. FLAG_NOT_TOUCH_MODAL passes touches outside it to the dashboard, and clearing
	 * FLAG_DIM_BEHIND keeps the screen undimmed. It closes itself after 4000 ms unless onPause has
	 * already dismissed it and cleared the field.
	 */
	private void completeInit()
	{
		if (isAdded())
		{
			dialogUser = new Dialog(UtilityExpo.context,R.style.MyCustomTheme);
			dialogUser.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialogUser.setContentView(R.layout.dialog_comp);
			dialogUser.setCancelable(false);
			TextView user = (TextView) dialogUser.findViewById(R.id.user);

			user.setText(preferences.getString(getResources().getString(R.string.pref_comp), 
					getResources().getString(R.string.sync_comp)));

			Window dialogWindow = dialogUser.getWindow();
			dialogWindow.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
			dialogWindow.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
			lp.copyFrom(dialogUser.getWindow().getAttributes());

			DisplayMetrics displaymetrics = new DisplayMetrics();
			getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

			lp.width = displaymetrics.widthPixels;
			lp.gravity = Gravity.TOP;

			dialogUser.getWindow().setAttributes(lp);
			dialogUser.show();

			new Handler().postDelayed(new Runnable()
			{
				public void run()
				{
					if (dialogUser!=null)
					{
						if(dialogUser.isShowing()){
							dialogUser.dismiss();
						}
						dialogUser = null;
					}

				}
			},4000);
		}
	}

	@Override
	public void resultPush(String result)
	{
		// On success (NUMBERSUCCESSFUL equal to lengthPush with a badge pending), the row is
		// marked synced with the current time, which also becomes the last-sync time, and the next
		// attendee is sent. For example, with three attendees, the first reply sends index 1, the
		// second sends index 2, and the third finds noOfRequest at 3 and stops. Any other count
		// sets the button from isNotSynced; an unparsable or null reply enables it.
		if (isAdded())
		{
			if (result != null)
			{
				try
				{
					final JSONObject jsonObject = new JSONObject(result);
					int length = jsonObject.getInt("NUMBERSUCCESSFUL");
					ContentValues values = new ContentValues();
					if (length == lengthPush && badgePush.size() > 0)
					{
						for (int i = 0; i < length; i++) {
							if (i == 0)
							{
								databaseHandler.logUpdateLead();
							}

							final String date = UtilityExpo.getDate();
							SharedPreferences.Editor editor = preferences.edit();
							editor.putString(getString(R.string.pref_last_sync_value), date);
							editor.commit();

							values.put("dateSyned", date);
							values.put("synced", 1);
							databaseHandler.updateRow(context, values, badgePush.get(i));
							UtilityExpo.insertIntoLog(databaseHandler, "ActivityLogTypeApiCall", "Success pushing " + length, "pushCustomers API Call");
						}
						badgePush.clear();
						// Sends the next attendee of the run; when noOfRequest reaches the list
						// size, the run ends.
						if(noOfRequest < arrayList.size()){
							getRequest(arrayList.get(noOfRequest));
						}

						setSyncNow(false);
						// The manual-push message is shown once, on the first successful reply of
						// that run, and then the flag is cleared.
						if (flagSyncNow)
						{
							flagSyncNow = false;
							UtilityExpo.showDialogMsg(false, 
									"Successfully pushed acquired attendees", context);
						}

						UtilityExpo.appendLogExpo("Unsynced Acquired Customers");

						if (preferences.getString(
								getResources().getString(R.string.pref_last_sync_value), "")
								.equalsIgnoreCase(""))
						{
							lastSyncTextView.setVisibility(View.INVISIBLE);
						}
						else
						{
							lastSyncTextView.setVisibility(View.VISIBLE);
							lastSyncTextView
							.setText(getResources().getString(R.string.last_sync)
									+ " "
									+ preferences.getString(getResources().getString(
											R.string.pref_last_sync_value), ""));
						}
					}
					else
					{
						if (databaseHandler.isNotSynced())
						{
							setSyncNow(true);
						}
						else
						{
							setSyncNow(false);
						}
					}

				}
				catch (JSONException e)
				{
					setSyncNow(true);
					e.printStackTrace();
					UtilityExpo.appendLogExpo("Crashed :84 "+e.getMessage());
					try
					{
						// The reply is reread as a status object only to log its MESSAGE at debug
						// level when SUCCESS is 0.
						JSONObject jsonObject = new JSONObject(result);
						int success = jsonObject.getInt("SUCCESS");
						if (success == 0)
						{
							Log.d("", "error message " + jsonObject.getString("MESSAGE"));
						}
					}
					catch (JSONException e1)
					{
						setSyncNow(true);
						e1.printStackTrace();
						UtilityExpo.appendLogExpo("Crashed :85 "+e1.getMessage());
					}
				}
				catch (Exception e)
				{
					setSyncNow(true);
					e.printStackTrace();
					UtilityExpo.appendLogExpo("Crashed :86 "+e.getMessage());
				}
			}
			else
			{
				setSyncNow(true);
			}
			// Counts are refreshed after every reply while attached, whatever the outcome.
			updateAcqCallHot();
		}
	}

	/**
	 * Pops every back stack entry, including the bottom one, returning the container to its base
	 * content; errors are printed.
	 */
	public void sameTabClicked(){
		try{
			fm.popBackStack(null,FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * True shows the enabled, dark Sync Now button; false shows the disabled, light one with
	 * different text.
	 */
	private void setSyncNow(boolean flag){
		if(flag){
			syncTextView.setBackgroundResource(R.drawable.dark_green);
			syncTextView.setEnabled(true);
			syncTextView.setText(getResources().getString(R.string.sync_now_en));
		}else{
			syncTextView.setBackgroundResource(R.drawable.light_green);
			syncTextView.setEnabled(false);
			syncTextView.setText(getResources().getString(R.string.sync_now_dis));
		}
	}

	@Override
	public boolean onBackPressed() {
		return false;
	}

	@Override
	public String getTagText() {
		return null;
	}
}
