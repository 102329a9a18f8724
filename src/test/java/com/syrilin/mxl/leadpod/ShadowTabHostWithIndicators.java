package com.syrilin.mxl.leadpod;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTabHost;

/**
 * Robolectric's TabHost records tabs but puts their indicators on the host, not on the tab
 * widget that the tab activities read; this one moves each indicator onto the widget.
 */
@Implements(TabHost.class)
public class ShadowTabHostWithIndicators extends ShadowTabHost {

	@Implementation
	@Override
	protected void addTab(TabHost.TabSpec spec) {
		super.addTab(spec);
		View indicator = ((ShadowTabSpec) Shadow.extract(spec)).getIndicatorAsView();
		((ViewGroup) indicator.getParent()).removeView(indicator);
		getTabWidget().addView(indicator);
	}
}
