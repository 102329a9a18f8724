/*
 * Runs the app's main three-tab screen, with the dashboard, acquire and list tabs each hosting its
 * own activity. init loads the preferences and sets UtilityExpo.context, then adds the tabs in a
 * fixed order. It then sizes the tabs, guards the middle tab and registers the change listener.
 * The listener restyles the tab strip on every switch. The change listener, onResume and the
 * middle-tab touch guard all run the same check: a stored scanning expiry time that has passed
 * brings up a warning dialog. tabHost and lastTabIndex are static, so they can be read without an
 * instance of this activity.
 */
package com.syrilin.mxl.leadpod;

import android.app.TabActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.syrilin.mxl.leadpod.utility.UtilityExpo;

import java.util.Date;

public class HomeTabActivity extends TabActivity implements BackHandledFragment.BackHandlerInterface {
    private static final String TAG = HomeTabActivity.class.getSimpleName();
    /**
     * Updated by the change listener to the newest selected tab other than index 1, so it never
     * holds 1.
     */
    public static int lastTabIndex = 0;
    /**
     * Assigned in init; setCurrentTab and getCurrentTab go through it, so they act on the last
     * created tab host even when called on an instance made with new.
     */
    public static TabHost tabHost;
    private Typeface typeface;
    private SharedPreferences preferences;
    private Resources mRes;
    private BackHandledFragment selectedFragment = null;
    TabHost.OnTabChangeListener tabChanged = new TabHost.OnTabChangeListener() {
        @Override
        public void onTabChanged(String tabId) {
            // The stored value is compared with the current time in milliseconds. 0 means no
            // expiry was saved and no warning is shown.
            long scnExp = preferences.getLong(getResources().getString(R.string.pref_scn_exp), 0);
            if (scnExp != 0) {
                if (scnExp < (new Date().getTime()))
                    UtilityExpo.showDialogMsg("Warning", "The conference is now over. Scanning functionality is now disabled.", UtilityExpo.context);
            }
            int currentTabIndex = tabHost.getCurrentTab();
            // Skipping index 1 keeps lastTabIndex on the last dashboard or list tab.
            if (currentTabIndex != 1)
                lastTabIndex = currentTabIndex;
            // Assumes exactly three tabs. For example, selecting tab 2 leaves tab 0 transparent,
            // gives tab 1 its mid_btn drawable back and highlights tab 2.
            for (int currentTab = 0; currentTab < 3; currentTab++) {
                if (currentTabIndex == currentTab)
                    getTabHost().getTabWidget().getChildAt(currentTab).setBackgroundDrawable(getResources().getDrawable(R.drawable.round_border_pur_light));
                else if (currentTab != 1)
                    getTabHost().getTabWidget().getChildAt(currentTab).setBackgroundColor(getResources().getColor(R.color.trans));
                else
                    getTabHost().getTabWidget().getChildAt(currentTab).setBackgroundResource(R.drawable.mid_btn);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before init, because getTabHost there needs the layout's tab host to exist.
        setContentView(R.layout.home_tab_activity);
        init();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Repeats the expiry check so that coming back to this screen also shows the warning.
        long scnExp = preferences.getLong(getResources().getString(R.string.pref_scn_exp), 0);
        if (scnExp != 0) {
            if (scnExp < (new Date().getTime()))
                UtilityExpo.showDialogMsg("Warning", "The conference is now over. Scanning functionality is now disabled.", UtilityExpo.context);
        }
    }

    private void init() {
        // Set first, because the expiry dialogs use this context.
        UtilityExpo.context = this;
        preferences = getSharedPreferences(getResources().getString(R.string.pref), 0);
        tabHost = getTabHost();
        mRes = getResources();
        typeface = Typeface.createFromAsset(getAssets(), getResources().getString(R.string.font_cabin_reg));
        // This call order fixes the tab indexes 0, 1 and 2 that setHeightOfTabs, the touch guard
        // and the change listener rely on.
        addTab(mRes.getString(R.string.dashboard), R.drawable.dashboard, DashboardActivity.class);
        addTab(mRes.getString(R.string.acquire), R.drawable.acquire, AcquiredActivity.class);
        addTab(mRes.getString(R.string.list), R.drawable.list, ListAllActivity.class);
        setHeightOfTabs();
        setAcquiredTabValidation();
        tabHost.setOnTabChangedListener(tabChanged);
        // The change listener runs only on later switches, so the starting tab is highlighted
        // here.
        getTabHost().getTabWidget().getChildAt(UtilityExpo.TAB_CURRENT).setBackgroundDrawable(getResources().getDrawable(R.drawable.round_border_pur_light));
    }

    /**
     * Setting the height of the tabs
     */
    private void setHeightOfTabs() {
        tabHost.getTabWidget().getChildAt(0).getLayoutParams().height = getResources().getDimensionPixelSize(R.dimen.tab_height);
        tabHost.getTabWidget().getChildAt(1).getLayoutParams().height = getResources().getDimensionPixelSize(R.dimen.middle_tab_height);
        // The middle tab is taller than the others and has its own background, which the change
        // listener restores when another tab is selected.
        tabHost.getTabWidget().getChildAt(1).setBackgroundResource(R.drawable.mid_btn);
        tabHost.getTabWidget().getChildAt(2).getLayoutParams().height = getResources().getDimensionPixelSize(R.dimen.tab_height);
    }

    /**
     * Check Acquired tab validation
     */
    private void setAcquiredTabValidation() {
        tabHost.getTabWidget().getChildAt(1).setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View arg0, MotionEvent event) {
                // Returning true on ACTION_UP after expiry consumes the touch, so the tab does not
                // switch. In every other case the method returns false and the tab widget handles
                // the touch as usual.
                boolean result = true;
                int action = event.getAction();
                if (action == MotionEvent.ACTION_UP) {
                    // Reads the preferences again at touch time rather than using the field.
                    SharedPreferences preferences = getSharedPreferences(getResources().getString(R.string.pref), 0);
                    long scnExp = preferences.getLong(getResources().getString(R.string.pref_scn_exp), 0);
                    if (scnExp != 0) {
                        if (scnExp < (new Date().getTime())) {
                            UtilityExpo.showDialogMsg("Warning", "The conference is now over. Scanning functionality is now disabled.", UtilityExpo.context);
                            return result;
                        }
                    }
                }
                return false;
            }
        });
    }

    /**
     * Adding tab to the header
     */
    private void addTab(String tab_title, int tab_icon, Class<?> c) {
        // Inflated with no parent. The view is used only as the tab's indicator.
        View tabIndicator = LayoutInflater.from(this).inflate(R.layout.home_tab_indicator, null, false);
        Intent intent = new Intent(this, c);
        // The title string doubles as the tab's tag.
        TabHost.TabSpec spec = tabHost.newTabSpec(tab_title);
        ImageView ivTabIcon = (ImageView) tabIndicator.findViewById(R.id.ivTabIcon);
        TextView tvTabTitle = (TextView) tabIndicator.findViewById(R.id.tvTabTitle);

        ivTabIcon.setImageResource(tab_icon);
        tvTabTitle.setText(tab_title);
        tvTabTitle.setTextColor(Color.WHITE);
        tvTabTitle.setTypeface(typeface);
        spec.setIndicator(tabIndicator);
        spec.setContent(intent);
        tabHost.addTab(spec);

    }

    public void setCurrentTab(int index) {
        tabHost.setCurrentTab(index);
    }

    public int getCurrentTab() {
        return tabHost.getCurrentTab();
    }

    @Override
    public void setSelectedFragment(BackHandledFragment backHandledFragment) {
        // Stores the fragment passed in through BackHandledFragment.BackHandlerInterface.
        this.selectedFragment = backHandledFragment;
    }

}
