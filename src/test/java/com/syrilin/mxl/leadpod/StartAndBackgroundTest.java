/*
 * Robolectric tests for start-up and background work: the launcher's routing to intro, sign-in or
 * the home tabs, the sign-in form against a stub API server, C2DM pushes handled by
 * `GCMIntentService`, and the reconcile alarm, its wakeful service and the boot receiver.
 * Broadcasts are sent through the application, the main looper is idled so that receivers run, and
 * each started intent service is built and run by hand with `handleIntent`. A test that needs the
 * server starts it and signs in itself, and `stop` ends the server only if one was started.
 */
package com.syrilin.mxl.leadpod;

import static com.syrilin.mxl.leadpod.TestSupport.text;
import static com.syrilin.mxl.leadpod.TestSupport.context;
import static com.syrilin.mxl.leadpod.TestSupport.prefs;
import static com.syrilin.mxl.leadpod.TestSupport.str;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ImageView;

import com.syrilin.mxl.leadpod.db.DatabaseHandler;
import com.syrilin.mxl.leadpod.stubs.ApiServer;
import com.syrilin.mxl.leadpod.utility.BootCompleteReceiver;
import com.syrilin.mxl.leadpod.utility.GCMIntentService;
import com.syrilin.mxl.leadpod.utility.ReconcilWakefulService;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class StartAndBackgroundTest {

	/**
	 * Prefix of the C2DM action names; `alert` and the registration test append RECEIVE and
	 * REGISTRATION to it.
	 */
	private static final String C2DM = "com.google.android.c2dm.intent.";
	/**
	 * Used to send broadcasts and to read the activities and services that its shadow records as
	 * started.
	 */
	private final Application app = (Application) context();
	private ApiServer server;

	@After
	public void stop() {
		if (server != null) {
			server.stop();
		}
	}

	// The launcher opens the 5-page intro on first launch; Skip opens sign-in.
	@Test
	public void firstLaunchShowsIntroAndSkipOpensSignIn() {
		assertEquals(IntroActivity.class.getName(), next(launch()));
		IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
		assertEquals(5, ((ViewPager) intro.findViewById(R.id.pager)).getAdapter().getCount());
		// Building the intro sets pref_intro, which the sign-in tests set by hand so that launch
		// goes straight to sign-in.
		assertTrue(prefs().getBoolean(str(R.string.pref_intro), false));
		intro.findViewById(R.id.tvSkip).performClick();
		// Runs the main-thread work the Skip click queued before the started activity is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(SignInActivity.class.getName(), next(intro));
	}

	// A right-to-left fling opens sign-in only once the last page has been reached.
	@Test
	public void introFlingOpensSignInOnlyFromLastPage() {
		IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
		ViewPager pager = (ViewPager) intro.findViewById(R.id.pager);
		// A fling from the first page starts nothing.
		fling(pager);
		assertNull(shadowOf(intro).getNextStartedActivity());
		// Page 4 is the last of the 5 pages.
		pager.setCurrentItem(4, false);
		fling(pager);
		assertEquals(SignInActivity.class.getName(), next(intro));
		// Pages the fragment manager recreates still show their image.
		ActivityController<IntroActivity> recreated = Robolectric.buildActivity(IntroActivity.class).setup().recreate();
		assertNotNull(((ImageView) recreated.get().findViewById(R.id.ivDisplay)).getDrawable());
	}

	// Sign-in stores the show's data, welcome shows it, sync opens the tabs, a second launch goes straight there.
	@Test
	public void signInShowsWelcomeAndSyncOpensTabs() throws Exception {
		server = TestSupport.startApi();
		prefs().edit().putBoolean(str(R.string.pref_intro), true).commit();
		Activity signIn = launch();
		submit(signIn, "demo", "demo123");
		// Sign-in runs off the main thread, so the test waits for the activity to finish.
		TestSupport.waitFor(signIn::isFinishing);
		assertEquals(WelcomeActivity.class.getName(), next(signIn));
		assertFalse(prefs().getString(str(R.string.pref_auth_id_value), "").isEmpty());
		// The expiry is stored as a long with the exact value asserted.
		assertEquals(1700000000000L, prefs().getLong(str(R.string.pref_scn_exp), 0));
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		assertEquals("Harbor Analytics", text(welcome, R.id.cmpnyTextView));
		assertEquals("Pacific Health Expo 2023", text(welcome, R.id.userTextView));
		welcome.findViewById(R.id.syncTextView).performClick();
		assertEquals(HomeTabActivity.class.getName(), next(welcome));
		// A later launch, now signed in and past sync, routes to the home tabs instead of sign-in.
		assertEquals(HomeTabActivity.class.getName(), next(launch()));
		// The sign-in request is logged without the password.
		String log = new String(Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "LeadPod/SyriLinLog.txt").toPath()));
		assertTrue(log.contains("password = *****") && !log.contains("demo123"));
	}

	// Empty fields, a wrong password (server's MESSAGE) and no server are refused on the form.
	@Test
	public void signInRefusals() throws Exception {
		server = TestSupport.startApi();
		prefs().edit().putBoolean(str(R.string.pref_intro), true).commit();
		Activity signIn = launch();
		// An empty password is refused on the form before any request is sent.
		submit(signIn, "demo", "");
		assertEquals(str(R.string.signin_empty_fields), text(ShadowDialog.getLatestDialog(), R.id.msgTextView));
		submit(signIn, "demo", "wrong");
		// The button is disabled while the request runs, so its re-enabling marks the end of the
		// attempt.
		TestSupport.waitFor(signIn.findViewById(R.id.signInButton)::isEnabled);
		assertEquals("Invalid user name or password.", text(ShadowDialog.getLatestDialog(), R.id.msgTextView));
		assertEquals(str(R.string.Sign_error_head), text(ShadowDialog.getLatestDialog(), R.id.headerTextView));
		// Stopping the server means the next submit cannot connect.
		server.stop();
		submit(signIn, "demo", "demo123");
		TestSupport.waitFor(signIn.findViewById(R.id.signInButton)::isEnabled);
		assertEquals(str(R.string.signin_no_server), text(ShadowDialog.getLatestDialog(), R.id.msgTextView));
		// After all three refusals, sign-in stays open and no auth id is stored.
		assertFalse(signIn.isFinishing());
		assertEquals("", prefs().getString(str(R.string.pref_auth_id_value), ""));
	}

	// "whoops" resets the sign-in and leads and returns to sign-in; showWarn shows the ended-show warning.
	@Test
	public void whoopsResetsAndShowWarnWarns() throws Exception {
		server = TestSupport.startApi();
		TestSupport.signIn(server);
		DatabaseHandler db = new DatabaseHandler(app);
		// `insertRow` needs a mutable list, hence the copy into an ArrayList.
		db.insertRow(new ArrayList<>(Collections.singletonList(lead("100101", "1"))));
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		welcome.findViewById(R.id.whoopTextView).performClick();
		assertEquals(SignInActivity.class.getName(), next(welcome));
		assertEquals("", prefs().getString(str(R.string.pref_auth_id_value), ""));
		assertEquals(0, db.totalLeads());
		// With `showWarn` set, building sign-in shows the ended-show warning at once.
		Intent warn = new Intent(app, SignInActivity.class).putExtra("showWarn", true);
		Robolectric.buildActivity(SignInActivity.class, warn).setup();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(str(R.string.signin_warn_head), text(dialog, R.id.headerTextView));
		assertEquals(str(R.string.signin_warn_msg), text(dialog, R.id.msgTextView));
	}

	// The receiver starts utility.GCMIntentService; ids are stored, alerts stack in front (singleTop), else notify.
	@Test
	public void pushRegistersAndShowsAlertsInFrontOrAsNotification() throws Exception {
		shadowOf(app).grantPermissions("com.google.android.c2dm.permission.SEND");
		// Runs the registration push through the receiver and service; the id it carries is stored
		// in pref_push_id_value.
		runGcm(new Intent(C2DM + "REGISTRATION").putExtra("registration_id", "reg-42"));
		assertEquals("reg-42", prefs().getString(str(R.string.pref_push_id_value), ""));
		// A fake running task whose top activity is HomeTabActivity, so the app counts as in front
		// and alerts start ActivityAsDialog.
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(app, HomeTabActivity.class);
		ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
		shadowOf(am).setTasks(Collections.singletonList(task));
		// Single-top launch mode makes a second alert arrive through `newIntent` on the same
		// screen rather than in a new instance.
		ActivityInfo info = app.getPackageManager().getActivityInfo(new ComponentName(app, ActivityAsDialog.class), 0);
		assertEquals(ActivityInfo.LAUNCH_SINGLE_TOP, info.launchMode);
		// `runGcm` returns the activity intent that the service started, and the dialog is built
		// from it.
		ActivityController<ActivityAsDialog> dialog = Robolectric.buildActivity(ActivityAsDialog.class,
				runGcm(alert("Booth move", "Hall B now"))).setup();
		assertEquals("Booth move", text(dialog.get(), R.id.titleTV));
		dialog.newIntent(runGcm(alert("Lunch", "Noon at stand 4")));
		// A recreated screen keeps the stack and shows its newest alert.
		dialog.recreate();
		assertEquals("Noon at stand 4", text(dialog.get(), R.id.msgTV));
		// OK drops the newest alert and shows the one below it; the screen stays open while an
		// alert remains.
		dialog.get().findViewById(R.id.okBtn).performClick();
		assertEquals("Booth move", text(dialog.get(), R.id.titleTV));
		assertEquals("Hall B now", text(dialog.get(), R.id.msgTV));
		assertFalse(dialog.get().isFinishing());
		// With no running tasks the app is not in front, so no activity is started and a
		// notification is posted instead.
		shadowOf(am).setTasks(Collections.emptyList());
		assertNull(runGcm(alert("Closing", "Show ends at 5")));
		Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
		assertEquals("Closing", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Show ends at 5", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}

	// The alarm re-arms, then the service fills the orphan badge from the server and pushes every lead.
	@Test
	public void alarmReconcilesOrphanBadgeAndPushesLeads() throws Exception {
		server = TestSupport.startApi();
		TestSupport.signIn(server);
		DatabaseHandler db = new DatabaseHandler(app);
		// Marks the existing badge 100104 as acquired; its name is later filled in from the
		// server.
		ContentValues orphan = new ContentValues();
		orphan.put("acq", 1);
		db.updateRow(app, orphan, "100104");
		// Sets every row's last-try time far in the past.
		db.getWritableDatabase().execSQL("update leadpod set dateLastTried='Jan 01, 2020 10:00'");
		db.insertRow(new ArrayList<>(Collections.singletonList(lead("100105", "1"))));
		// A run whose orphan lookup gets no reply still releases its wake lock.
		try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			System.setProperty("api.url", "http://127.0.0.1:" + closed.getLocalPort() + "/api/api.cfc/");
		}
		// The alarm receiver starts the wakeful service; idling delivers the broadcast before the
		// started service is read.
		app.sendBroadcast(new Intent(app, ReconcilAlarmReceiver.class));
		shadowOf(Looper.getMainLooper()).idle();
		// This first run is built from the service intent the receiver started.
		Robolectric.buildIntentService(ReconcilWakefulService.class, shadowOf(app).getNextStartedService()).create().handleIntent();
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		// Points the API back at the stub server for the real run.
		System.setProperty("api.url", server.url());
		app.sendBroadcast(new Intent(app, ReconcilAlarmReceiver.class));
		shadowOf(Looper.getMainLooper()).idle();
		// The receiver re-arms the alarm before the service runs.
		assertAlarmIn5Minutes();
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(ReconcilWakefulService.class.getName(), service.getComponent().getClassName());
		Robolectric.buildIntentService(ReconcilWakefulService.class, service).create().handleIntent();
		assertEquals("Daniel Fischer", db.getRecBadgeName("100104"));
		// The count of 2 matches the two leads, 100104 and 100105.
		assertEquals(2, db.selectSync());
		JSONObject held = server.leads("demo").get("100104");
		assertEquals("Daniel Fischer 619-555-0177", held.getString("firstName") + " " + held.getString("lastName") + " " + held.getString("mobilePhone"));
		assertEquals("206-555-0190", server.leads("demo").get("100105").getString("mobilePhone"));
	}

	// Without orphans all leads go in one push, marked synced only when the server stores them all.
	@Test
	public void batchPushMarksSyncedOnlyWhenAllStored() throws Exception {
		server = TestSupport.startApi();
		TestSupport.signIn(server);
		DatabaseHandler db = new DatabaseHandler(app);
		// One lead is inactive; the other has an empty badge.
		db.insertRow(new ArrayList<>(Arrays.asList(lead("100105", "0"), lead("", "1"))));
		Robolectric.buildIntentService(ReconcilWakefulService.class, new Intent()).create().handleIntent();
		assertEquals("0", server.leads("demo").get("100105").getString("active"));
		// The inactive lead reaches the server, but with the blank-badge row present no lead
		// counts as synced.
		assertEquals(0, db.selectSync());
		db.getWritableDatabase().execSQL("delete from leadpod where badgeNumber=''");
		Robolectric.buildIntentService(ReconcilWakefulService.class, new Intent()).create().handleIntent();
		// Once the blank-badge row is gone, the same push leaves 100105 synced.
		assertEquals(1, db.selectSync());
		assertEquals("206-555-0190", server.leads("demo").get("100105").getString("mobilePhone"));
	}

	// Offline the alarm only marks reconciliation pending; boot re-arms the alarm only after the first sync.
	@Test
	public void offlineAlarmOnlyMarksAndBootNeedsInitSync() {
		AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// Before the first sync, boot schedules no alarm.
		new BootCompleteReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertNull(shadowOf(am).peekNextScheduledAlarm());
		// pref_recon is set false first, so the later check shows the receiver set it.
		prefs().edit().putBoolean(str(R.string.pref_init_sync), true).putBoolean(str(R.string.pref_recon), false).commit();
		new BootCompleteReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertAlarmIn5Minutes();
		// No active network, so the receiver treats the device as offline.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		new ReconcilAlarmReceiver().onReceive(app, new Intent(app, ReconcilAlarmReceiver.class));
		assertTrue(prefs().getBoolean(str(R.string.pref_recon), false));
		assertNull(shadowOf(app).getNextStartedService());
	}

	/**
	 * Builds whatever activity the launcher intent names, which is how the routing is observed; a
	 * missing class fails the test.
	 */
	private Activity launch() {
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		try {
			return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
					.setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Consumes the next started activity; it fails with a NullPointerException if none was
	 * started.
	 */
	private static String next(Activity activity) {
		return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
	}

	private static void submit(Activity signIn, String user, String password) {
		((EditText) signIn.findViewById(R.id.userNameEditText)).setText(user);
		((EditText) signIn.findViewById(R.id.passwordEditText)).setText(password);
		signIn.findViewById(R.id.signInButton).performClick();
	}

	/**
	 * Moves from x 300 to 100 within 20 ms, a fast right-to-left swipe, then idles so any
	 * navigation the pager queued runs.
	 */
	private static void fling(ViewPager pager) {
		long t = SystemClock.uptimeMillis();
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 200, 0));
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 200, 200, 0));
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 100, 200, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Intent alert(String title, String text) {
		return new Intent(C2DM + "RECEIVE").putExtra("alertTitle", title).putExtra("alert", text);
	}

	/**
	 * Adds the package category, broadcasts the push, checks that the receiver started
	 * GCMIntentService, runs it in place, and returns the activity it started, or null if it
	 * started none.
	 */
	private Intent runGcm(Intent push) {
		app.sendBroadcast(push.addCategory(app.getPackageName()));
		shadowOf(Looper.getMainLooper()).idle();
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(GCMIntentService.class.getName(), service.getComponent().getClassName());
		Robolectric.buildIntentService(GCMIntentService.class, service).create().handleIntent();
		return shadowOf(app).getNextStartedActivity();
	}

	private void assertAlarmIn5Minutes() {
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
		// The alarm must fire 300000 ms (5 minutes) from now, within 5000 ms, and its
		// PendingIntent must target ReconcilAlarmReceiver.
		assertEquals(300000, alarm.triggerAtTime - System.currentTimeMillis(), 5000);
		assertEquals(ReconcilAlarmReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
	}

	/**
	 * An unsynced, acquired lead with the given badge and active flag; its reg key is "K-" plus
	 * the badge, for example "K-100105".
	 */
	private static ContentValues lead(String badge, String active) {
		ContentValues v = new ContentValues();
		v.put("badgeNumber", badge);
		v.put("firstName", "Lena");
		v.put("lastName", "Kowalski");
		v.put("mobilePhone", "206-555-0190");
		v.put("workPhone", "206-555-0108");
		v.put("acq", 1);
		v.put("active", active);
		v.put("local_reg_key", "K-" + badge);
		v.put("synced", 0);
		return v;
	}
}
