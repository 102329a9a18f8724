/*
 * On launch, reads preferences in a fixed order. The intro flag is checked first, then the three
 * display flags are loaded into UtilityExpo's statics, then the stored auth token is checked; the
 * intro or token check can route away and finish. Otherwise it shows the sign-in form. onClick
 * validates the input and starts AllAysncTask with this activity as its SignInResponse.
 * resultSignIn parses the JSON, stores the token, company, show and scan end, and opens
 * WelcomeActivity. A progress dialog covers the request, and onDestroy dismisses it.
 */
package com.syrilin.mxl.leadpod;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.syrilin.mxl.leadpod.utility.AllAysncTask;
import com.syrilin.mxl.leadpod.utility.SignInResponse;
import com.syrilin.mxl.leadpod.utility.UtilityExpo;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The launcher. A first launch goes to the intro and a signed-in user to the tabs; otherwise it
 * signs in to the show's server, stores the show's data and opens the welcome screen.
 */
public class SignInActivity extends Activity implements View.OnClickListener,
		SignInResponse {

	private EditText userNameEditText, passwordEditText;
	private Button signInButton;
	private Dialog dialogSignIn;
	/**
	 * Holds this activity; it is used for dialogs, intents and assets.
	 */
	private Context context;
	/**
	 * Kept as a field because showProgress also sets its dialog text in the bold face.
	 */
	private Typeface typefaceBold;
	private SharedPreferences preferences;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		// Mode 0 is MODE_PRIVATE, the same mode UtilityExpo.reset opens this file with.
		preferences = getSharedPreferences(getResources().getString(R.string.pref), 0);

		// Checked first: until the intro flag is set, nothing below runs, including the flag
		// loading.
		if (!preferences.getBoolean(getResources().getString(R.string.pref_intro), false)) {
			startActivity(new Intent(context, IntroActivity.class));
			finish();
			return;
		}

		// Loaded before the token check, so the flags are set even when a signed-in user goes
		// straight to the tabs.
		UtilityExpo.FLAG_CUSTOM = preferences.getBoolean(getResources().getString(R.string.pref_custom), false);
		UtilityExpo.FLAG_STANDARD = preferences.getBoolean(getResources().getString(R.string.pref_standard), false);
		UtilityExpo.FLAG_FIRST_LAST_NAME = preferences.getBoolean(getResources().getString(R.string.pref_first_last_name), false);

		// A non-empty stored token counts as signed in; UtilityExpo.reset removes it, which brings
		// the user back to this form.
		if (!preferences.getString(getResources().getString(R.string.pref_auth_id_value), "").equals("")) {
			startActivity(new Intent(context, HomeTabActivity.class));
			finish();
			return;
		}

		setContentView(R.layout.activity_sign_in);
		typefaceBold = Typeface.createFromAsset(context.getAssets(),
				getResources().getString(R.string.font_cabin_bold));
		Typeface typefaceReg = Typeface.createFromAsset(context.getAssets(),
				getResources().getString(R.string.font_cabin_reg));

		userNameEditText = (EditText) findViewById(R.id.userNameEditText);
		passwordEditText = (EditText) findViewById(R.id.passwordEditText);
		signInButton = (Button) findViewById(R.id.signInButton);
		((TextView) findViewById(R.id.signInHeadTextView)).setTypeface(typefaceBold);
		userNameEditText.setTypeface(typefaceReg);
		passwordEditText.setTypeface(typefaceReg);
		signInButton.setTypeface(typefaceBold);
		signInButton.setOnClickListener(this);

		// The callers add this extra only once the stored scan end has passed.
		if (getIntent().hasExtra("showWarn")) {
			UtilityExpo.showDialogMsg(getString(R.string.signin_warn_head),
					getString(R.string.signin_warn_msg), context);
		}
	}

	@Override
	public void onClick(View v) {
		String userName = userNameEditText.getText().toString().trim();
		// Only the user name is trimmed; the password is sent as typed, so leading or trailing
		// spaces in it are kept.
		String password = passwordEditText.getText().toString();
		if (userName.equals("") || password.equals("")) {
			UtilityExpo.showDialogMsg(false, getString(R.string.signin_empty_fields), context);
			return;
		}
		// Stays disabled until resultSignIn, so a second tap cannot start a second request while
		// one is running.
		signInButton.setEnabled(false);
		showProgress();

		// The method pair comes first: AllAysncTask names the call after it.
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("method", "SignIn"));
		nameValuePairs.add(new BasicNameValuePair("returnFormat", "json"));
		nameValuePairs.add(new BasicNameValuePair("userName", userName));
		nameValuePairs.add(new BasicNameValuePair("password", password));
		new AllAysncTask(context, 3, nameValuePairs, SignInActivity.this).execute();
	}

	@Override
	public void resultSignIn(String result) {
		hideProgress();
		// Re-enabled on every outcome, so the user can try again.
		signInButton.setEnabled(true);
		// A failed request gives "" (or null when it could not even be made).
		if (result == null || result.trim().equals("")) {
			UtilityExpo.showDialogMsg(getString(R.string.Sign_error_head),
					getString(R.string.signin_no_server), context);
			return;
		}
		try {
			JSONObject json = new JSONObject(result);
			// Any SUCCESS other than 1 shows the server's MESSAGE, or an empty text when it is
			// absent; a missing SUCCESS key throws and is handled by the catch.
			if (json.getInt("SUCCESS") != 1) {
				UtilityExpo.showDialogMsg(getString(R.string.Sign_error_head),
						json.optString("MESSAGE"), context);
				return;
			}
			// getString and getLong throw on a missing key before commit, so either all four
			// values are saved or none are.
			Editor editor = preferences.edit();
			editor.putString(getResources().getString(R.string.pref_auth_id_value), json.getString("authToken"));
			editor.putString(getResources().getString(R.string.pref_user), json.getString("company"));
			editor.putString(getResources().getString(R.string.pref_show), json.getString("show"));
			editor.putLong(getResources().getString(R.string.pref_scn_exp), json.getLong("scanEnd"));
			// commit writes synchronously, so the values are stored before WelcomeActivity starts.
			editor.commit();
			startActivity(new Intent(context, WelcomeActivity.class));
			finish();
		} catch (JSONException e) {
			e.printStackTrace();
			UtilityExpo.appendLogExpo("Crashed :SignIn " + e.getMessage());
			UtilityExpo.showDialogMsg(getString(R.string.Sign_error_head),
					getString(R.string.signin_no_server), context);
		}
	}

	private void showProgress() {
		dialogSignIn = new Dialog(context);
		dialogSignIn.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialogSignIn.setContentView(R.layout.dialog_signin);
		dialogSignIn.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		// Not cancelable, so Back cannot close it during the request; only hideProgress does.
		dialogSignIn.setCancelable(false);
		dialogSignIn.show();
		TextView textView = (TextView) dialogSignIn.findViewById(R.id.textView);
		textView.setTypeface(typefaceBold);
		textView.setText(getString(R.string.signin_progress));
	}

	private void hideProgress() {
		if (dialogSignIn != null && dialogSignIn.isShowing()) {
			dialogSignIn.dismiss();
		}
		// Setting it to null makes a second call, such as resultSignIn followed by onDestroy, do
		// nothing.
		dialogSignIn = null;
	}

	@Override
	protected void onDestroy() {
		// Dismissed here so the dialog's window does not outlive the activity if it closes while
		// the request is running.
		hideProgress();
		super.onDestroy();
	}
}
