/*
 * Robolectric tests that drive lead capture from start to finish: each test opens the acquire tab,
 * feeds a badge key through the capture screen, passes results back with answer(), and checks the
 * badge form, the local database, the stub API's stored leads and what the stub printer received.
 * setUp starts the stub API and signs in, registers fake media for two raw sounds, seeds two core
 * action codes and sets FLAG_STANDARD before it builds the home tab. tearDown puts back every
 * static UtilityExpo value a test changes, so each test starts from the same flags. The acquired
 * and toBadge fields carry state between scan(), answer() and the test bodies, so answer() must be
 * given the request that opened the child whose result it forwards.
 */
package com.syrilin.mxl.leadpod;

import static com.syrilin.mxl.leadpod.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.manateeworks.cameraDemo.ActivityCapture;
import com.syrilin.mxl.leadpod.db.DatabaseHandler;
import com.syrilin.mxl.leadpod.stubs.ApiServer;
import com.syrilin.mxl.leadpod.stubs.StarPrinter;
import com.syrilin.mxl.leadpod.utility.UtilityExpo;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowTabHostWithIndicators.class)
public class AcquireLeadTest {

	/**
	 * Key seeded for the "Hot Prospect" action code. When only the first qualifier is ticked, the
	 * server's actionCodes for the lead must equal exactly this key.
	 */
	private static final String HOT = "28697B32-316C-4A49-BA86-0C861C8BF969";

	/**
	 * Stub API, started fresh for each test in setUp and stopped in tearDown.
	 */
	private ApiServer server;
	private DatabaseHandler db;
	/**
	 * Acquire tab built by the latest scan(); answer() delivers every child result to it.
	 */
	private AcquiredActivity acquired;
	/**
	 * Intent that opened the latest badge form. It is set only when answer() finds a BadgeActivity
	 * start, and tests pass it back to answer() to forward that form's result.
	 */
	private Intent toBadge;

