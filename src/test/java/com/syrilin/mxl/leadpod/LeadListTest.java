/*
 * Robolectric tests for the lead list tab, its details, edit and qualifier fragments, and the
 * single-lead push. setUp signs in to a fresh stub API and seeds three synced, acquired leads, the
 * third stamped now through getDateEas; it also sets two preferences. openList builds the home tab
 * on its third tab and then a separate ListAllActivity whose controller the tests pause, resume,
 * save and recreate. Fragments are read from container 200 through shown(), and idle() moves the
 * main looper forward 50 ms after each click so that fragment transactions and list updates have
 * run.
 */
package com.syrilin.mxl.leadpod;

import static com.syrilin.mxl.leadpod.TestSupport.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Fragment;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.syrilin.mxl.leadpod.db.DatabaseHandler;
import com.syrilin.mxl.leadpod.models.Attendee;
import com.syrilin.mxl.leadpod.models.DownChildOuter;
import com.syrilin.mxl.leadpod.stubs.ApiServer;
import com.syrilin.mxl.leadpod.utility.SinglePushService;
import com.syrilin.mxl.leadpod.utility.UtilityExpo;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowTabHostWithIndicators.class)
public class LeadListTest {

	private ApiServer server;
	private DatabaseHandler db;
	private ActivityController<ListAllActivity> controller;

	@Before
	public void setUp() throws Exception {
		server = TestSupport.startApi();
		TestSupport.signIn(server);
		UtilityExpo.FLAG_STANDARD = true;
		db = new DatabaseHandler(TestSupport.context());
		TestSupport.prefs().edit().putString(TestSupport.str(R.string.pref_log_date), "1/2/2024 09:00:00 AM")
				.putInt(TestSupport.str(R.string.pref_rec), 1).commit();
		// The leads are grouped by the first letter of the last name: Alvarez, Okafor and Raman
		// give A, O and R, after a Recently Modified group.
		db.insertRow(new ArrayList<ContentValues>(Arrays.asList(
				lead("100101", "Maria", "Alvarez", "11/13/2023 10:15:02 AM", "company", "Northwind Medical Supply",
						"workPhone", "562-555-0142", "mobilePhone", "562-555-0199"),
				lead("100102", "James", "Okafor", "11/13/2023 02:30:10 PM", "title", "IT Manager",
						"company", "Lakeside Clinics", "address1", "88 Commerce Street", "city", "Portland",
						"state", "OR", "postalCode", "97204", "workPhone", "503-555-0117", "mobilePhone",
						"503-555-0160", "emailAddress", "j.okafor@lakeside.example", "webURL", "www.lakeside.example"),
				lead("100103", "Priya", "Raman", UtilityExpo.getDateEas()))));
	}

	@After
	public void tearDown() {
		server.stop();
		UtilityExpo.FLAG_STANDARD = false;
		UtilityExpo.FLAG_FIRST_LAST_NAME = false;
	}

	@Test
	public void listShowsGroupsOpensDetailsAndLongPressDeletesAndPushes() throws Exception {
		// Groups and pinned header, tap opens details, long press deletes and pushes the real mobile
		ListAllActivity activity = openList();
		ExpandableListView list = (ExpandableListView) activity.findViewById(R.id.expandListView);
		assertEquals(Arrays.asList("Recently Modified", "A", "O", "R"), groups(list));
		// The pinned header follows the top group; tapping the A index letter must move it to A.
		assertEquals("Recently Modified", pinned(list));
		activity.findViewById(R.id.aTextView).performClick();
		idle();
		assertEquals("A", pinned(list));

		openOkafor(activity);
		idle();
		assertEquals("Lakeside Clinics", text(shown(activity).getView(), R.id.tvCompany));
		activity.onBackPressed();
		idle();

		// The list view is looked up again after Back before rows are searched.
		list = (ExpandableListView) activity.findViewById(R.id.expandListView);
		// A long press asks for confirmation with the lead's name; OK removes the row, marks the
		// lead inactive and leaves only the O and R groups.
		longPress(row(list, "Maria Alvarez"));
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Maria Alvarez", text(dialog.getWindow().getDecorView(), R.id.headerTextView));
		dialog.findViewById(R.id.okButton).performClick();
		idle();
		assertTrue(shown(activity) instanceof ListAllFragment);
		assertEquals(Arrays.asList("O", "R"), groups(list));
		assertEquals("0", db.selectAttendee("100101").getActive());

		// Robolectric records started services but does not run them, so the test runs the
		// recorded push intent itself.
		Intent push = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		Robolectric.buildIntentService(SinglePushService.class, push).create().handleIntent();
		TestSupport.waitFor(() -> db.selectAttendee("100101").getSync() == 1);
		// The server copy must be inactive but still hold the lead's real work and mobile numbers.
		JSONObject held = server.leads("demo").get("100101");
		assertEquals("0", held.getString("active"));
		assertEquals("562-555-0199", held.getString("mobilePhone"));
		assertEquals("562-555-0142", held.getString("workPhone"));

		// A recreated list keeps its restored fragment and its one back-stack entry.
		controller.recreate();
		assertEquals(1, controller.get().getFragmentManager().getBackStackEntryCount());
	}

