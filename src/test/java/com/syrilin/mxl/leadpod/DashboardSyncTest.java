/*
 * Robolectric tests for the dashboard's first sync and its pushes against the stub API.
 * openDashboard starts the stub, signs in, builds the home tab and then builds the dashboard from
 * the intent of the home tab's dashboard tab. With offline set, the network is hidden only during
 * the dashboard's setup, then restored, and Retry is pressed until one action code is stored.
 * Tests then check the dashboard's views, the local database and the stub server's leads, waiting
 * on conditions with TestSupport's until and waitFor because sync and push results arrive after
 * the triggering call returns.
 */
package com.syrilin.mxl.leadpod;

import static com.syrilin.mxl.leadpod.TestSupport.until;
import static com.syrilin.mxl.leadpod.TestSupport.text;
import static com.syrilin.mxl.leadpod.TestSupport.prefs;
import static com.syrilin.mxl.leadpod.TestSupport.str;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Fragment;
import android.content.ContentValues;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ProgressBar;

import com.syrilin.mxl.leadpod.db.DatabaseHandler;
import com.syrilin.mxl.leadpod.models.Attendee;
import com.syrilin.mxl.leadpod.models.DownChildInner;
import com.syrilin.mxl.leadpod.stubs.ApiServer;
import com.syrilin.mxl.leadpod.utility.UtilityExpo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowTabHostWithIndicators.class)
public class DashboardSyncTest {

	/**
	 * Action-code key given to the offline lead, together with call set to 1, so that it counts in
	 * the call list.
	 */
	private static final String CALL = "526366D6-C8A6-46E3-A376-85AB4247CB71";
	private ApiServer server;
	/**
	 * Kept so that tests can pause and resume the dashboard, which refreshes its counts and starts
	 * a new push run.
	 */
	private ActivityController<DashboardActivity> controller;
	private DashboardActivity dash;
	private DatabaseHandler db;

	@After
	public void stop() {
		// The null check is there because unknownBadgeDatesRoundTripThroughDatabase never starts a
		// server.
		if (server != null) {
			server.stop();
		}
	}

	// First sync, with Cancel and Retry during the action codes, keeps all codes and marks leads.
	@Test
	public void firstSyncStoresCodesAndLeadsAfterCancelAndRetry() throws Exception {
		// After openDashboard(true) one action code is already stored; Cancel and then Retry must
		// still end with all seven.
		openDashboard(true);
		// A lead record that lacks a field is still stored, and the leads after it.
		server.leads("demo").get("100101").remove("note");
		dash.findViewById(R.id.cancelTextView).performClick();
		dash.findViewById(R.id.retryTextView).performClick();
		// A progress of 100 marks the end of the sync.
		until(() -> ((ProgressBar) dash.findViewById(R.id.initSyncProgressBar)).getProgress() == 100);
		assertEquals(7, db.getSizeActionCodes());
		// Three leads are acquired locally and all three are marked synced.
		assertEquals(3, db.selectAcq());
		assertEquals(3, db.selectSync());
		assertEquals(Arrays.asList("100101"), badges(db.getAcquiredAttendees(3)));
		assertEquals(Arrays.asList("100102"), badges(db.getAcquiredAttendees(2)));
		assertTrue(prefs().getBoolean(str(R.string.pref_init_sync), false));
		assertEquals(View.GONE, dash.findViewById(R.id.retryTextView).getVisibility());
		assertEquals(str(R.string.sync_comp), text(ShadowDialog.getLatestDialog(), R.id.user));
		// The finished sync schedules an alarm whose saved intent targets ReconcilAlarmReceiver.
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) dash.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
		assertEquals(ReconcilAlarmReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
	}

