package com.syrilin.mxl.leadpod;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.syrilin.mxl.leadpod.db.DatabaseHandler;
import com.syrilin.mxl.leadpod.stubs.ApiServer;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/** Shared steps of the tests: the API replacement, a signed-in state, waiting for background work. */
public final class TestSupport {

	private TestSupport() {
	}

	/** Starts the API replacement on a free port and points the app at it. */
	public static ApiServer startApi() throws Exception {
		ApiServer server = ApiServer.start(0);
		System.setProperty("api.url", server.url());
		return server;
	}

	public static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	public static String str(int id) {
		return context().getString(id);
	}

	/** The app's own preferences file. */
	public static SharedPreferences prefs() {
		return context().getSharedPreferences(str(R.string.pref), Context.MODE_PRIVATE);
	}

	/**
	 * Signs the sample exhibitor in on the server and stores what the sign-in screen stores, with
	 * the scan end moved into the future (the sample show has ended).
	 */
	public static void signIn(ApiServer server) throws Exception {
		prefs().edit().putString(str(R.string.pref_auth_id_value), server.signIn("demo", "demo123"))
				.putString(str(R.string.pref_user), "Harbor Analytics")
				.putString(str(R.string.pref_show), "Pacific Health Expo 2023")
				.putLong(str(R.string.pref_scn_exp), System.currentTimeMillis() + 86400000L)
				.putBoolean(str(R.string.pref_intro), true).commit();
	}

	/** Marks the leads as waiting to be pushed. */
	public static void pending(DatabaseHandler db, String... badges) {
		ContentValues values = new ContentValues();
		values.put("synced", 0);
		for (String badge : badges) {
			db.updateRow(context(), values, badge);
		}
	}

	/** Runs the main looper until the condition holds (background requests finish on their own threads). */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not reached in time");
			}
			Thread.sleep(20);
		}
	}

	/** Like waitFor, and lets the app's own delays pass: each round moves the clock 100 ms on. */
	public static void until(BooleanSupplier condition) throws InterruptedException {
		waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return condition.getAsBoolean();
		});
	}

	/** The text of the TextView with that id in an activity, a dialog or a view. */
	public static String text(Object holder, int id) {
		View view = holder instanceof Activity ? ((Activity) holder).findViewById(id)
				: holder instanceof Dialog ? ((Dialog) holder).findViewById(id) : ((View) holder).findViewById(id);
		return ((TextView) view).getText().toString();
	}
}
