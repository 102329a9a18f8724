/*
 * Settings screen that shows the signed-in user and show, keeps three preference switches in step
 * with static flags in UtilityExpo, draws a random winner, opens a PIN-guarded diagnostics screen,
 * and uploads unsynced attendees. The upload is a chain: pushLead loads the pending attendees,
 * getRequest sends one of them, and resultPush marks it synced and calls getRequest for the next
 * until the list is done. The fields noOfRequest, noOfSuccess, listSignOut, badgePush and
 * lengthPush carry state between these calls. They are reset in onClick before each chain starts.
 * signingOut decides whether a finished chain closes the screen with result code 99 or refreshes
 * the counts.
 */
package com.syrilin.mxl.leadpod;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.syrilin.mxl.leadpod.db.DatabaseHandler;
import com.syrilin.mxl.leadpod.models.Attendee;
import com.syrilin.mxl.leadpod.utility.AllAysncTask;
import com.syrilin.mxl.leadpod.utility.PushResponse;
import com.syrilin.mxl.leadpod.utility.UtilityExpo;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.jraf.android.backport.switchwidget.Switch;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements PushResponse so that the upload task can hand its server reply to resultPush.
 */
public class SetingsActivity extends Activity implements OnClickListener,
		PushResponse {

	// DECLARE CLASS VARIABLES
	private TextView doneTextView, signOutTextView, userTextView,
			showTextView, randomTextView, winnerTextView, countTextView,
			pushTextView, diagTextView;

	/**
	 * Used for attendee counts, the winner draw, the list of attendees still to sync, and marking
	 * rows as synced.
	 */
	private DatabaseHandler dbHandler;
	private Context context;
	/**
	 * Private preference file named by R.string.pref. It holds user, show, winner, switch states,
	 * auth token and last sync date.
	 */
	private SharedPreferences pref;
	/**
	 * Bold typeface applied to dialog headers and the sign-out progress text.
	 */
	private Typeface tf;
	private Switch switchCustom, switchStandard, switchFirstLastName;
	private String TAG = SetingsActivity.class.getName();
	/**
	 * Badge-based key read from preferences in onCreate, or the display name returned by the
	 * latest draw.
	 */
	private String winner = "";
	/**
	 * Number of records in the request now in flight. getRequest always sets it to 1, and
	 * resultPush compares the server's success count against it.
	 */
	private int lengthPush = 0;
	/**
	 * Badge numbers of the request in flight, in send order. resultPush uses index i of the reply
	 * loop to find the row to mark as synced.
	 */
	private ArrayList<String> badgePush = new ArrayList<String>();
	/**
	 * Non-cancelable progress dialog shown during sign-out. stopSignout sets it to null, and
	 * updateprogress checks for null first.
	 */
	Dialog dialogSignOut;
	/**
	 * True when the chain was started by sign-out, in which case a finished chain returns 99 and
	 * closes the screen.
	 */
	private boolean signingOut = false;
	TextView textView;
	/**
	 * Snapshot of the attendees that still need syncing, taken in pushLead. Its size is the total
	 * used in progress text and the stop test.
	 */
	ArrayList<Attendee> listSignOut = new ArrayList<Attendee>();
	/**
	 * Count of records sent so far in this chain, which is also the index of the next record to
	 * send.
	 */
	private int noOfRequest = 0;
	/**
	 * Count of records the server has confirmed, shown as progress against listSignOut.size().
	 */
	private int noOfSuccess = 0;

	/** CALLED WHEN THE ACTIVITY IS FIRST CREATED */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_settings);

		context = this;
		dbHandler = new DatabaseHandler(context);
		// Every later read and write goes through this one preference file.
		pref = getSharedPreferences(getResources().getString(R.string.pref), Context.MODE_PRIVATE);

		// FONT FOR DIALOG HEADERS
		tf = Typeface.createFromAsset(context.getAssets(),
				getResources().getString(R.string.font_cabin_bold));

		doneTextView = (TextView) findViewById(R.id.doneTextView);
		signOutTextView = (TextView) findViewById(R.id.signOutTextView);
		userTextView = (TextView) findViewById(R.id.userTextView);
		showTextView = (TextView) findViewById(R.id.showTextView);
		randomTextView = (TextView) findViewById(R.id.randomTextView);
		winnerTextView = (TextView) findViewById(R.id.winnerTextView);
		countTextView = (TextView) findViewById(R.id.countTextView);
		pushTextView = (TextView) findViewById(R.id.pushTextView);
		diagTextView = (TextView) findViewById(R.id.diagTextView);

		switchCustom = (Switch) findViewById(R.id.switchEnableCustom);
		switchStandard = (Switch) findViewById(R.id.switchEnableStandard);
		switchFirstLastName = (Switch) findViewById(R.id.switchEnableFirstLastName);

		// HANDLE CLICK EVENTS
		doneTextView.setOnClickListener(this);
		signOutTextView.setOnClickListener(this);
		randomTextView.setOnClickListener(this);
		pushTextView.setOnClickListener(this);
		diagTextView.setOnClickListener(this);

		// SET DATA TO DISPLAY
		userTextView.setText("USER: "
				+ pref.getString(getResources().getString(R.string.pref_user),
						""));
		showTextView.setText("SHOW: "
				+ pref.getString(getResources().getString(R.string.pref_show),
						""));
		winner = pref.getString(getResources().getString(R.string.pref_winner),
				"");
		// A draw happens only when a winner key was stored. The key is turned into a display name
		// via getRecBadgeName, while a fresh draw in onClick shows randomWinner's result directly.
		if (!winner.equalsIgnoreCase("")) {
			winnerTextView.setText("Latest winner: "
					+ dbHandler.getRecBadgeName(winner));
		}

		switchCustom.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Each listener commits the new state at once, re-applies it from preferences, and
				// mirrors it into a static UtilityExpo flag read elsewhere.
				Editor editor = pref.edit();
				editor.putBoolean(getResources().getString(R.string.pref_custom), isChecked);
				editor.commit();
				updateCustomSwitchUi();
				UtilityExpo.FLAG_CUSTOM = isChecked;
			}
		});

		switchStandard.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				Editor editor = pref.edit();
				editor.putBoolean(getResources().getString(R.string.pref_standard), isChecked);
				editor.commit();
				updateStandardSwitchUi();
				UtilityExpo.FLAG_STANDARD = isChecked;
			}
		});

		switchFirstLastName.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				Editor editor = pref.edit();
				editor.putBoolean(getResources().getString(R.string.pref_first_last_name), isChecked);
				editor.commit();
				updateFirstLastNameSwitchUi();
				UtilityExpo.FLAG_FIRST_LAST_NAME = isChecked;
			}
		});

		// The initial state is set after the listeners are attached. If a stored value differs
		// from the widget's current state, the listener runs, rewrites the same value and sets the
		// matching UtilityExpo flag.
		updateCustomSwitchUi();
		updateStandardSwitchUi();
		updateFirstLastNameSwitchUi();
	}

	/**
	 * Reads the saved state, defaulting to off, so the switch always shows what is stored.
	 */
	private void updateCustomSwitchUi() {
		switchCustom.setChecked(pref.getBoolean(getResources().getString(R.string.pref_custom), false));
	}

	private void updateStandardSwitchUi() {
		switchStandard.setChecked(pref.getBoolean(getResources().getString(R.string.pref_standard), false));
	}

	private void updateFirstLastNameSwitchUi() {
		switchFirstLastName.setChecked(pref.getBoolean(getResources().getString(R.string.pref_first_last_name), false));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Recounts on every return to the screen, including after Diagnostics, so the count text
		// and push button match the database.
		setCount();
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.signOutTextView:
			// The button stays disabled until stopSignout re-enables it on completion, failure or
			// loss of network.
			signOutTextView.setEnabled(false);
			signingOut = true;
			noOfRequest = 0;
			noOfSuccess = 0;
			// The dialog must exist before pushLead runs, because progress updates and stopSignout
			// act on it.
			startSignout();
			pushLead();
			break;
		case R.id.doneTextView:
			finish();
			break;
		case R.id.randomTextView:
			// A draw is made only when at least one attendee has been acquired.
			int count = dbHandler.selectAcq();
			if (count > 0) {
				winner = dbHandler.randomWinner(context);
				winnerTextView.setText("Latest winner: " + winner);
				UtilityExpo.showDialogMsg("And the winner is ..", "Congrats to "
						+ winner, SetingsActivity.this);
			}
			break;
		case R.id.pushTextView:
			// Counters are reset and signingOut is cleared, so a finished chain refreshes counts
			// and stays on this screen.
			pushTextView.setBackgroundResource(R.drawable.light_green);
			noOfRequest = 0;
			noOfSuccess = 0;
			signingOut = false;
			pushLead();
			break;
		case R.id.diagTextView:
			showAuthRequiredDialog();
			break;

		default:
			break;
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	public void showAuthRequiredDialog() {
		final Dialog dialog = new Dialog(SetingsActivity.this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_authentication);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		dialog.show();

		Button cancelButton = (Button) dialog
				.findViewById(R.id.cancelButton);
		final EditText etPIN = (EditText) dialog
				.findViewById(R.id.etPIN);
		etPIN.setTypeface(cancelButton.getTypeface());
		etPIN.setOnEditorActionListener(new OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// The Done key works only when the trimmed text is non-empty. Returning false lets
				// the editor's default action handling run as well.
				if (actionId == EditorInfo.IME_ACTION_DONE && !etPIN.getText().toString().trim().equalsIgnoreCase("")){
					dialog.dismiss();
					hideSoftKeyboard(etPIN);
					// The trimmed entry is compared as a string with a fixed number. A match opens
					// DiagnosticsTabActivity, and anything else shows the incorrect-PIN dialog.
					if (etPIN.getText().toString().trim().equals(String.valueOf(9953))) {
						// Authenticated. Launch DiagnosticsTabActivity.
						startActivity(new Intent(SetingsActivity.this, DiagnosticsTabActivity.class));
					} else {
						// Authentication failed. Alert the user.
						showIncorrectPINDialog(getResources()
								.getString(R.string.Sign_error_head),
								getResources().getString(R.string.incorrect_pin));
					}
				}
				return false;
			}
		});
		// Focus and keyboard are forced up so the PIN can be typed as soon as the dialog opens.
		showSoftKeyboard(etPIN);
		
		cancelButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				hideSoftKeyboard(etPIN);
			}
		});
		
		Button okButton = (Button) dialog
				.findViewById(R.id.okButton);
		okButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				hideSoftKeyboard(etPIN);
				// Unlike the Done key, OK has no empty-text check, so an empty entry goes to the
				// incorrect-PIN dialog.
				if (etPIN.getText().toString().trim().equals(String.valueOf(9953))) {
					// Authenticated. Launch DiagnosticsTabActivity.
					startActivity(new Intent(SetingsActivity.this, DiagnosticsTabActivity.class));
				} else {
					// Authentication failed. Alert the user.
					showIncorrectPINDialog(getResources()
							.getString(R.string.Sign_error_head),
							getResources().getString(R.string.incorrect_pin));
				}
			}
		});
	}

	/**
	 * Generic one-button message dialog. The header uses tf, and OK only dismisses it.
	 */
	public void showIncorrectPINDialog(String header, String message) {

		final Dialog dialog = new Dialog(SetingsActivity.this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_common);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		dialog.show();

		TextView tvHeader = (TextView) dialog.findViewById(R.id.tvHeader);
		TextView tvMessage = (TextView) dialog.findViewById(R.id.tvMessage);
		tvHeader.setTypeface(tf);
		tvHeader.setText(header);
		tvMessage.setText(message);

		Button okButton = (Button) dialog.findViewById(R.id.okButton);
		okButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}

	private void startSignout() {

		dialogSignOut = new Dialog(context);
		dialogSignOut.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialogSignOut.setContentView(R.layout.dialog_signin);
		dialogSignOut.getWindow().setBackgroundDrawable(
				new ColorDrawable(android.graphics.Color.TRANSPARENT));
		// Cannot be cancelled, so it stays up until stopSignout closes it when the chain ends or
		// fails.
		dialogSignOut.setCancelable(false);
		dialogSignOut.show();

		textView = (TextView) dialogSignOut.findViewById(R.id.textView);
		textView.setTypeface(tf);
		textView.setText(context.getString(R.string.lead_update_start));
	}

	/**
	 * Shows confirmed against total, for example 2 of 5. It does nothing once the dialog has been
	 * dismissed.
	 */
	private void updateprogress() {
		if (dialogSignOut != null && dialogSignOut.isShowing()) {
			if (textView != null) {
				textView.setText(context.getString(R.string.lead_update, noOfSuccess,
						listSignOut.size()));
			}
		}
	}

	private void stopSignout() {
		// The sign-out button is re-enabled even when no dialog is showing, such as after a push
		// from the push button.
		signOutTextView.setEnabled(true);
		if (dialogSignOut != null && dialogSignOut.isShowing()) {
			dialogSignOut.dismiss();
			dialogSignOut = null;
		}
	}

	// Manually push leads from setting page to server

	private void pushLead() {

		if (UtilityExpo.isNetworkAvailable(context)) {
			UtilityExpo.appendLogExpo("Sign Out Process Started");
			// The pending list is read again on each start, and getRequest is passed only the
			// first entry. resultPush fetches each later entry by index.
			listSignOut = dbHandler.getNeedToSyncAttendeesSignOut();
			if (listSignOut.size() > 0) {
				getRequest(listSignOut.get(0));
			} else {
				// With nothing pending, sign-out ends at once with result 99. A push from the push
				// button sends nothing and does nothing more.
				if (signingOut) {
					UtilityExpo.appendLogExpo("Sign Out Process Stopped");
					// The sign-out dialog is closed before the screen finishes.
					stopSignout();
					setResult(99);
					finish();
				}
			}

		} else {
			// Offline: the UI is restored and sign-out is abandoned, so signingOut is cleared.
			stopSignout();
			pushTextView.setBackgroundResource(R.drawable.dark_green);
			pushTextView.setEnabled(true);
			pushTextView.setText(getResources().getString(R.string.sync_now_en));
			UtilityExpo.showDialogMsg(
					getResources().getString(R.string.cant_push),
					getResources().getString(R.string.offline_msg),
					SetingsActivity.this);
			signingOut = false;
			signOutTextView.setEnabled(true);
		}
	}

	public void getRequest(Attendee record) {
		try {
			// The push button stays disabled with the syncing text until the chain finishes or
			// fails.
			pushTextView.setEnabled(false);
			pushTextView.setText(getResources().getString(R.string.syncing_at));

			// noOfRequest is logged before it is incremented, so the first record is logged as 0.
			UtilityExpo.insertIntoLog(dbHandler, "ActivityLogTypeButtonClick",
					"Pushing " + noOfRequest + " attendees from Settings",
					"Pushing from Settings");

			JSONArray jsonArray = new JSONArray();

			// Each request carries exactly one attendee, so the reply must report 1 success to
			// count.
			lengthPush = 1;
			noOfRequest++;
			badgePush.clear();

			JSONObject jsonObject = new JSONObject();
			badgePush.add(record.getBadgeNumber());

			jsonObject.put("reg_key", record.getRegKey());
			jsonObject.put("local_reg_key", record.getLocalRegKey());
			jsonObject.put("badgeNumber", record.getBadgeNumber());
			jsonObject.put("firstName", record.getFirstName());
			jsonObject.put("lastName", record.getLastName());
			jsonObject.put("company", record.getCompany());
			jsonObject.put("title", record.getTitle());
			jsonObject.put("address1", record.getAddress1());
			jsonObject.put("address2", record.getAddress2());
			jsonObject.put("city", record.getCity());
			jsonObject.put("state", record.getState());
			jsonObject.put("postalCode", record.getPostalCode());
			jsonObject.put("nation", record.getNation());
			jsonObject.put("workPhone", record.getWorkPhone());
			jsonObject.put("workPhoneExt", record.getWorkPhoneExt());
			jsonObject.put("faxNumber", record.getFaxNumber());
			jsonObject.put("mobilePhone", record.getMobilePhone());
			jsonObject.put("emailAddress", record.getEmailAddress());
			jsonObject.put("webURL", record.getWebURL());
			jsonObject.put("regType", record.getRegType());

			// Every occurrence of the NO_KEY marker is removed from the action codes before
			// sending, for example ABNO_KEY becomes AB.
			if (record.getActionCodes().contains("NO_KEY")) {
				String str = record.getActionCodes();
				str = str.replace("NO_KEY", "");
				jsonObject.put("actionCodes", str);
			} else {
				jsonObject.put("actionCodes", record.getActionCodes());
			}
			jsonObject.put("note", record.getNote());
			jsonObject.put("dateModified", record.getDateMod());
			jsonObject.put("dateCreated", record.getDateCre());
			jsonObject.put("active", record.getActive());

			jsonArray.put(jsonObject);

			List<NameValuePair> keyValuePairs = new ArrayList<NameValuePair>();
			keyValuePairs.add(new BasicNameValuePair(
					"method", "PushData"));

			keyValuePairs.add(new BasicNameValuePair(
					"returnFormat",
					"json"));

			// Uses the stored auth token, or an empty string if none is saved.
			keyValuePairs.add(new BasicNameValuePair("authToken", pref.getString(getResources()
					.getString(R.string.pref_auth_id_value), "")));

			keyValuePairs.add(new BasicNameValuePair(
					"pushArray", jsonArray.toString()));

			final AllAysncTask asyncPush = new AllAysncTask(context,
					1, keyValuePairs,
					SetingsActivity.this);
			// Task execution is delayed by 1000 ms on the main thread's handler, which spaces out
			// successive requests in the chain.
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					asyncPush.execute();
				}
			}, 1000);
		} catch (JSONException e) {
			e.printStackTrace();
			// A JSON failure stops the chain, restores the push button and closes the sign-out
			// dialog.
			UtilityExpo.appendLogExpo("Crashed :110 "+e.getMessage());
			pushTextView.setBackgroundResource(R.drawable.dark_green);
			pushTextView.setEnabled(true);
			pushTextView
					.setText(getResources().getString(R.string.sync_now_en));
			stopSignout();
		}
	}

	@Override
	public void resultPush(String result) {
		try {
			JSONObject json = new JSONObject(result);

			// getInt throws JSONException if the key is missing or not a number, which leads to
			// the JSONException handler below.
			int no = json.getInt("NUMBERSUCCESSFUL");

			// A reply counts only when the server's success count equals the number sent. Any
			// other value is treated as a failed push and the chain stops.
			if (no == lengthPush) {
				for (int i = 0; i < no; i++) {
					noOfSuccess++;
					updateprogress();

					ContentValues cv = new ContentValues();
					cv.put("dateSyned",
							UtilityExpo.getDate());
					cv.put("synced", 1);
					// The lead-update log entry is written once per reply, before the first row is
					// updated.
					if (i == 0) {
						dbHandler.logUpdateLead();
					}

					// Each confirmed row gets a sync date and synced=1, and is located by its
					// badge number from badgePush.
					dbHandler.updateRow(context, cv, badgePush.get(i));
					UtilityExpo
							.insertIntoLog(dbHandler,
									"ActivityLogTypeApiCall",
									"Success pushing " + no,
									"fetchCustomersWithSuccessBlock API Call");

				}

				badgePush.clear();
				// With 3 pending, noOfRequest is 1, then 2, so records 1 and 2 are sent. At 3 it
				// is no longer below 3 and the chain ends.
				if (noOfRequest < listSignOut.size()) {
					getRequest(listSignOut.get(noOfRequest));
				} else {
					// Shows the final tally, then waits 2000 ms so it stays visible before the
					// dialog closes.
					updateprogress();
					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							Editor editor = pref.edit();
							editor.putString(getResources().getString(
									R.string.pref_last_sync_value),
									UtilityExpo.getDate());
							editor.commit();
							stopSignout();
							if (signingOut) {
								UtilityExpo.appendLogExpo("Sign Out Process Stopped");
								setResult(99);
								finish();
							} else {
								// For a push from the push button, counts are refreshed, which
								// disables the button when all are synced, and a success message
								// is shown.
								setCount();
								UtilityExpo.showDialogMsg(
										false,
										"Successfully pushed acquired attendees",
										context);
							}
						}
					}, 2000);
				}

			} else {
				// On a count mismatch the rows stay unsynced, so they remain in the pending list
				// for the next attempt.
				stopSignout();
				UtilityExpo.showDialogMsg(
						getResources().getString(R.string.cant_push),
						getResources().getString(R.string.offline_msg), SetingsActivity.this);
				pushTextView.setBackgroundResource(R.drawable.dark_green);
				pushTextView.setEnabled(true);
				pushTextView.setText(getResources().getString(
						R.string.sync_now_en));
			}

		}

		catch (JSONException e) {
			stopSignout();
			e.printStackTrace();
			UtilityExpo.appendLogExpo("Crashed :111 "+e.getMessage());
			pushTextView.setBackgroundResource(R.drawable.dark_green);
			pushTextView.setEnabled(true);
			pushTextView
					.setText(getResources().getString(R.string.sync_now_en));
		} catch (Exception e) {
			// Any other failure while handling the reply, such as a database error, gets the same
			// cleanup as a parse error.
			stopSignout();
			e.printStackTrace();
			UtilityExpo.appendLogExpo("Crashed :112 "+e.getMessage());
			pushTextView.setBackgroundResource(R.drawable.dark_green);
			pushTextView.setEnabled(true);
			pushTextView
					.setText(getResources().getString(R.string.sync_now_en));
		}

	}

	// setting text to dynamic text view
	private void setCount() {
		// count is acquired attendees and push is synced ones. Counts of 0 or 1 take the singular
		// string and above 1 the plural, for example 2 of 5.
		int count = dbHandler.selectAcq();
		int push = dbHandler.selectSync();

		if (push > 1) {
			countTextView.setText(push + " of " + count + " "
					+ getResources().getString(R.string.atten_sync));
		} else {
			countTextView.setText(push + " of " + count + " "
					+ getResources().getString(R.string.atten_sync_one));
		}

		// When all acquired attendees are synced, for example 5 of 5, nothing is left to push, so
		// the button is disabled.
		if (count == push) {
			pushTextView.setBackgroundResource(R.drawable.light_green);
			pushTextView.setEnabled(false);
			pushTextView.setText(getResources().getString(
					R.string.sync_now_dis));
		} else {
			pushTextView.setBackgroundResource(R.drawable.dark_green);
			pushTextView.setEnabled(true);
			pushTextView.setText(getResources().getString(R.string.sync_now_en));
		}
	}

	/**
	 * Shows the soft keyboard for the specified view.
	 */
	private void showSoftKeyboard(EditText editText) {
		// The view must have focus before the forced toggle so the keyboard targets the PIN field.
		editText.requestFocus();
		((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(
				InputMethodManager.SHOW_FORCED,
				InputMethodManager.HIDE_IMPLICIT_ONLY);
	}

	/**
	 * Hides keyboard.
	 */
	private void hideSoftKeyboard(EditText editText) {
		editText.requestFocus();
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// The field's window token tells the input manager which window's keyboard to hide. It
		// still works after the dialog has been dismissed.
		imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
	}
}
