/*
 * Gives the intro pager one IntroFragment per drawable in IMAGES; the page count is the array
 * length, so adding an image adds a page.
 */
package com.syrilin.mxl.leadpod;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

/**
 * The five intro pages, each an IntroFragment showing its intro image.
 */
public class IntroFragmentsAdapter extends FragmentPagerAdapter {

	private static final int[] IMAGES = { R.drawable.intro_1, R.drawable.intro_2,
			R.drawable.intro_3, R.drawable.intro_4, R.drawable.intro_5 };

	public IntroFragmentsAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Fragment getItem(int position) {
		// position runs from 0 to getCount() - 1, so IMAGES[position] stays in bounds.
		return IntroFragment.newInstance(IMAGES[position]);
	}

	@Override
	public int getCount() {
		return IMAGES.length;
	}
}