	// Counts, last sync, Sync-now push after an offline save, most recent lead, call and hot lists, each pushing twice.
	@Test
	public void dashboardCountsPushRecentLeadAndLists() throws Exception {
		// Stays online throughout, so no Retry is pressed.
		openDashboard(false);
		until(() -> ((ProgressBar) dash.findViewById(R.id.initSyncProgressBar)).getProgress() == 100);
		// Counts read acquired, call and hot, in that order.
		assertCounts("3", "1", "1");
		assertEquals(str(R.string.last_sync) + " " + prefs().getString(str(R.string.pref_last_sync_value), "-"), text(dash, R.id.lastSyncTextView));
		ConnectivityManager cm = (ConnectivityManager) dash.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		// Offline, so the lead written below stays pending until Sync Now.
		shadowOf(cm).setActiveNetworkInfo(null);
		ContentValues lead = new ContentValues();
		// Every other column is set blank, so the updated row holds no null values.
		for (String column : "title company address1 address2 city postalCode state workPhoneExt workPhone faxNumber webURL emailAddress note nation regType reg_key".split(" ")) {
			lead.put(column, "");
		}
		lead.put("firstName", "Daniel");
		lead.put("lastName", "Fischer");
		lead.put("mobilePhone", "619-555-0177");
		lead.put("actionCodes", CALL);
		lead.put("call", 1);
		lead.put("dateModified", UtilityExpo.getDateEas());
		lead.put("acq", 1);
		lead.put("active", "1");
		lead.put("synced", 0);
		// Badge 100104 becomes acquired, on the call list and unsynced; with the recent-lead
		// preference set, a resume should raise the counts from 3/1/1 to 4/2/1 and show the lead's
		// name.
		db.updateRow(dash, lead, "100104");
		prefs().edit().putInt(str(R.string.pref_rec), 1).commit();
		controller.pause().resume();
		assertCounts("4", "2", "1");
		assertEquals("Daniel Fischer", text(dash, R.id.recTextView));
		assertEquals(str(R.string.sync_now_en), text(dash, R.id.syncTextView));
		shadowOf(cm).setActiveNetworkInfo(network);
		// With the network back, Sync Now pushes until no lead is pending. The server must then
		// hold the new mobile number and four active leads, and the button must read disabled.
		dash.findViewById(R.id.syncTextView).performClick();
		until(() -> !db.isNotSynced());
		assertEquals("Successfully pushed acquired attendees", text(ShadowDialog.getLatestDialog(), R.id.msgTextView));
		assertEquals("619-555-0177", server.leads("demo").get("100104").getString("mobilePhone"));
		assertEquals(4, server.activeLeads("demo"));
		assertEquals(str(R.string.sync_now_dis), text(dash, R.id.syncTextView));
		// A second run on the same screen pushes every pending lead.
		pushAgain(() -> dash.findViewById(R.id.syncTextView).performClick());
		// Marks the lead pending again before the call list opens, so opening the list must push
		// it.
		TestSupport.pending(db, "100104");
		dash.findViewById(R.id.llCallImmediately).performClick();
		// The call list holds the synced 100102 and the new 100104; listed() sorts the badges, so
		// group order does not matter.
		assertEquals(Arrays.asList("100102", "100104"), listed());
		until(() -> !db.isNotSynced());
		pushAgain(() -> controller.pause().resume());
		dash.findViewById(R.id.tvBack).performClick();
		// Runs the posted work so that the dashboard is shown again before the next click.
		shadowOf(Looper.getMainLooper()).idle();
		TestSupport.pending(db, "100104");
		dash.findViewById(R.id.llHotProspect).performClick();
		assertEquals(Arrays.asList("100101"), listed());
		until(() -> !db.isNotSynced());
		pushAgain(() -> controller.pause().resume());
		dash.findViewById(R.id.tvBack).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Tapping the recent lead opens its details fragment with id 100, carrying the badge
		// number in its arguments.
		dash.findViewById(R.id.recTextView).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Fragment details = dash.getFragmentManager().findFragmentById(100);
		assertTrue(details instanceof AttendeeDetailsActivity);
		assertEquals("100104", details.getArguments().getString("badgeName"));
	}

	// Bad token: a GetCustomerData refused with SUCCESS 0 shows the server's MESSAGE and leaves the first sync undone.
	@Test
	public void refusedCustomerFetchShowsServerMessage() throws Exception {
		openDashboard(true);
		// The token is swapped after the first Retry stored one action code, so the later customer
		// fetch is refused.
		prefs().edit().putString(str(R.string.pref_auth_id_value), "expired-token").commit();
		until(() -> ShadowDialog.getLatestDialog() != null);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("Error in sync device", text(dialog, R.id.headerTextView));
		assertEquals("Invalid authToken.", text(dialog, R.id.msgTextView));
		// No leads are stored and the first-sync flag stays false.
		assertEquals(0, db.totalLeads());
		assertFalse(prefs().getBoolean(str(R.string.pref_init_sync), false));
	}

