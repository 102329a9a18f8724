/*
 * Shows the portal and pushed lead counts passed in by the launching intent, and offers two
 * actions. Return just closes this screen. Sign out resets the shared state in UtilityExpo and
 * goes back to SignInActivity, adding a warning flag when the stored scan expiry has already
 * passed.
 */
package com.syrilin.mxl.leadpod;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.syrilin.mxl.leadpod.utility.UtilityExpo;

import java.util.Date;

/**
 * @class CheckInActivity
 * @description Shows the lead counts and lets the user sign out or return.
 * 
 */
public class CheckInActivity extends Activity implements View.OnClickListener {
	private TextView signInTextView, leadsPortTextView, leadsPushTextView,
			signOutTextView, returnTextView;
	private Context context;
	private Typeface typefaceReg;
	private Typeface typefaceBold;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_check_in);
		context = this;

		// INITIALIZE TYPEFACES
		typefaceReg = Typeface.createFromAsset(context.getAssets(),
				getResources().getString(R.string.font_cabin_reg));
		typefaceBold = Typeface.createFromAsset(context.getAssets(),
				getResources().getString(R.string.font_cabin_bold));

		signInTextView = (TextView) findViewById(R.id.signInTextView);
		leadsPortTextView = (TextView) findViewById(R.id.leadsPortTextView);
		leadsPushTextView = (TextView) findViewById(R.id.leadsPushTextView);
		signOutTextView = (TextView) findViewById(R.id.signOutTextView);
		returnTextView = (TextView) findViewById(R.id.returnTextView);

		// SETTING TYPEFACES
		signInTextView.setTypeface(typefaceBold);
		leadsPortTextView.setTypeface(typefaceBold);
		leadsPushTextView.setTypeface(typefaceBold);
		signOutTextView.setTypeface(typefaceReg);
		returnTextView.setTypeface(typefaceReg);

		signOutTextView.setOnClickListener(this);
		returnTextView.setOnClickListener(this);

		Intent intent = getIntent();
		// Each count is the resource label, a space and the extra. A missing extra is concatenated
		// as the text "null".
		leadsPortTextView.setText(getResources().getString(
				R.string.leads_portal)
				+ " " + intent.getStringExtra("leadsPortal"));
		leadsPushTextView.setText(getResources().getString(
				R.string.leads_pushed)
				+ " " + intent.getStringExtra("leadsPushed"));

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.signOutTextView:
			
			UtilityExpo.reset(UtilityExpo.context);
			
			Intent intent1 = new Intent(getApplicationContext(),
					SignInActivity.class);
			
			SharedPreferences sharedPreferences = getSharedPreferences(
					getResources().getString(R.string.pref), 0);
			// A stored value of 0, which is also the default when the key is absent, means no
			// expiry is set and never triggers the warning.
			long scanEnd = sharedPreferences.getLong(
					getResources().getString(R.string.pref_scn_exp), 0);
			
			
			Date date = new Date();
			long current = (long) date.getTime();
			
			// For example, an expiry of 1000 ms with the current time at 2000 ms adds the extra.
			// An expiry of 0, or one still in the future, does not.
			if(scanEnd != 0 && scanEnd < current){
				intent1.putExtra("showWarn","showWarn");
			}
			
			// With CLEAR_TOP, an existing SignInActivity in the task is brought forward and the
			// activities above it are removed, and finish also closes this one.
			intent1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent1);
			finish();
			break;
		case R.id.returnTextView:
			finish();
			break;
		}
	}
}