	@Test
	public void editContactGetsWholeLeadSavesAndPushesAndBackPopsEdit() throws Exception {
		// The edit screen gets the whole lead (Attendee parcel survives saved state), Back pops it, Done saves, the list pushes it
		ListAllActivity activity = openList();
		openOkafor(activity);
		idle();
		assertEquals("503-555-0160", text(shown(activity).getView(), R.id.tvContactMobile));
		// The notes editor is also an EditAttendeeFragment, and Back must return to the details.
		shown(activity).getView().findViewById(R.id.tvEditNotes).performClick();
		idle();
		assertTrue(shown(activity) instanceof EditAttendeeFragment);
		activity.onBackPressed();
		idle();
		assertTrue(shown(activity) instanceof AttendeeDetailsActivity);

		shown(activity).getView().findViewById(R.id.tvEditContact).performClick();
		idle();
		View edit = shown(activity).getView();
		// All edit fields are joined with spaces so that one check shows the whole lead reached
		// the edit screen.
		assertEquals("James Okafor IT Manager Lakeside Clinics 88 Commerce Street Portland OR 97204 503-555-0117 "
				+ "503-555-0160 j.okafor@lakeside.example www.lakeside.example", texts(edit, R.id.firstEditText,
				R.id.lastEditText, R.id.jobEditText, R.id.compEditText, R.id.adrs1EditText, R.id.cityEditText,
				R.id.stateEditText, R.id.postEditText, R.id.workEditText, R.id.mobEditText, R.id.emailEditText,
				R.id.webEditText));
		Bundle saved = new Bundle();
		controller.pause().saveInstanceState(saved).resume();
		// Writing the saved state through a Parcel and reading it back forces the Attendee
		// argument through real parceling; every declared field is then compared, so a field that
		// is not parceled fails the test.
		Parcel parcel = Parcel.obtain();
		parcel.writeBundle(saved);
		parcel.setDataPosition(0);
		Fragment restored = Robolectric.buildActivity(ListAllActivity.class).create(parcel.readBundle(
				getClass().getClassLoader())).get().getFragmentManager().findFragmentByTag("ATTENDEE_EDIT");
		Attendee lead = db.selectAttendee("100102");
		for (Field field : Attendee.class.getDeclaredFields()) {
			field.setAccessible(true);
			assertEquals(field.get(lead), field.get(restored.getArguments().getParcelable("badgeData")));
		}
		((EditText) edit.findViewById(R.id.mobEditText)).setText("503-555-0000");
		((EditText) edit.findViewById(R.id.extEditText)).setText("7");
		// Leaving the app and coming back keeps what was typed.
		controller.pause().resume();
		assertEquals("503-555-0000", text(edit, R.id.mobEditText));
		// Done saves locally without pushing: the typed 7 is stored as "ext. 7" and the lead stays
		// unsynced.
		edit.findViewById(R.id.doneTextView).performClick();
		idle();
		assertEquals("503-555-0000", text(shown(activity).getView(), R.id.tvContactMobile));
		assertEquals("ext. 7", db.selectAttendee("100102").getWorkPhoneExt());
		assertEquals(0, db.selectAttendee("100102").getSync());

		activity.onBackPressed();
		// Moves the main looper clock forward 1100 ms after leaving the edit screen, then waits
		// for the push to reach the server.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		TestSupport.waitFor(() -> db.selectAttendee("100102").getSync() == 1);
		JSONObject held = server.leads("demo").get("100102");
		assertEquals("503-555-0000 ext. 7 IT Manager Portland", held.getString("mobilePhone") + " "
				+ held.getString("workPhoneExt") + " " + held.getString("title") + " " + held.getString("city"));

		// The list's next resume is a new run that pushes every pending lead.
		TestSupport.pending(db, "100101", "100103");
		controller.pause().resume();
		TestSupport.until(() -> !db.isNotSynced());
	}