	// UtilityExpo.getDate()/getDateEas() stamps of an unknown badge parse in isUnknownLead and the recency sort.
	@Test
	public void unknownBadgeDatesRoundTripThroughDatabase() throws Exception {
		db = new DatabaseHandler(TestSupport.context());
		ContentValues older = new ContentValues();
		older.put("badgeNumber", "100103");
		// The older lead gets a fixed stamp in the same text layout the app writes.
		older.put("dateModified", "11/14/2023 11:41:20 AM");
		older.put("acq", 1);
		older.put("active", "1");
		db.insertRow(new ArrayList<ContentValues>(Collections.singletonList(older)));
		// Waits while the clock is within the first two seconds of a minute before the next stamp
		// is written.
		while (System.currentTimeMillis() % 60000 < 2000) {
			Thread.sleep(100);
		}
		ContentValues unknown = new ContentValues();
		unknown.put("acq", 1);
		// Updating a badge not yet in the table, with only acq set, creates the unknown lead
		// stamped now; it is then the only unknown lead and sorts ahead of the older one.
		db.updateRow(TestSupport.context(), unknown, "100104");
		assertEquals(Arrays.asList("100104"), db.isUnknownLead());
		assertEquals(Arrays.asList("100104", "100103"), badges(db.getRecentlyModifiedAttendees()));
	}

	private void openDashboard(boolean offline) throws Exception {
		server = TestSupport.startApi();
		TestSupport.signIn(server);
		// The home tab must exist first, because the dashboard is built from its tab's content
		// intent.
		HomeTabActivity home = Robolectric.buildActivity(HomeTabActivity.class).setup().get();
		ConnectivityManager cm = (ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Keeps the real network so it can be restored right after the dashboard's setup.
		NetworkInfo network = cm.getActiveNetworkInfo();
		if (offline) {
			shadowOf(cm).setActiveNetworkInfo(null);
		}
		controller = Robolectric.buildActivity(DashboardActivity.class,
				shadowOf(shadowOf(home.getTabHost()).getSpecByTag(str(R.string.dashboard))).getContentAsIntent()).setup();
		dash = controller.get();
		db = new DatabaseHandler(dash);
		// Restored after setup, so only the dashboard's creation saw the missing connection.
		shadowOf(cm).setActiveNetworkInfo(network);
		if (offline) {
			dash.findViewById(R.id.retryTextView).performClick();
			// Retry starts the sync; one stored action code shows that it has begun.
			TestSupport.waitFor(() -> db.getSizeActionCodes() == 1);
		}
	}

	/** Marks two leads pending and starts a new push run on the screen that has already pushed. */
	private void pushAgain(Runnable run) throws InterruptedException {
		TestSupport.pending(db, "100101", "100102");
		run.run();
		// Returns only after no lead is left unsynced.
		until(() -> !db.isNotSynced());
	}

	private void assertCounts(String acq, String call, String hot) {
		assertEquals(Arrays.asList(acq, call, hot), Arrays.asList(text(dash, R.id.acqAtTextView),
				text(dash, R.id.callTextView), text(dash, R.id.hotTextView)));
	}

	private List<String> listed() {
		// Runs pending main-thread work so that the adapter reflects the last click.
		shadowOf(Looper.getMainLooper()).idle();
		ExpandableListAdapter adapter = ((ExpandableListView) dash.findViewById(R.id.expandListView)).getExpandableListAdapter();
		List<String> badges = new ArrayList<String>();
		// Collects the badges of every child in every group, then sorts them so group order does
		// not matter.
		for (int g = 0; g < adapter.getGroupCount(); g++) {
			for (int c = 0; c < adapter.getChildrenCount(g); c++) {
				badges.add(((DownChildInner) adapter.getChild(g, c)).getBadge());
			}
		}
		Collections.sort(badges);
		return badges;
	}

	/**
	 * Keeps the database order, so checks such as the recency sort can compare positions.
	 */
	private static List<String> badges(List<Attendee> attendees) {
		List<String> badges = new ArrayList<String>();
		for (Attendee attendee : attendees) {
			badges.add(attendee.getBadgeNumber());
		}
		return badges;
	}
}