	@Before
	public void setUp() throws Exception {
		server = TestSupport.startApi();
		TestSupport.signIn(server);
		// ShadowMediaPlayer needs media info for a data source before it can play it, so each raw
		// sound's resource URI gets a 100 ms clip with no preparation delay.
		for (int raw : new int[] {R.raw.good, R.raw.bad}) {
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.syrilin.mxl.leadpod/" + raw),
					new ShadowMediaPlayer.MediaInfo(100, 0));
		}
		db = new DatabaseHandler(TestSupport.context());
		// Seeds two core action codes as name and key pairs; "Hot Prospect" is the one the tests
		// expect to be counted as hot and printed on slips.
		for (String[] code : new String[][] {{"Hot Prospect", HOT}, {"Call Immediately", "526366D6-C8A6-46E3-A376-85AB4247CB71"}}) {
			ContentValues values = new ContentValues();
			values.put("name", code[0]);
			values.put("key", code[1]);
			values.put("type", "core");
			db.insertRowActionCodes(values);
		}
		UtilityExpo.FLAG_STANDARD = true;
		// Builds the home tab first so that screens opened later find it; the print test reads and
		// switches its static tabHost.
		Robolectric.buildActivity(HomeTabActivity.class).setup();
	}

	@After
	public void tearDown() {
		server.stop();
		UtilityExpo.FLAG_STANDARD = false;
		UtilityExpo.FLAG_FIRST_LAST_NAME = false;
		// TIMEOUT and mPortName are reset because badgeLookupTimesOut and the print tests change
		// them.
		UtilityExpo.TIMEOUT = 30;
		UtilityExpo.mPortName = "";
	}

	// A scanned badge unknown on the device is filled from the server, needs both names, is saved with its qualifier and pushed.
	@Test
	public void scannedBadgeIsLookedUpSavedAndPushed() throws Exception {
		// With both names required, Done must refuse the blank last name set below.
		UtilityExpo.FLAG_FIRST_LAST_NAME = true;
		BadgeActivity form = scan("100104", ActivityCapture.ID_CODE);
		// The server lookup fills the form asynchronously, so the test waits for the first name
		// before reading the other fields.
		TestSupport.waitFor(() -> text(form, R.id.firstEditText).equals("Daniel"));
		assertEquals("Daniel Fischer", text(form, R.id.badgeTextView));
		assertEquals("Bayview Care Group", text(form, R.id.compEditText));
		((EditText) form.findViewById(R.id.lastEditText)).setText("");
		// Done with a blank last name shows the enter-last-name alert and stores nothing;
		// selectAttendee returning null proves no row was written.
		form.findViewById(R.id.doneTextView).performClick();
		assertEquals(TestSupport.str(R.string.alertEnterLastName), dialogText());
		assertNull(db.selectAttendee("100104"));
		((EditText) form.findViewById(R.id.lastEditText)).setText("Fischer");
		((LinearLayout) form.findViewById(R.id.llQual)).getChildAt(0).performClick();
		form.findViewById(R.id.doneTextView).performClick();
		assertEquals(98, shadowOf(form).getResultCode());
		// One acquired lead and one hot lead, because the ticked first qualifier is the Hot
		// Prospect code.
		assertEquals(1, db.selectAcq());
		assertEquals(1, db.selectHot());
		// The push runs off the main thread, so the test waits for the sync flag before it reads
		// the server.
		TestSupport.waitFor(() -> db.selectAttendee("100104").getSync() == 1);
		assertEquals(HOT, server.leads("demo").get("100104").getString("actionCodes"));
		assertEquals("Fischer", server.leads("demo").get("100104").getString("lastName"));
		// With no code set chosen, the saved lead and its qualifier still load into the form.
		UtilityExpo.FLAG_STANDARD = false;
		// A second scan of the saved badge must show the stored lead with Done visible, even
		// though the lookup path now runs without FLAG_STANDARD.
		BadgeActivity again = scan("100104", ActivityCapture.ID_CODE);
		assertEquals("Daniel Fischer", text(again, R.id.badgeTextView));
		assertEquals(View.VISIBLE, again.findViewById(R.id.doneTextView).getVisibility());
	}

	// Rules: PDF417, Aztec and QR badge data each fill the form by their own field layout.
	@Test
	public void badgeDataFillsFormBySymbology() {
		// Fields are separated by the two characters backslash and t as typed into the capture key
		// box. In this PDF417 layout the badge number comes first, then first and last name and
		// title; the twelfth value, 12, must show as "ext. 12".
		BadgeActivity pdf = scan("200201\\tAnn\\tLee\\tCTO\\tAcme Labs\\t1 Main St\\t\\tBoston\\tMA\\t02101\\tUSA"
				+ "\\t555-1000\\t12\\tann@acme.example\\t\\tVIP\\t555-2000\\t555-3000\\twww.acme.example", ActivityCapture.ID_PDF417);
		assertEquals("Ann Lee", text(pdf, R.id.badgeTextView));
		assertEquals("CTO|Acme Labs|Boston|ext. 12|ann@acme.example|555-2000|555-3000|www.acme.example",
				fields(pdf, R.id.jobEditText, R.id.compEditText, R.id.cityEditText, R.id.extEditText, R.id.emailEditText,
						R.id.faxEditText, R.id.mobEditText, R.id.webEditText));
		// Layout shared by Aztec and QR, with the badge number prepended by the loop. Unlike
		// PDF417, the title CFO follows the phone 555-4000 and the second address line Floor 2
		// sits near the end; the x values appear in no checked field.
		String aztec = "\\tx\\tBen\\tx\\tOrr\\tx\\tOrr Ltd\\t2 Elm St\\tAustin\\tTX\\t73301\\tUSA\\t555-4000\\tCFO\\t\\t\\tFloor 2\\t555-5000\\tben@orr.example";
		for (int format : new int[] {ActivityCapture.ID_AZTEC, ActivityCapture.ID_QR}) {
			// Appending the format constant gives each symbology its own badge number, so the two
			// runs save separate rows.
			BadgeActivity form = scan("20020" + format + aztec, format);
			assertEquals("Ben Orr", text(form, R.id.badgeTextView));
			assertEquals("CFO|Orr Ltd|2 Elm St|Floor 2|Austin|73301|555-4000|555-5000|ben@orr.example",
					fields(form, R.id.jobEditText, R.id.compEditText, R.id.adrs1EditText, R.id.adrs2EditText,
							R.id.cityEditText, R.id.postEditText, R.id.workEditText, R.id.faxEditText, R.id.emailEditText));
			// No Done click happens here, so the parsed badge is already stored locally when the
			// form opens.
			assertEquals("Ben", db.selectAttendee("20020" + format).getFirstName());
		}
	}

	// Branches: offline warning then local lookup, unknown badge (scan again), ended show.
	@Test
	public void badgeFormDialogs() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) TestSupport.context().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Keeps the real network so it can be restored after the offline part; a null active
		// network makes the app see no connection.
		NetworkInfo online = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		BadgeActivity offline = scan("100104", ActivityCapture.ID_CODE);
		// Scanning while offline shows the connection alert and sets the offline flag; OK then
		// falls back to the unknown-badge dialog, and the form shows only the badge number.
		assertEquals(TestSupport.str(R.string.internet_connection_server), dialogText());
		assertTrue(TestSupport.prefs().getBoolean(TestSupport.str(R.string.pref_offline_flag), false));
		ShadowDialog.getLatestDialog().findViewById(R.id.okButton).performClick();
		assertTrue(unknownShown());
		assertEquals("Badge: 100104", text(offline, R.id.badgeTextView));

		shadowOf(cm).setActiveNetworkInfo(online);
		// Badge 12345 is not on the stub server, so the asynchronous lookup ends in the
		// unknown-badge dialog.
		BadgeActivity unknown = scan("12345", ActivityCapture.ID_CODE);
		TestSupport.waitFor(AcquireLeadTest::unknownShown);
		assertEquals("Badge: 12345", text(unknown, R.id.badgeTextView));
		ShadowDialog.getLatestDialog().findViewById(R.id.scanAgainButton).performClick();
		// The form's result after Scan Again makes the acquire tab start the capture screen again.
		answer(toBadge, unknown);
		assertEquals(ActivityCapture.class.getName(), shadowOf(acquired).getNextStartedActivity().getComponent().getClassName());

		// A scan-expiry preference one second in the past makes the next scan report the ended
		// show; OK then finishes the form with result code 99.
		TestSupport.prefs().edit().putLong(TestSupport.str(R.string.pref_scn_exp), System.currentTimeMillis() - 1000).commit();
		BadgeActivity ended = scan("100104", ActivityCapture.ID_CODE);
		assertEquals(TestSupport.str(R.string.msg_expiration_conference), dialogText());
		ShadowDialog.getLatestDialog().findViewById(R.id.okButton).performClick();
		assertEquals(99, shadowOf(ended).getResultCode());
	}

	// Manual entry: '~' is accepted, the form opens in manual mode and Back reopens manual entry.
	@Test
	public void manualEntryOpensFormAndBackReopensIt() throws Exception {
		// Builds the chain by hand instead of calling scan(), because the manual-entry button is
		// pressed in place of a symbology.
		acquired = Robolectric.buildActivity(AcquiredActivity.class).setup().get();
		Intent toCapture = shadowOf(acquired).getNextStartedActivityForResult().intent;
		ActivityCapture capture = Robolectric.buildActivity(ActivityCapture.class, toCapture).setup().get();
		capture.findViewById(ActivityCapture.ID_MANUAL).performClick();
		Intent toManual = shadowOf(capture).getNextStartedActivityForResult().intent;
		ManualKeyActivity manual = Robolectric.buildActivity(ManualKeyActivity.class, toManual).setup().get();
		EditText key = (EditText) manual.findViewById(R.id.editText);
		// A key containing an accented letter is refused as an invalid badge number, while the
		// tilde in AB~1 is accepted.
		key.setText("AB\u00e91");
		key.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals(TestSupport.str(R.string.alertInvalidBadgeNumber), dialogText());
		key.setText("AB~1");
		key.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals(98, shadowOf(manual).getResultCode());
		// The manual screen's result goes to the capture screen first, which then sets its own
		// result for answer() to pass to the acquire tab.
		shadowOf(capture).receiveResult(toManual, 98, shadowOf(manual).getResultIntent());
		BadgeActivity form = answer(toCapture, capture);
		TestSupport.waitFor(AcquireLeadTest::unknownShown);
		assertEquals("Badge: AB~1", text(form, R.id.badgeTextView));
		// Back on the form is forwarded to the acquire tab, which must start capture again; the
		// reopened capture screen starting ManualKeyActivity shows that manual mode was kept.
		form.onBackPressed();
		answer(toBadge, form);
		Intent again = shadowOf(acquired).getNextStartedActivityForResult().intent;
		ActivityCapture reopened = Robolectric.buildActivity(ActivityCapture.class, again).setup().get();
		assertEquals(ManualKeyActivity.class.getName(), shadowOf(reopened).getNextStartedActivity().getComponent().getClassName());
	}

	// After a save, auto-print needs enable-print; an unopened port asks for one, then the slip prints;
	// a cancelled unknown badge prints nothing.
	@Test
	public void savedLeadPrintsAfterPortIsTyped() throws Throwable {
		// Auto-print is on but enable-print is not, so the first answer must open no alert; only
		// after enable-print is set does the second answer reach printing.
		TestSupport.prefs().edit().putBoolean(TestSupport.str(R.string.pref_auto_print), true).commit();
		assertSlip(printed(() -> {
			BadgeActivity form = saveLead();
			answer(toBadge, form);
			assertNull(ShadowAlertDialog.getLatestAlertDialog());
			TestSupport.prefs().edit().putBoolean(TestSupport.str(R.string.pref_enable_print), true).commit();
			answer(toBadge, form);
			// mPortName was reset to empty in tearDown, so printing first asks for a port in an
			// alert with a text view.
			TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
			AlertDialog port = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("Please Select IP Address or Input Port Name", shadowOf(port).getTitle().toString());
			((EditText) shadowOf(port).getView()).setText("TCP:127.0.0.1");
			port.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			// Runs the work posted by the positive button click, which sends the slip.
			shadowOf(Looper.getMainLooper()).idle();
			// Cancel on the unknown-badge dialog returns to the tab; nothing is saved or printed.
			HomeTabActivity.tabHost.setCurrentTab(1);
			BadgeActivity unknown = scan("12345", ActivityCapture.ID_CODE);
			TestSupport.waitFor(AcquireLeadTest::unknownShown);
			ShadowDialog.getLatestDialog().findViewById(R.id.cancelScanButton).performClick();
			// assertSlip counts each slip part exactly once, so this cancelled unknown badge and
			// the first answer without enable-print must add no second slip.
			answer(toBadge, unknown);
			assertEquals(HomeTabActivity.lastTabIndex, HomeTabActivity.tabHost.getCurrentTab());
			assertNull(db.selectAttendee("12345"));
		}));
	}

	// The lead details screen's print sends the same slip.
	@Test
	public void detailsPrintSendsSlip() throws Throwable {
		TestSupport.prefs().edit().putBoolean(TestSupport.str(R.string.pref_enable_print), true).commit();
		saveLead();
		// Setting the port directly skips the port dialog, so the details print goes straight to
		// the stub printer.
		UtilityExpo.mPortName = "TCP:127.0.0.1";
		assertSlip(printed(() -> details().getView().findViewById(R.id.printTextView).performClick()));
	}

	/** The details of lead 100104, shown in the list tab. */
	private static AttendeeDetailsActivity details() {
		// Hosts the details fragment in container 200, the same id LeadListTest reads. commitNow
		// makes its view exist before the caller clicks print.
		ListAllActivity list = Robolectric.buildActivity(ListAllActivity.class).setup().get();
		Bundle args = new Bundle();
		args.putString("badgeName", "100104");
		AttendeeDetailsActivity details = new AttendeeDetailsActivity();
		details.setArguments(args);
		list.getFragmentManager().beginTransaction().replace(200, details).commitNow();
		return details;
	}

	// A printer that takes the connection but never answers holds the print's thread, not the screen.
	@Test
	public void hungPrinterDoesNotHoldTheScreen() throws Exception {
		// The lead is saved before the print preferences are set, so the save itself does not
		// print.
		BadgeActivity form = saveLead();
		TestSupport.prefs().edit().putBoolean(TestSupport.str(R.string.pref_enable_print), true)
				.putBoolean(TestSupport.str(R.string.pref_auto_print), true).commit();
		UtilityExpo.mPortName = "TCP:127.0.0.1";
		int shown = ShadowDialog.getShownDialogs().size();
		// Bound with a backlog of 5 and never accepted, so connections to it complete at the
		// socket level but nothing is ever read or answered. Both print triggers below must return
		// within 5 seconds.
		try (ServerSocket hung = new ServerSocket(9100, 5, InetAddress.getLoopbackAddress())) {
			long start = System.currentTimeMillis();
			answer(toBadge, form);
			details().getView().findViewById(R.id.printTextView).performClick();
			assertTrue(System.currentTimeMillis() - start < 5000);
		}
		// After the socket closes, the test waits for at least two more dialogs to be shown.
		TestSupport.waitFor(() -> ShadowDialog.getShownDialogs().size() >= shown + 2);
	}

	// The badge lookup gives up after UtilityExpo.TIMEOUT when the server never answers.
	@Test(timeout = 60000)
	public void badgeLookupTimesOut() throws Exception {
		// Port 0 lets the system pick a free port. The socket is never accepted from, so a request
		// sent to the api.url set here gets no answer.
		try (ServerSocket silent = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
			System.setProperty("api.url", "http://127.0.0.1:" + silent.getLocalPort() + "/api/api.cfc/");
			// With a 1 second timeout the unknown-badge dialog must appear within 5 seconds; the
			// test as a whole is capped at 60 seconds.
			UtilityExpo.TIMEOUT = 1;
			BadgeActivity form = scan("100104", ActivityCapture.ID_CODE);
			long start = System.currentTimeMillis();
			TestSupport.waitFor(AcquireLeadTest::unknownShown);
			assertTrue(System.currentTimeMillis() - start < 5000);
			assertEquals("Badge: 100104", text(form, R.id.badgeTextView));
		}
	}

	/** Opens the acquire tab, reads key as the given symbology on the scanner and opens the badge form. */
	private BadgeActivity scan(String key, int format) {
		// Each call builds a new acquire tab, which starts the capture screen for a result during
		// setup. Clicking the format view picks the symbology before scan is pressed.
		acquired = Robolectric.buildActivity(AcquiredActivity.class).setup().get();
		Intent toCapture = shadowOf(acquired).getNextStartedActivityForResult().intent;
		ActivityCapture capture = Robolectric.buildActivity(ActivityCapture.class, toCapture).setup().get();
		((EditText) capture.findViewById(ActivityCapture.ID_KEY)).setText(key);
		capture.findViewById(format).performClick();
		capture.findViewById(ActivityCapture.ID_SCAN).performClick();
		return answer(toCapture, capture);
	}

	/** Scans 100104, ticks the first qualifier and saves the lead once pushed. */
	private BadgeActivity saveLead() throws InterruptedException {
		BadgeActivity form = scan("100104", ActivityCapture.ID_CODE);
		// Waits for the server lookup so that names and qualifiers are in place before the first
		// qualifier is ticked; the method returns only after the push marks the lead synced.
		TestSupport.waitFor(() -> text(form, R.id.firstEditText).equals("Daniel"));
		((LinearLayout) form.findViewById(R.id.llQual)).getChildAt(0).performClick();
		form.findViewById(R.id.doneTextView).performClick();
		TestSupport.waitFor(() -> db.selectAttendee("100104").getSync() == 1);
		return form;
	}

	/** What the printer stand-in received while the steps ran. */
	private static String printed(ThrowingRunnable steps) throws Throwable {
		// The stub printer writes everything it receives to this temp file.
		File out = File.createTempFile("slip", ".bin");
		StarPrinter printer = StarPrinter.start(out);
		try {
			steps.run();
			// The slip is sent from the print's own thread.
			TestSupport.waitFor(() -> new String(read(out), StandardCharsets.UTF_8).contains(" - Hot Prospect"));
		} finally {
			// Stopped in finally so that the printer is closed even when a step or the wait
			// throws.
			printer.stop();
		}
		String slips = new String(read(out), StandardCharsets.UTF_8);
		out.delete();
		return slips;
	}

	/**
	 * Wraps IOException in AssertionError so the read can run inside lambdas such as the waitFor
	 * condition.
	 */
	private static byte[] read(File file) {
		try {
			return Files.readAllBytes(file.toPath());
		} catch (java.io.IOException e) {
			throw new AssertionError(e);
		}
	}

	private static void assertSlip(String slips) {
		for (String part : new String[] {"Pacific Health Expo 2023", "Company: Harbor Analytics", "Badge#: 100104",
				"Daniel Fischer", " - Hot Prospect"}) {
			// Splitting with limit -1 keeps trailing empty pieces, so pieces minus one counts the
			// occurrences even when the part ends the text. For example, "a X b X" split on "X"
			// gives three pieces, which is two occurrences.
			assertEquals(part, 1, slips.split(part, -1).length - 1);
		}
	}

	/** Hands the child's result to the acquire tab; returns the badge form it opens, if any. */
	private BadgeActivity answer(Intent request, Activity child) {
		shadowOf(acquired).receiveResult(request, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		// Peeks instead of taking the next start, so a start that is not a badge form (such as
		// capture) stays queued for the test to read.
		ShadowActivity.IntentForResult next = shadowOf(acquired).peekNextStartedActivityForResult();
		if (next == null || !next.intent.getComponent().getClassName().equals(BadgeActivity.class.getName())) {
			return null;
		}
		// Consumes the badge-form start and records its intent for later answers.
		toBadge = shadowOf(acquired).getNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(BadgeActivity.class, toBadge).setup().get();
	}

	private static boolean unknownShown() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The unknown-badge dialog is recognised by its keep-scan button and must still be
		// showing.
		return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.keepScanButton) != null;
	}

	private static String dialogText() {
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.msgTextView)).getText().toString();
	}

	/**
	 * Joins the fields with "|" so that one assertEquals checks all of them. A separator is added
	 * only after something has been appended, so an empty first field leaves no leading bar.
	 */
	private static String fields(Activity activity, int... ids) {
		StringBuilder joined = new StringBuilder();
		for (int id : ids) {
			joined.append(joined.length() > 0 ? "|" : "").append(text(activity, id));
		}
		return joined.toString();
	}
}
