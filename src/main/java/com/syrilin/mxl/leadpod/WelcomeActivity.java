/*
 * Shows a welcome screen that reads two text values from the app's private shared preferences and
 * styles its labels with four fonts loaded from assets. It then waits for one of two taps. Tapping
 * whoopTextView calls UtilityExpo.reset and opens SignInActivity. Tapping syncTextView opens
 * HomeTabActivity. In both cases this activity finishes afterwards.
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

public class WelcomeActivity extends Activity implements View.OnClickListener{

	private TextView isTextView,cmpnyTextView,userTextView,
					whoopTextView,toGetTextView,syncTextView,
					cancelTextView;
	
	private Context context;
	private Typeface typefaceBold;
	private Typeface typefaceReg;
	private Typeface typefaceMedium;
	private Typeface typefaceSemiBold;
	private SharedPreferences preferences;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_welcome);
		
		// The preferences must be fetched before the getString calls below read from them; the
		// file name comes from the R.string.pref resource.
		preferences = getSharedPreferences(getResources().getString(R.string.pref),Context.MODE_PRIVATE);
		
		context = this;
		
		typefaceBold = Typeface.createFromAsset(context.getAssets(),getResources().getString(R.string.font_cabin_bold));
		typefaceReg = Typeface.createFromAsset(context.getAssets(),getResources().getString(R.string.font_cabin_reg));
		typefaceMedium = Typeface.createFromAsset(context.getAssets(),getResources().getString(R.string.font_cabin_mic));
		typefaceSemiBold = Typeface.createFromAsset(context.getAssets(),getResources().getString(R.string.font_cabin_semi_bold));
		
		cmpnyTextView = (TextView) findViewById(R.id.cmpnyTextView);
		isTextView = (TextView) findViewById(R.id.isTextView);
		userTextView = (TextView) findViewById(R.id.userTextView);
		whoopTextView = (TextView) findViewById(R.id.whoopTextView);
		toGetTextView = (TextView) findViewById(R.id.toGetTextView);
		syncTextView = (TextView) findViewById(R.id.syncTextView);
		cancelTextView = (TextView) findViewById(R.id.cancelTextView);
		
		// The empty-string default means a missing key shows a blank label rather than failing.
		String companyName = preferences.getString(getResources().getString(R.string.pref_user), "");
		cmpnyTextView.setText(companyName);
		
		String ShowName = preferences.getString(getResources().getString(R.string.pref_show), "");
		userTextView.setText(ShowName);
		
		// Only these two views get this listener, so onClick needs cases for just their ids.
		whoopTextView.setOnClickListener(WelcomeActivity.this);
		syncTextView.setOnClickListener(WelcomeActivity.this);
		
		userTextView.setTypeface(typefaceMedium);
		isTextView.setTypeface(typefaceReg);
		cmpnyTextView.setTypeface(typefaceMedium);
		
		whoopTextView.setTypeface(typefaceBold);
		toGetTextView.setTypeface(typefaceReg);
		syncTextView.setTypeface(typefaceBold);
		cancelTextView.setTypeface(typefaceSemiBold);
	}

	@Override public void onClick(View v) {
		Intent intent = null;
		switch (v.getId()) {
			case R.id.whoopTextView : 
				// The reset runs before the sign-in screen is created, so that screen starts from
				// the reset state.
				UtilityExpo.reset(context);
				intent = new Intent(context,SignInActivity.class);
				break;
	
			case R.id.syncTextView : 
				intent = new Intent(context,HomeTabActivity.class);
				break;

			default:
				break;
		}
		startActivity(intent);
		// Calling finish removes this screen from the back stack, so pressing Back on the next
		// screen does not return here.
		finish();
	}

}
