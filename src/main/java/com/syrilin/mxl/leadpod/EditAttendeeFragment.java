/*
 * Lets the user edit one attendee record in one of three modes, chosen by the "edit_type"
 * argument: contact details (1), action-code selections (2) or a free-text note (3). onCreateView
 * inflates the layout and builds one tappable toggle row per action code read from the database;
 * the two UtilityExpo flags decide whether those are core codes, custom codes or both. onResume
 * reads the Attendee parcelable from the arguments, shows only the section for the mode, and calls
 * displayData, which fills every field and ticks the toggles that match the stored codes. Tapping
 * Done puts the visible section's values into a shared ContentValues, writes it with updateRow
 * keyed by the badge number, raises a counter in preferences and pops the back stack.
 */
package com.syrilin.mxl.leadpod;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.syrilin.mxl.leadpod.db.DatabaseHandler;
import com.syrilin.mxl.leadpod.models.ActionCode;
import com.syrilin.mxl.leadpod.models.Attendee;
import com.syrilin.mxl.leadpod.utility.UtilityExpo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class EditAttendeeFragment extends BackHandledFragment implements
		OnClickListener {

	/**
	 * Application context set in onCreate; it is used for the database update, the preferences and
	 * every view built in code.
	 */
	private Context context;
	private TextView backTextView;
	private TextView badgeTextView;
	private ProgressBar progressBar;
	private LinearLayout contLinearLayout;
	private LinearLayout nameLinearLayout;
	private LinearLayout llQual;
	private LinearLayout llContact;
	private TextView doneTextView;
	private TextView lblNotes;
	private TextView lblQual;
	private TextView lblQualOff;
	private EditText notesEditText;
	private EditText firstEditText;
	private EditText lastEditText;
	private EditText compEditText;
	private EditText jobEditText;
	private EditText adrs1EditText;
	private EditText adrs2EditText;
	private EditText cityEditText;
	private EditText stateEditText;
	private EditText postEditText;
	private EditText workEditText;
	private EditText extEditText;
	private EditText mobEditText;
	private EditText faxEditText;
	private EditText emailEditText;
	private EditText webEditText;
	/**
	 * One row per entry of arrayList, in the same order. Each row's tag holds 0 or 1, and its
	 * first child is the radio image. It stays null when neither code flag is set.
	 */
	private LinearLayout[] llChk = null;
	private FrameLayout frameLayout;
	/**
	 * Badge number of the loaded attendee and the key passed to updateRow; it stays "" until
	 * onResume finds a "badgeData" parcelable.
	 */
	private String badge = "";
	private String passingBadge = "";
	private SharedPreferences preferences;
	/**
	 * Created once per fragment and only ever added to, so keys put by an earlier Done tap on the
	 * same instance stay in it.
	 */
	private ContentValues values = new ContentValues();
	/**
	 * 1 = contact, 2 = action codes, 3 = note. It is re-read from the arguments on each resume;
	 * with any other value no section is switched and Done writes nothing.
	 */
	private int edit_type = 0;
	private DatabaseHandler databaseHandler;
	public static String EDIT_TYPE = "edit_type";
	private Typeface typeface;
	/**
	 * Action codes that label the toggle rows; displayCheckboxes clears it and sets it to null
	 * once matching is done.
	 */
	private ArrayList<ActionCode> arrayList = null;

	private HomeTabActivity home;
	private Attendee mSelectedAttendee;

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Preferences and the font are loaded once per fragment instance and reused by every later
		// view creation.
		context = getActivity().getApplicationContext();
		preferences = context.getSharedPreferences(
				getResources().getString(R.string.pref), context.MODE_PRIVATE);
		typeface = Typeface.createFromAsset(context.getAssets(),
				getResources().getString(R.string.font_cabin_reg));

		home = new HomeTabActivity();

	}

	@SuppressLint("NewApi")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// With a null parent, the layout_* attributes on the XML root are not applied; the caller
		// attaches the returned view.
		View rootView = inflater.inflate(R.layout.activity_edit_attendee,
				null, false);
		// A new view is filled from the arguments on its first resume (see onResume).
		mSelectedAttendee = null;
		llQual = (LinearLayout) rootView.findViewById(R.id.llQual);
		llContact = (LinearLayout) rootView.findViewById(R.id.llContact);

		lblNotes = (TextView) rootView.findViewById(R.id.lblNotes);
		lblQual = (TextView) rootView.findViewById(R.id.lblQual);
		lblQualOff = (TextView) rootView.findViewById(R.id.lblQualOff);
		lblQualOff.setVisibility(View.GONE);
		progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
		nameLinearLayout = (LinearLayout) rootView
				.findViewById(R.id.nameLinearLayout);
		contLinearLayout = (LinearLayout) rootView
				.findViewById(R.id.contLinearLayout);
		backTextView = (TextView) rootView.findViewById(R.id.backTextView);
		badgeTextView = (TextView) rootView.findViewById(R.id.badgeTextView);
		doneTextView = (TextView) rootView.findViewById(R.id.doneTextView);

		notesEditText = (EditText) rootView.findViewById(R.id.notesEditText);
		firstEditText = (EditText) rootView.findViewById(R.id.firstEditText);
		lastEditText = (EditText) rootView.findViewById(R.id.lastEditText);
		compEditText = (EditText) rootView.findViewById(R.id.compEditText);
		jobEditText = (EditText) rootView.findViewById(R.id.jobEditText);
		adrs1EditText = (EditText) rootView.findViewById(R.id.adrs1EditText);
		adrs2EditText = (EditText) rootView.findViewById(R.id.adrs2EditText);
		cityEditText = (EditText) rootView.findViewById(R.id.cityEditText);
		stateEditText = (EditText) rootView.findViewById(R.id.stateEditText);
		postEditText = (EditText) rootView.findViewById(R.id.postEditText);
		workEditText = (EditText) rootView.findViewById(R.id.workEditText);
		extEditText = (EditText) rootView.findViewById(R.id.extEditText);
		mobEditText = (EditText) rootView.findViewById(R.id.mobEditText);
		faxEditText = (EditText) rootView.findViewById(R.id.faxEditText);
		emailEditText = (EditText) rootView.findViewById(R.id.emailEditText);
		webEditText = (EditText) rootView.findViewById(R.id.webEditText);

		databaseHandler = new DatabaseHandler(getActivity());

		// Chooses which codes become rows: standard only, custom only, or both. With neither flag
		// set, arrayList stays null and no rows are built. The Done handler picks code values with
		// the same flag test, so index i there matches row i here.
		if (!UtilityExpo.FLAG_CUSTOM && UtilityExpo.FLAG_STANDARD) {
			arrayList = databaseHandler.selectCoreActionCodesDetails();
		} else if (UtilityExpo.FLAG_CUSTOM && !UtilityExpo.FLAG_STANDARD) {
			arrayList = databaseHandler.selectCustomActionCodesDetails();
		} else if (UtilityExpo.FLAG_CUSTOM && UtilityExpo.FLAG_STANDARD) {
			arrayList = databaseHandler.selectAllActionCodesDetails();
		} else {
			arrayList = null;
		}

		if (arrayList != null) {

			int SIZE = arrayList.size();
			// Each row's id is its index, so ids run from 0 to SIZE-1.
			llChk = new LinearLayout[SIZE];
			float scale = getResources().getDisplayMetrics().density;

			// One params object is shared by every label; gravity is reassigned to the same value
			// on each pass.
			LayoutParams params = new LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

			for (int i = 0; i < SIZE; i++) {
				llChk[i] = new LinearLayout(context);
				llChk[i].setId(i);
				llChk[i].setOrientation(LinearLayout.HORIZONTAL);
				// the tag holds the checked state: 0 = off, 1 = on
				llChk[i].setTag(0);
				// Flips the tag between 0 and 1 and swaps the drawable on the first child, e.g. a
				// row with tag 0 becomes 1 and shows radio_on.
				llChk[i].setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						LinearLayout l = (LinearLayout) v;

						// The tag is a boxed Integer set by setTag(0) or setTag(1); the cast
						// unboxes it.
						int checked = (int) l.getTag();
						TextView tv = (TextView) l.getChildAt(0);
						if (checked == 0) {
							l.setTag(1);
							tv.setBackgroundResource(R.drawable.radio_on);

						} else {
							l.setTag(0);
							tv.setBackgroundResource(R.drawable.radio_off);
						}
					}
				});

				// The radio image must be the first child: the click handler and displayCheckboxes
				// both reach it through getChildAt(0), so the addView order below matters.
				TextView tvD = new TextView(context);
				tvD.setBackgroundResource(R.drawable.radio_off);

				TextView tvT = new TextView(context);
				tvT.setTypeface(typeface);
				tvT.setText(arrayList.get(i).getName());
				tvT.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
				tvT.setTextColor(getResources().getColor(R.color.text_gray_dark));
				// 10 dp converted to pixels, e.g. a density of 2.0 gives 20 px of left padding
				// between the image and the label.
				tvT.setPadding((int) (10 * scale), 0, 0, 0);
				params.gravity = Gravity.CENTER_VERTICAL;
				tvT.setLayoutParams(params);

				llChk[i].addView(tvD);
				llChk[i].addView(tvT);

				// One-pixel full-width divider, added after each row.
				View view = new View(context);
				LayoutParams param = new LayoutParams(
						LayoutParams.MATCH_PARENT, 1);
				view.setLayoutParams(param);
				view.setBackgroundColor(getResources().getColor(R.color.grey_copyright));

				llQual.addView(llChk[i]);
				llQual.addView(view);
			}
		}

		backTextView.setOnClickListener(this);
		doneTextView.setOnClickListener(this);

		lblNotes.setTypeface(typeface);
		lblQual.setTypeface(typeface);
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

		UtilityExpo.appendLogExpo("Customer ActionCode Edit Screen");

		// The id is 100 when tab 0 is current and 200 when tab 2 is; for any other tab the default
		// id stays.
		frameLayout = new FrameLayout(context);
		if (home.getCurrentTab() == 0) {
			frameLayout.setId(100);
		} else if (home.getCurrentTab() == 2) {
			frameLayout.setId(200);
		}

		return rootView;
	}

	@SuppressLint("NewApi")
	@Override
	public void onResume() {
		super.onResume();

		// Arguments are read on every resume. Without a "badgeData" parcelable, badge stays "", no
		// fields are filled, and the visibility stays as the layout left it. The fields are filled
		// once per view, so a later resume keeps what the user has typed or ticked.
		Bundle bundle = this.getArguments();
		passingBadge = bundle.getString("badgeName");
		edit_type = bundle.getInt(EDIT_TYPE);

		if (mSelectedAttendee == null && bundle.getParcelable("badgeData") != null) {

			mSelectedAttendee = bundle.getParcelable("badgeData");
			badge = mSelectedAttendee.getBadgeNumber();

			// Mode 1 shows only the contact block, mode 2 only the code list, and mode 3 only the
			// notes.
			if (edit_type == 1) {
				lblNotes.setVisibility(View.GONE);
				notesEditText.setVisibility(View.GONE);
				lblQual.setVisibility(View.GONE);
				llQual.setVisibility(View.GONE);
				llContact.setVisibility(View.VISIBLE);
			} else if (edit_type == 2) {
				lblNotes.setVisibility(View.GONE);
				notesEditText.setVisibility(View.GONE);
				lblQual.setVisibility(View.VISIBLE);
				llQual.setVisibility(View.VISIBLE);
				llContact.setVisibility(View.GONE);
			} else if (edit_type == 3) {
				lblNotes.setVisibility(View.VISIBLE);
				notesEditText.setVisibility(View.VISIBLE);
				lblQual.setVisibility(View.GONE);
				llQual.setVisibility(View.GONE);
				llContact.setVisibility(View.GONE);
			}

			displayData(mSelectedAttendee);

		}

	}

	@SuppressLint("NewApi")
	@Override
	public void onClick(View v) {
		try {
			// Back leaves without writing anything. Done saves only the section that belongs to
			// edit_type.
			switch (v.getId()) {
			case R.id.backTextView:

				getActivity().getFragmentManager().popBackStack();

				break;

			case R.id.doneTextView:

				if (edit_type == 1) {

					String fName = firstEditText.getText().toString().trim();
					String lName = lastEditText.getText().toString().trim();
					String cmpny = compEditText.getText().toString().trim();
					String title = jobEditText.getText().toString().trim();
					String adrs1 = adrs1EditText.getText().toString().trim();
					String adrs2 = adrs2EditText.getText().toString().trim();
					String city = cityEditText.getText().toString().trim();
					String state = stateEditText.getText().toString().trim();
					String post = postEditText.getText().toString().trim();
					String work = workEditText.getText().toString().trim();
					String ext = extEditText.getText().toString().trim();
					String mob = mobEditText.getText().toString().trim();
					String fax = faxEditText.getText().toString().trim();
					String email = emailEditText.getText().toString().trim();
					String web = webEditText.getText().toString().trim();

					// With FLAG_FIRST_LAST_NAME off, any names pass, even both empty. With it on,
					// both trimmed names need at least one character.
					boolean validateFirstLastname = true;
					if (UtilityExpo.FLAG_FIRST_LAST_NAME) {// Two fields
						if (fName.length() >= 1 && lName.length() >= 1) {
							validateFirstLastname = true;
						} else {
							validateFirstLastname = false;
						}
					}
					if (validateFirstLastname) {
						values.put("firstName", fName);
						values.put("lastName", lName);
						values.put("title", title);
						values.put("company", cmpny);
						values.put("address1", adrs1);
						values.put("address2", adrs2);
						values.put("city", city);
						values.put("state", state);
						values.put("postalCode", post);

						values.put("workPhone", work);

						// Empty stays empty, and a value already starting with "ext" is kept.
						// Anything else gets a prefix, e.g. "42" becomes "ext. 42". The test is
						// case-sensitive, so "Ext 42" becomes "ext. Ext 42".
						if (ext.equalsIgnoreCase("")) {
							values.put("workPhoneExt", ext);
						} else {
							if (ext.startsWith("ext")) {
								values.put("workPhoneExt", ext);
							} else {
								values.put("workPhoneExt", "ext. " + ext);
							}

						}

						values.put("mobilePhone", mob);
						values.put("faxNumber", fax);
						values.put("emailAddress", email);
						values.put("webURL", web);

						// Each of the three modes stamps dateModified and sets synced to 0 before
						// writing.
						values.put("dateModified", UtilityExpo.getDateEas());
						values.put("synced", 0);

						// Only the contact mode calls logUpdateLead before its row update.
						databaseHandler.logUpdateLead();
						databaseHandler.updateRow(context, values, badge);

						// The pref_rec counter rises only while it is 3 or less, so it stops at 4:
						// 0→1, 1→2, 2→3, 3→4, then no change. All three modes use the same step.
						int inc = preferences.getInt(
								getResources().getString(R.string.pref_rec), 0);
						if (inc <= 3) {

							SharedPreferences.Editor editor = preferences
									.edit();
							editor.putInt(
									getResources().getString(R.string.pref_rec),
									inc + 1);
							editor.commit();
						}

						// The screen closes only after a valid save; invalid names show a dialog
						// and keep the form open.
						getActivity().getFragmentManager().popBackStack();
					} else {
						// Both names empty shows the combined message, an empty first name shows
						// the first-name message, and otherwise the last-name message.
						if (fName.length() == 0 && lName.length() == 0)
							UtilityExpo.showDialogMsg(false,
									getString(R.string.alertEnterFirstNameLastName),
									getActivity());
						else if (fName.length() == 0)
							UtilityExpo.showDialogMsg(false, getString(R.string.alertEnterFirstName),
									getActivity());
						else {
							if (lName.length() == 0)
								UtilityExpo.showDialogMsg(false,
										getString(R.string.alertEnterLastName),
										getActivity());
						}
					}
				} else if (edit_type == 2) {
					String actionCodes = "";

					// The values are fetched in the same order as the rows built in onCreateView.
					// TOTAL_CHECKBOX_COL is set to their count, or 0 when no flag combination
					// matches.
					ArrayList<String> codesArrayList = null;
					if (!UtilityExpo.FLAG_CUSTOM && UtilityExpo.FLAG_STANDARD) {
						codesArrayList = databaseHandler
								.selectCoreActionCodesValue();
					} else if (UtilityExpo.FLAG_CUSTOM
							&& !UtilityExpo.FLAG_STANDARD) {
						codesArrayList = databaseHandler
								.selectCustomActionCodesValue();
					} else if (UtilityExpo.FLAG_CUSTOM
							&& UtilityExpo.FLAG_STANDARD) {
						codesArrayList = databaseHandler.selectActionCodesValue();
					}

					if (codesArrayList != null)
						UtilityExpo.TOTAL_CHECKBOX_COL = codesArrayList.size();
					else
						UtilityExpo.TOTAL_CHECKBOX_COL = 0;

					// Joins the values of ticked rows, e.g. with values [A, B, C] and rows 0 and 2
					// ticked, the result is "A,C," before the trailing comma is cut.
					for (int i = 0; i < UtilityExpo.TOTAL_CHECKBOX_COL; i++) {
						int checked = (int) llChk[i].getTag();
						if (checked == 1) {
							actionCodes += codesArrayList.get(i) + ",";
						}
					}

					int len = actionCodes.length();

					if (len > 0) {
						// drop the trailing comma
						actionCodes = actionCodes.substring(0, len - 1);
						// hot and call are each set to 1 when the joined string contains the
						// matching code value as a substring, and to 0 otherwise.
						if (actionCodes
								.contains("28697B32-316C-4A49-BA86-0C861C8BF969")) {
							values.put("hot", 1);
						} else {
							values.put("hot", 0);
						}

						if (actionCodes
								.contains("526366D6-C8A6-46E3-A376-85AB4247CB71")) {
							values.put("call", 1);
						} else {
							values.put("call", 0);
						}
					} else {
						// With nothing ticked, actionCodes is written as "" and both hot and call
						// are written as 0.
						values.put("hot", 0);
						values.put("call", 0);
					}

					values.put("actionCodes", actionCodes);

					values.put("dateModified", UtilityExpo.getDateEas());
					values.put("synced", 0);

					databaseHandler.updateRow(context, values, badge);

					int inc = preferences.getInt(
							getResources().getString(R.string.pref_rec), 0);
					if (inc <= 3) {

						SharedPreferences.Editor editor = preferences.edit();
						editor.putInt(
								getResources().getString(R.string.pref_rec),
								inc + 1);
						editor.commit();
					}

					getActivity().getFragmentManager().popBackStack();
				} else if (edit_type == 3) {

					// The trimmed note is saved as is, so an empty box writes "".
					String note = notesEditText.getText().toString().trim();
					values.put("note", note);

					values.put("dateModified", UtilityExpo.getDateEas());
					values.put("synced", 0);

					databaseHandler.updateRow(context, values, badge);

					int inc = preferences.getInt(
							getResources().getString(R.string.pref_rec), 0);
					if (inc <= 3) {

						SharedPreferences.Editor editor = preferences.edit();
						editor.putInt(
								getResources().getString(R.string.pref_rec),
								inc + 1);
						editor.commit();
					}

					getActivity().getFragmentManager().popBackStack();
				}

				break;

			default:
				break;
			}

		} catch (Exception ex) {
			// Any exception during the save is printed and dropped. If it happens before
			// popBackStack, the screen stays open.
			ex.printStackTrace();
		}

	}

	/**
	 * Shows the Back and Done controls and hides the progress bar. In mode 2 with no code set
	 * loaded, Done is made invisible and the "off" label is shown, so the user can only go back.
	 */
	private void displayData(Attendee mAttendee) {

		backTextView.setVisibility(View.VISIBLE);
		doneTextView.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.GONE);

		if (edit_type == 2) {
			if (arrayList != null) {
				doneTextView.setVisibility(View.VISIBLE);
				lblQualOff.setVisibility(View.GONE);
				lblQual.setVisibility(View.VISIBLE);
			} else {
				doneTextView.setVisibility(View.INVISIBLE);
				lblQualOff.setVisibility(View.VISIBLE);
				lblQual.setVisibility(View.GONE);
			}
		}

		// Every field is filled whatever the mode, so hidden sections also hold the stored values.
		if (mAttendee != null) {

			stateEditText.setText(mAttendee.getState());

			extEditText.setText(mAttendee.getWorkPhoneExt());

			String workPhone = mAttendee.getWorkPhone();
			workEditText.setText(workPhone);

			mobEditText.setText(mAttendee.getMobilePhone());

			webEditText.setText(mAttendee.getWebURL());

			adrs2EditText.setText(mAttendee.getAddress2());

			String firstName = mAttendee.getFirstName();
			firstEditText.setText(firstName);

			postEditText.setText(mAttendee.getPostalCode());

			adrs1EditText.setText(mAttendee.getAddress1());

			String emailAddress = mAttendee.getEmailAddress();
			emailEditText.setText(emailAddress);

			compEditText.setText(mAttendee.getCompany());

			notesEditText.setText(mAttendee.getNote());

			cityEditText.setText(mAttendee.getCity());

			faxEditText.setText(mAttendee.getFaxNumber());

			jobEditText.setText(mAttendee.getTitle());

			String lastName = mAttendee.getLastName();
			lastEditText.setText(lastName);

			// The header shows the name pair, or "Badge: " plus the badge number when both names
			// trim to empty.
			if ((firstName + lastName).trim().equalsIgnoreCase(""))
				badgeTextView.setText("Badge: " + badge);
			else
				badgeTextView.setText(firstName + " " + lastName);

			displayCheckboxes(mAttendee);
			setRedNameCont(firstName, lastName, workPhone, emailAddress);

		}

	}

	/**
	 * Splits the stored codes on commas and ignores whitespace around them, e.g. "A , B" gives [A,
	 * B]. It ticks each row whose key equals one of the parts; a part with no matching key is
	 * skipped.
	 */
	private void displayCheckboxes(Attendee mAttendee) {

		String qua = mAttendee.getActionCodes();
		if (qua != null && !qua.equalsIgnoreCase("")) {
			List<String> list = Arrays.asList(qua.split("\\s*,\\s*"));
			int size = list.size();
			if (size > 0 && arrayList != null) {
				for (int i = 0; i < size; i++) {

					for (int j = 0; j < arrayList.size(); j++) {

						if (arrayList.get(j).getKey().equals(list.get(i))) {
							llChk[j].getChildAt(0).setBackgroundResource(
									R.drawable.radio_on);
							llChk[j].setTag(1);
						}

					}
				}

				// Clearing the list means the matching runs only once per view; displayData runs
				// once per view too, so Done stays as it was set.
				arrayList.clear();
				arrayList = null;
			}

		}

	}

	@Override
	public String getTagText() {
		return null;
	}

	@Override
	public boolean onBackPressed() {
		return true;
	}

	@SuppressLint("NewApi")
	@Override
	public void onDestroy() {
		super.onDestroy();
		try {

			InputMethodManager mgr = (InputMethodManager) getActivity()
					.getSystemService(getActivity().INPUT_METHOD_SERVICE);
			mgr.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);

		} catch (Exception e) {
			e.printStackTrace();
			UtilityExpo.appendLogExpo("Crashed :99 " + e.getMessage());
		}

	}

	/**
	 * Only when FLAG_FIRST_LAST_NAME is set, an empty first or last name gets a red hint. The name
	 * block gets a red border if either name is empty, since its flag then stays true. The phone
	 * and email hints get the same text whether or not those values are empty.
	 */
	private void setRedNameCont(String fName, String lName, String phone,
			String email) {

		boolean flagNameF = true;
		boolean flagNameL = true;
		if (UtilityExpo.FLAG_FIRST_LAST_NAME) {
			if (fName.equalsIgnoreCase("")) {
				firstEditText.setHint((Html
						.fromHtml("<font color='#FF0000'>First Name</font>")));
			} else {
				firstEditText.setHint("First Name");
				flagNameF = false;
			}
			if (lName.equalsIgnoreCase("")) {
				lastEditText.setHint((Html
						.fromHtml("<font color='#FF0000'>Last Name</font>")));
			} else {
				lastEditText.setHint("Last Name");
				flagNameL = false;
			}

			if (flagNameF || flagNameL) {
				nameLinearLayout.setBackgroundResource(R.drawable.round_border_red);
			}
		}

		if (phone.equalsIgnoreCase("")) {
			workEditText.setHint("Work Phone Number");
		} else {
			workEditText.setHint("Work Phone Number");
		}

		if (email.equalsIgnoreCase("")) {
			emailEditText.setHint("Email Address");
		} else {
			emailEditText.setHint("Email Address");
		}
	}

}
