/*
 * Follows the launch intent through at most three activities, building and setting up each one
 * under Robolectric. Each activity's visible, non-empty texts are printed depth first, and the
 * next activity it started becomes the next step; the chain ends early when an activity starts
 * nothing. The properties launch.intro.seen and launch.signedIn mark the intro as seen before the
 * first launch, and launch.signedIn also signs in.
 */
package com.syrilin.mxl.leadpod;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syrilin.mxl.leadpod.stubs.ApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * README's start command (not part of the test suite): starts the API replacement, launches the
 * app's launcher activity under Robolectric, follows the screens it opens by itself and prints
 * the texts of each. -Dlaunch.signedIn=true starts as the signed-in sample exhibitor.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowTabHostWithIndicators.class)
public class LaunchApp {

	@Test
	public void launch() throws Exception {
		ApiServer server = TestSupport.startApi();
		System.out.println("API replacement at " + server.url());
		if (Boolean.getBoolean("launch.intro.seen") || Boolean.getBoolean("launch.signedIn")) {
			TestSupport.prefs().edit().putBoolean(TestSupport.str(R.string.pref_intro), true).commit();
		}
		if (Boolean.getBoolean("launch.signedIn")) {
			TestSupport.signIn(server);
		}
		Intent intent = TestSupport.context().getPackageManager()
				.getLaunchIntentForPackage(TestSupport.context().getPackageName());
		// The loop stops after three screens, or earlier when getNextStartedActivity returns null.
		for (int i = 0; intent != null && i < 3; i++) {
			Activity activity = Robolectric.buildActivity(
					Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
					.setup().get();
			System.out.println("== " + activity.getClass().getSimpleName() + " ==");
			print(activity.getWindow().getDecorView());
			intent = shadowOf(activity).getNextStartedActivity();
		}
		server.stop();
	}

	private static void print(View view) {
		// Returning here also skips every child of a view that is not visible.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
