package com.syrilin.mxl.leadpod;

import android.app.Fragment;

/**
 * A fragment that its activity asks on Back. When it starts it registers itself with its
 * activity, which must implement BackHandlerInterface; onBackPressed returning true tells the
 * activity to pop the fragment back stack.
 */
public abstract class BackHandledFragment extends Fragment {

	public abstract String getTagText();

	public abstract boolean onBackPressed();

	@Override
	public void onStart() {
		super.onStart();
		// The fragment that started last is the one asked on Back.
		((BackHandlerInterface) getActivity()).setSelectedFragment(this);
	}

	public interface BackHandlerInterface {
		public void setSelectedFragment(BackHandledFragment backHandledFragment);
	}
}
