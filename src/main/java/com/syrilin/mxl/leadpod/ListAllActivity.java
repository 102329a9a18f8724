/*
 * Hosts the attendee list fragment, with list_type 1, in a FrameLayout built in code, and routes
 * the back button between that fragment and the tab host. When a request with code 1003 returns
 * result 99, it resets app data through UtilityExpo and restarts at SignInActivity.
 */
package com.syrilin.mxl.leadpod;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.syrilin.mxl.leadpod.utility.UtilityExpo;

import java.util.Date;

public class ListAllActivity extends Activity implements BackHandledFragment.BackHandlerInterface {
    private boolean flag = true;
    private FrameLayout frameLayout;
    private HomeTabActivity home;
    private Context context = null;
    private BackHandledFragment selectedFragment = null;

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        frameLayout = new FrameLayout(this);
        // Fixed id 200 is the container that the fragment transaction below replaces into.
        frameLayout.setId(200);
        setContentView(frameLayout);
        frameLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // Made with new rather than by the system. It is used only for setCurrentTab, which works
        // through HomeTabActivity's static tab host.
        home = new HomeTabActivity();
        // A recreated activity gets its fragments back from the saved state.
        if (savedInstanceState == null) {
            Bundle bundleAll = new Bundle();
            bundleAll.putInt("list_type", 1);
            Fragment fh = new ListAllFragment();
            fh.setArguments(bundleAll);
            FragmentManager fm = getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(200, fh, "ATTENDEE_LIST");
            ft.addToBackStack(null);
            ft.commit();
        }
    }

    @SuppressLint("NewApi")
    @Override
    public void onBackPressed() {
        // When the selected fragment's onBackPressed returns true, the back stack is popped.
        // Otherwise back switches to tab 0 rather than closing this activity.
        if (selectedFragment != null && selectedFragment.onBackPressed()) {
            getFragmentManager().popBackStack();
        } else {
            home.setCurrentTab(0);
        }
    }

    @Override
    public void setSelectedFragment(BackHandledFragment backHandledFragment) {
        this.selectedFragment = backHandledFragment;
    }

    @SuppressLint("NewApi")
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1003:
                if (resultCode == 99) {
                    // Clears app state using the context last stored in UtilityExpo.
                    UtilityExpo.reset(UtilityExpo.context);
                    SharedPreferences preferences = context.getSharedPreferences(getResources().getString(R.string.pref), 0);
                    Intent intent = new Intent(UtilityExpo.context, SignInActivity.class);
                    long scnExp = preferences.getLong(getResources().getString(R.string.pref_scn_exp), 0);
                    if (scnExp != 0) {
                        // An expired scanning time adds the showWarn extra for the sign-in screen.
                        if (scnExp < (new Date().getTime()))
                            intent.putExtra("showWarn", "showWarn");
                    }
                    // CLEAR_TOP removes activities above an existing sign-in screen in the task.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                }
                break;
        }
    }

}