	@Test
	public void editQualifiersSetsHotAndRequiredNamesRefuseBlankLastName() throws Exception {
		// Rules: a checked hot-prospect qualifier puts the lead on the hot list; with names required a blank last name is not saved
		ContentValues code = new ContentValues();
		code.put("sort", 1);
		code.put("name", "Hot Prospect");
		code.put("key", "28697B32-316C-4A49-BA86-0C861C8BF969");
		code.put("type", "core");
		code.put("code", "HOT");
		db.insertRowActionCodes(code);
		UtilityExpo.FLAG_FIRST_LAST_NAME = true;
		ListAllActivity activity = openList();
		openOkafor(activity);
		idle();
		shown(activity).getView().findViewById(R.id.tvEditQualifiers).performClick();
		idle();
		ViewGroup qualifiers = (ViewGroup) shown(activity).getView().findViewById(R.id.llQual);
		qualifiers.getChildAt(0).performClick();
		shown(activity).getView().findViewById(R.id.doneTextView).performClick();
		idle();
		// The ticked qualifier puts the lead on the list that getAcquiredAttendees(3) returns, and
		// the details show the code's name.
		assertEquals("100102", db.getAcquiredAttendees(3).get(0).getBadgeNumber());
		assertEquals("Hot Prospect", text(shown(activity).getView(), R.id.textView));
		// The qualifiers of a lead with a code keep Done after a pause and resume.
		shown(activity).getView().findViewById(R.id.tvEditQualifiers).performClick();
		idle();
		controller.pause().resume();
		// After a pause and resume the qualifier screen must still show Done.
		assertEquals(View.VISIBLE, shown(activity).getView().findViewById(R.id.doneTextView).getVisibility());
		activity.onBackPressed();
		idle();

		shown(activity).getView().findViewById(R.id.tvEditContact).performClick();
		idle();
		((EditText) shown(activity).getView().findViewById(R.id.lastEditText)).setText(" ");
		shown(activity).getView().findViewById(R.id.doneTextView).performClick();
		idle();
		assertEquals(TestSupport.str(R.string.alertEnterLastName),
				text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.msgTextView));
		assertTrue(shown(activity) instanceof EditAttendeeFragment);
		assertEquals("Okafor", db.selectAttendee("100102").getLastName());
	}

	@Test
	public void refusedSinglePushLeavesLeadUnsynced() throws Exception {
		// Error path: a push the server refuses (bad token) does not mark the lead synced
		db.deleteAttendeePrepare("100101");
		db.deleteAttendeePrepare("100102");
		// The first push runs with a bad token and is refused; signing in again lets the second
		// push succeed.
		TestSupport.prefs().edit().putString(TestSupport.str(R.string.pref_auth_id_value), "expired").commit();
		Robolectric.buildIntentService(SinglePushService.class,
				new Intent().putExtra("badge_name", "100101")).create().handleIntent();
		TestSupport.signIn(server);
		Robolectric.buildIntentService(SinglePushService.class,
				new Intent().putExtra("badge_name", "100102")).create().handleIntent();
		TestSupport.waitFor(() -> db.selectAttendee("100102").getSync() == 1);
		// Once the second lead is synced, the refused one must still be unsynced, and the server
		// must still list it as active.
		assertEquals(0, db.selectAttendee("100101").getSync());
		assertEquals("1", server.leads("demo").get("100101").getString("active"));
	}

	@Test
	public void singlePushMarksTheLeadOfEachReply() throws Exception {
		// A second intent handled before the first reply arrives does not take over that reply
		db.deleteAttendeePrepare("100101");
		db.deleteAttendeePrepare("100102");
		// One service instance handles both intents through its protected onHandleIntent, called
		// by reflection, before any reply arrives; each reply must mark its own lead.
		SinglePushService service = Robolectric.buildIntentService(SinglePushService.class).create().get();
		for (String badge : new String[] { "100101", "100102" }) {
			ReflectionHelpers.callInstanceMethod(service, "onHandleIntent",
					ReflectionHelpers.ClassParameter.from(Intent.class, new Intent().putExtra("badge_name", badge)));
		}
		TestSupport.waitFor(() -> db.selectAttendee("100101").getSync() == 1 && db.selectAttendee("100102").getSync() == 1);
	}

	private static ContentValues lead(String badge, String first, String last, String modified, String... pairs) {
		ContentValues values = new ContentValues();
		// Every optional column starts blank, so the stored rows have no null values.
		for (String key : new String[] { "title", "company", "actionCodes", "address1", "address2", "city",
				"postalCode", "state", "workPhoneExt", "workPhone", "mobilePhone", "faxNumber", "webURL",
				"emailAddress", "note", "nation", "local_reg_key", "reg_key", "regType" }) {
			values.put(key, "");
		}
		// The extra arguments must come in key and value pairs; an odd count would read past the
		// end of the array.
		for (int i = 0; i < pairs.length; i += 2) {
			values.put(pairs[i], pairs[i + 1]);
		}
		values.put("badgeNumber", badge);
		values.put("firstName", first);
		values.put("lastName", last);
		// The created and modified stamps are the same, so the modified value alone decides the
		// recency.
		values.put("dateCreated", modified);
		values.put("dateModified", modified);
		values.put("active", "1");
		values.put("synced", 1);
		values.put("acq", 1);
		return values;
	}

	private ListAllActivity openList() {
		// Switches the home tab to its third tab before the list activity is built on its own.
		Robolectric.buildActivity(HomeTabActivity.class).setup().get().setCurrentTab(2);
		controller = Robolectric.buildActivity(ListAllActivity.class).setup();
		idle();
		return controller.get();
	}

	private static void openOkafor(ListAllActivity activity) {
		// Tapping the O index letter scrolls the list so that Okafor's row is among the children
		// that row() searches.
		activity.findViewById(R.id.oTextView).performClick();
		idle();
		row((ExpandableListView) activity.findViewById(R.id.expandListView), "James Okafor").performClick();
	}

	private static String pinned(ExpandableListView list) {
		// Reads the list's mHeaderView field by reflection to get the pinned group header's text.
		return ((TextView) ReflectionHelpers.getField(list, "mHeaderView")).getText().toString();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
	}

	private static Fragment shown(ListAllActivity activity) {
		// Returns whatever fragment currently fills container 200.
		return activity.getFragmentManager().findFragmentById(200);
	}

	private static List<String> groups(ExpandableListView list) {
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < adapter.getGroupCount(); i++) {
			titles.add(((DownChildOuter) adapter.getGroup(i)).getTitle());
		}
		return titles;
	}

	private static View row(ExpandableListView list, String name) {
		// Only rows that are currently laid out are searched, so a row scrolled out of view fails
		// with an AssertionError naming it.
		for (int i = 0; i < list.getChildCount(); i++) {
			View label = list.getChildAt(i).findViewById(R.id.tvName);
			if (label != null && ((TextView) label).getText().toString().equals(name)) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError("no row " + name);
	}

	private static void longPress(View row) {
		// Sends a down event, moves the clock past the tap and long-press timeouts plus 100 ms so
		// the long press fires, then sends up with the same down time.
		long down = SystemClock.uptimeMillis();
		row.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5, 5, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(
				ViewConfiguration.getTapTimeout() + ViewConfiguration.getLongPressTimeout() + 100));
		row.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
		idle();
	}

	/**
	 * Joins the field texts with single spaces for one comparison; no space is added until
	 * something has been appended.
	 */
	private static String texts(View root, int... ids) {
		StringBuilder all = new StringBuilder();
		for (int id : ids) {
			all.append(all.length() > 0 ? " " : "").append(text(root, id));
		}
		return all.toString();
	}
}
