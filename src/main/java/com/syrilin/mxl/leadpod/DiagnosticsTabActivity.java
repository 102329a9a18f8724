/*
 * Hosts the diagnostics screens as three tabs, Settings, Print and Logging, each launching its own
 * activity from an Intent. Every tab indicator is a TextView with the same font, size and gravity.
 * A change listener recolours the indicators so the current tab is blue and the others grey.
 */
package com.syrilin.mxl.leadpod;

import android.app.TabActivity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TabHost;
import android.widget.TextView;

public class DiagnosticsTabActivity extends TabActivity {
	private static final String TAG = DiagnosticsTabActivity.class.getSimpleName();

	private Resources mRes;
	private TabHost tabHost;
	private TabHost.TabSpec settingsTabSpec, printTabSpec, loggingTabSpec;
	private Typeface typeface;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.diagnostics_tab_activity);

		init();
	}

	private void init() {
		tabHost = getTabHost();
		mRes = getResources();
		typeface = Typeface.createFromAsset(getAssets(), getResources().getString(R.string.font_cabin_reg));

		// Text views used as the tab indicators
		TextView tvSet = new TextView(this);
		TextView tvPrint = new TextView(this);
		TextView tvLog = new TextView(this);

		// Settings Tab
		tvSet.setText(getResources().getString(R.string.settings));
		tvSet.setTextColor(mRes.getColor(R.color.blue_text));
		tvSet.setTypeface(typeface);
		tvSet.setTextSize(22);
		tvSet.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
		// Print Tab
		tvPrint.setText(getResources().getString(R.string.tab_print));
		tvPrint.setTextColor(mRes.getColor(R.color.grey_copyright));
		tvPrint.setTypeface(typeface);
		tvPrint.setTextSize(22);
		tvPrint.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
		// Logging Tab
		tvLog.setText(getResources().getString(R.string.tab_logging));
		tvLog.setTextColor(mRes.getColor(R.color.grey_copyright));
		tvLog.setTypeface(typeface);
		tvLog.setTextSize(22);
		tvLog.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);

		// create an Intent to launch an Activity for each tab
		// 1. Settings Tab
		settingsTabSpec = tabHost
				.newTabSpec(getResources().getString(R.string.settings))
				.setIndicator(tvSet)
				.setContent(new Intent(this, DiagnosticsSettingsActivity.class));

		tabHost.addTab(settingsTabSpec);

		// 2. Print Tab
		printTabSpec = tabHost
				.newTabSpec(getResources().getString(R.string.tab_print))
				.setIndicator(tvPrint)
				.setContent(new Intent(this, DiagnosticsPrintActivity.class));

		tabHost.addTab(printTabSpec);

		// 3. Logging Tab
		loggingTabSpec = tabHost
				.newTabSpec(getResources().getString(R.string.tab_logging))
				.setIndicator(tvLog)
				.setContent(new Intent(this, DiagnosticsLoggingActivity.class));

		tabHost.addTab(loggingTabSpec);

		tabHost.setOnTabChangedListener(tabChanged);

	}

	/**
	 * tabId is not used; the current index from the TabHost decides the colours.
	 */
	TabHost.OnTabChangeListener tabChanged = new TabHost.OnTabChangeListener() {

		@Override
		public void onTabChanged(String tabId) {
			int currentTabIndex = tabHost.getCurrentTab();

			// The bound 3 matches the three tabs added in init, so adding or removing a tab means
			// changing it. The indicators are the TextViews given to setIndicator, read back in
			// order as the tab widget's children.
			for (int i = 0; i < 3; i++) {
				TextView tv = (TextView) getTabHost().getTabWidget().getChildAt(i);
				if (currentTabIndex == i)
					tv.setTextColor(mRes.getColor(R.color.blue_text));
				else
					tv.setTextColor(mRes.getColor(R.color.grey_copyright));

			}
		}

	};

}
