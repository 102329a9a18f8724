/*
 * Hosts the dashboard fragments in a full-screen FrameLayout built in code with id 100, which the
 * fragment transactions use as their container. Fragments register themselves through
 * setSelectedFragment, and back presses go to the registered fragment first. A result code of 99
 * for request 1003 signs the user out the same way the check-in screen does.
 */
package com.syrilin.mxl.leadpod;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.syrilin.mxl.leadpod.utility.UtilityExpo;

import java.util.Date;

/**
 * @class DashboardActivity
 * @description Parent activity for dashboard.
 * 
 */
public class DashboardActivity extends Activity implements
		BackHandledFragment.BackHandlerInterface {
	/**
	 * Because this field is static, it refers to the container of the most recently created
	 * instance.
	 */
	public static FrameLayout frameLayout;
	private BackHandledFragment selectedFragment = null;
	private Context context = null;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		frameLayout = new FrameLayout(this);
		frameLayout.setId(100);

		setContentView(frameLayout);
		frameLayout.setLayoutParams(new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));
		// A recreated activity gets its fragments back from the saved state.
		if (savedInstanceState == null) {
			DashboardFragment fh = new DashboardFragment();
			FragmentManager fm = this.getFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			ft.add(100, fh);
			ft.addToBackStack(null);
			// Start the transaction.
			ft.commit();
		}
	}

	@SuppressLint("NewApi")
	@Override
	public void onBackPressed() {

		// A true return from the registered fragment pops the top back-stack entry. A false
		// return, or no fragment registered yet, finishes the activity.
		if (selectedFragment != null && selectedFragment.onBackPressed()) {
			getFragmentManager().popBackStack();
		} else {
			finish();
		}

	}

	// ********** lets fragments register themselves for back handling
	@Override
	public void setSelectedFragment(BackHandledFragment backHandledFragment) {
		this.selectedFragment = backHandledFragment;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case 1003:
			// Resets UtilityExpo and reads the stored scan expiry. It adds the showWarn extra when
			// the expiry is set (non-zero) and already past, then returns to SignInActivity with
			// CLEAR_TOP and finishes.
			if (resultCode == 99) {
				UtilityExpo.reset(UtilityExpo.context);

				SharedPreferences sharedPreferences = context
						.getSharedPreferences(
								getResources().getString(R.string.pref), 0);
				
				
				
				Intent intent1 = new Intent(UtilityExpo.context,
						SignInActivity.class);
				
				
				long scanEnd = sharedPreferences.getLong(getResources()
						.getString(R.string.pref_scn_exp),0);
				
								
				
				Date date = new Date();
				long current = (long) date.getTime();
				
				if(scanEnd != 0 && scanEnd < current){
					intent1.putExtra("showWarn", "showWarn");
				}
				
				
				// Closing all the Activities
				intent1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent1);
				finish();

			}
			break;
		}
	}

}
