/*
 * Robolectric tests that drive the settings screen opened from the dashboard and the three
 * diagnostics tabs (settings, print, logging) against a stub API server, which is started and
 * signed in before each test and stopped after it. Each test seeds rows through `lead`, clicks
 * views, and then checks view text, preferences, the leads the server holds, and the activities
 * and dialogs the shadows recorded. `tabIntent` supplies the intent each tab activity is built
 * from, `dialogText` reads the newest dialog, and `assertLogMailed` unwraps the chooser started by
 * a log button.
 */
package com.syrilin.mxl.leadpod;

import static com.syrilin.mxl.leadpod.TestSupport.until;
import static com.syrilin.mxl.leadpod.TestSupport.text;
import static com.syrilin.mxl.leadpod.TestSupport.context;
import static com.syrilin.mxl.leadpod.TestSupport.prefs;
import static com.syrilin.mxl.leadpod.TestSupport.str;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;
import com.syrilin.mxl.leadpod.db.DatabaseHandler;
import com.syrilin.mxl.leadpod.stubs.ApiServer;
import com.syrilin.mxl.leadpod.utility.UtilityExpo;

import java.io.File;
import java.io.IOException;
import java.io.PipedInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTabHost.ShadowTabSpec;
import org.robolectric.util.ReflectionHelpers;

/**
 * Installs the TabHost shadow for every activity in these tests, including the
 * `DiagnosticsTabActivity` that `tabIntent` builds to get each tab's content intent.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowTabHostWithIndicators.class)
public class SettingsDiagnosticsTest {

	/**
	 * Replaced in each `setUp` and stopped in `tearDown`, so no test sees another's server.
	 */
	private ApiServer server;
	/**
	 * Test-side handle used to seed leads and action codes and to count rows after the screens
	 * act; the sign-out assertions rely on it seeing the same tables the activities change.
	 */
	private final DatabaseHandler db = new DatabaseHandler(context());

	@Before
	public void setUp() throws Exception {
		// The server must be running before `signIn`, which signs in against it.
		server = TestSupport.startApi();
		TestSupport.signIn(server);
		// Sets UtilityExpo's static context before any test body runs; `settingsPushNowAndSignOut`
		// later points it at its dashboard instead.
		UtilityExpo.context = context();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	// Settings from the dashboard link: user/show, winner, switches, push now, sign out and reset
	@Test
	public void settingsPushNowAndSignOut() throws Exception {
		// Each key seeded here is also in the list checked at the end of the test, so the sign-out
		// path must be shown to remove it.
		prefs().edit().putBoolean(str(R.string.pref_init_sync), true).putString(str(R.string.pref_last_sync_value), "x")
				.putBoolean(str(R.string.pref_offline_flag), true).putInt(str(R.string.pref_rec), 2).commit();
		// The dashboard is kept because it both starts settings for a result and later receives
		// that result.
		DashboardActivity dash = Robolectric.buildActivity(DashboardActivity.class).setup().get();
		UtilityExpo.context = dash;
		// Both leads are unsynced, giving the "0 of 2" count; 100101 is seeded inactive ("0").
		lead("100104", "Ana", "1", 0);
		lead("100101", "Bo", "0", 0);
		// One action code, so that the reset can be shown to empty that table.
		ContentValues code = new ContentValues();
		code.put("name", "Hot");
		db.insertRowActionCodes(code);
		// The link starts settings for a result; the captured request code and intent are reused
		// to build settings and to feed the result back.
		dash.findViewById(R.id.settingsTextView).performClick();
		IntentForResult link = shadowOf(dash).getNextStartedActivityForResult();
		assertEquals(1003, link.requestCode);
		SetingsActivity settings = Robolectric.buildActivity(SetingsActivity.class, link.intent).setup().get();
		assertEquals("USER: Harbor Analytics", text(settings, R.id.userTextView));
		assertEquals("SHOW: Pacific Health Expo 2023", text(settings, R.id.showTextView));
		assertEquals("0 of 2 attendee synced", text(settings, R.id.countTextView));

		// The test expects the draw to pick 100104, the one lead seeded active, and to store its
		// badge in pref_winner.
		settings.findViewById(R.id.randomTextView).performClick();
		assertEquals("Latest winner: Ana Reyes", text(settings, R.id.winnerTextView));
		assertEquals("100104", prefs().getString(str(R.string.pref_winner), ""));

		// The chained assignment clears all three static flags, so the clicks below must be what
		// turns them on, in both the flags and the prefs.
		UtilityExpo.FLAG_CUSTOM = UtilityExpo.FLAG_STANDARD = UtilityExpo.FLAG_FIRST_LAST_NAME = false;
		settings.findViewById(R.id.switchEnableCustom).performClick();
		settings.findViewById(R.id.switchEnableStandard).performClick();
		settings.findViewById(R.id.switchEnableFirstLastName).performClick();
		assertTrue(prefs().getBoolean(str(R.string.pref_custom), false) && prefs().getBoolean(str(R.string.pref_standard), false)
				&& prefs().getBoolean(str(R.string.pref_first_last_name), false));
		assertTrue(UtilityExpo.FLAG_CUSTOM && UtilityExpo.FLAG_STANDARD && UtilityExpo.FLAG_FIRST_LAST_NAME);

		// Push runs off the main thread, so the test polls the count text until both leads show as
		// synced.
		settings.findViewById(R.id.pushTextView).performClick();
		until(() -> text(settings, R.id.countTextView).equals("2 of 2 attendees synced"));
		assertEquals("555-0199", server.leads("demo").get("100104").getString("mobilePhone"));
		// The inactive lead is pushed too and keeps its "0" on the server.
		assertEquals("0", server.leads("demo").get("100101").getString("active"));
		assertEquals("Successfully pushed acquired attendees", dialogText(R.id.msgTextView));

		// Added after the push so it is still pending at sign-out; the server holding it
		// afterwards shows that sign-out pushes first.
		lead("100105", "Cy", "1", 0);
		// An alarm must be scheduled here so that its absence after the reset shows the reset
		// cancelled it.
		AlarmManager am = (AlarmManager) context().getSystemService(Context.ALARM_SERVICE);
		assertNotNull(shadowOf(am).getNextScheduledAlarm());
		// Sign-out finishes settings with result code 99 and leaves the clearing to the dashboard.
		settings.findViewById(R.id.signOutTextView).performClick();
		until(settings::isFinishing);
		assertEquals(99, shadowOf(settings).getResultCode());
		assertTrue(server.leads("demo").containsKey("100105"));
		// Hands that result to the dashboard through the same request intent; the table, pref,
		// alarm and sign-in checks below all follow from this one call.
		shadowOf(dash).receiveResult(link.intent, 99, null);
		assertEquals(0, db.totalLeads());
		assertEquals(0, db.getSizeActionCodes());
		for (int id : new int[] { R.string.pref_auth_id_value, R.string.pref_user, R.string.pref_show, R.string.pref_init_sync,
				R.string.pref_last_sync_value, R.string.pref_winner, R.string.pref_offline_flag, R.string.pref_rec }) {
			assertFalse(str(id), prefs().contains(str(id)));
		}
		// Unlike the keys above, these two survive the reset.
		assertTrue(prefs().contains(str(R.string.pref_scn_exp)) && prefs().getBoolean(str(R.string.pref_intro), false));
		assertNull(shadowOf(am).getNextScheduledAlarm());
		Intent next = shadowOf(dash).getNextStartedActivity();
		assertEquals(SignInActivity.class.getName(), next.getComponent().getClassName());
		// Without `showWarn`, sign-in does not show the ended-show warning.
		assertFalse(next.hasExtra("showWarn"));
	}

	// Diagnostics behind PIN 9953; check in, fix reg keys, push all marks synced, check in after it, send log
	@Test
	public void diagnosticsSettingsTab() throws Exception {
		SetingsActivity settings = Robolectric.buildActivity(SetingsActivity.class).setup().get();
		// The wrong PIN goes first; each click of the diagnostics link opens a new auth dialog.
		for (String pin : new String[] { "1234", "9953" }) {
			settings.findViewById(R.id.diagTextView).performClick();
			Dialog auth = ShadowDialog.getLatestDialog();
			((EditText) auth.findViewById(R.id.etPIN)).setText(pin);
			auth.findViewById(R.id.okButton).performClick();
		}
		// The shown dialogs are, in order, the auth dialog for "1234", the incorrect-PIN message
		// and the auth dialog for "9953", so index 1 is the message.
		assertEquals(str(R.string.incorrect_pin), ((TextView) ShadowDialog.getShownDialogs().get(1).findViewById(R.id.tvMessage)).getText().toString());
		// Only the right PIN starts an activity: after the tab activity, nothing else was started.
		assertEquals(DiagnosticsTabActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
		assertNull(shadowOf(settings).getNextStartedActivity());
		DiagnosticsSettingsActivity tab = Robolectric.buildActivity(DiagnosticsSettingsActivity.class, tabIntent(R.string.settings)).setup().get();
		assertEquals("Version: " + str(R.string.version), text(tab, R.id.tvVersion));
		// Camera, MAC and build date depend on the device, so only their prefixes and a non-empty
		// date are checked.
		assertTrue(text(tab, R.id.tvCamera).startsWith("Camera: ") && text(tab, R.id.tvMac).startsWith("MAC: ")
				&& text(tab, R.id.tvDate).length() > "Built: ".length());

		// Seeded as already synced, with an empty local reg key.
		lead("100101", "Bo", "1", 1);
		tab.findViewById(R.id.tvCheckIn).performClick();
		// Check in cannot be tapped again while its run is going on.
		assertFalse(tab.findViewById(R.id.tvCheckIn).isEnabled());
		// Peeking leaves the intent queued, so the same intent is taken two lines on and reused to
		// build CheckInActivity.
		until(() -> shadowOf(tab).peekNextStartedActivity() != null);
		assertTrue(tab.findViewById(R.id.tvCheckIn).isEnabled());
		Intent checkIn = shadowOf(tab).getNextStartedActivity();

		tab.findViewById(R.id.tvFixRegKeys).performClick();
		assertEquals("Update Complete", dialogText(R.id.msgTextView));
		// The lead was seeded with an empty reg key; the tab is expected to fill it in.
		assertNotEquals("", db.selectAttendee("100101").getLocalRegKey());

		lead("100104", "Ana", "1", 0);
		tab.findViewById(R.id.tvPushAll).performClick();
		// The newest dialog may lack `msgTextView`, so the null check comes before reading its
		// text.
		until(() -> ShadowDialog.getLatestDialog().findViewById(R.id.msgTextView) != null
				&& dialogText(R.id.msgTextView).startsWith(str(R.string.pushed)));
		// "Pushed: 2" counts both local leads, the synced 100101 and the pending 100104, so Push
		// all sends leads whether or not they are marked synced.
		assertEquals("Pushed: 2\nStored on server: 1\nTotal on server: 4\nDeleted: 0", dialogText(R.id.msgTextView));
		assertEquals("555-0199", server.leads("demo").get("100104").getString("mobilePhone"));
		assertTrue(db.getNeedToSyncAttendees().isEmpty());

		// After Push all, Check in pushes both pending leads and opens after the last, counting this run.
		lead("100105", "Cy", "1", 0);
		lead("100106", "Di", "1", 0);
		tab.findViewById(R.id.tvCheckIn).performClick();
		until(() -> shadowOf(tab).peekNextStartedActivity() != null);
		Intent second = shadowOf(tab).getNextStartedActivity();
		// Both extras are strings and are joined so that one assertion checks both: portal count
		// 6, pushed 2.
		assertEquals("6 2", second.getStringExtra("leadsPortal") + " " + second.getStringExtra("leadsPushed"));
		assertTrue(db.getNeedToSyncAttendees().isEmpty());

		// A push the server refuses is told, gives the buttons back and leaves the lead pending.
		prefs().edit().putString(str(R.string.pref_auth_id_value), "expired").commit();
		lead("100107", "Ed", "1", 0);
		tab.findViewById(R.id.tvPushAll).performClick();
		// The test waits for the button to be re-enabled rather than for the dialog, because the
		// re-enabling is the point where the failed run ends.
		until(() -> tab.findViewById(R.id.tvPushAll).isEnabled());
		assertEquals("Could not push leads.", dialogText(R.id.msgTextView));
		// Only 100107 is left pending; the earlier leads stay synced.
		assertEquals(1, db.getNeedToSyncAttendees().size());

		tab.findViewById(R.id.tvLog).performClick();
		assertLogMailed(shadowOf(tab).getNextStartedActivity());

		// Built from the first check-in intent captured earlier, not the second.
		CheckInActivity back = Robolectric.buildActivity(CheckInActivity.class, checkIn).setup().get();
		back.findViewById(R.id.returnTextView).performClick();
		assertTrue(back.isFinishing());
		CheckInActivity done = Robolectric.buildActivity(CheckInActivity.class, checkIn).setup().get();
		// These counts come from the first check-in run, not from the later run's 6 and 2.
		assertEquals("Leads on portal: 3", text(done, R.id.leadsPortTextView));
		assertEquals("Leads pushed: 0", text(done, R.id.leadsPushTextView));
		// Check-in's own sign-out clears the leads directly and opens sign-in, with no result
		// round trip.
		done.findViewById(R.id.signOutTextView).performClick();
		assertEquals(0, db.totalLeads());
		assertEquals(SignInActivity.class.getName(), shadowOf(done).getNextStartedActivity().getComponent().getClassName());
	}

	// Print switches write prefs; the lead list goes to the bonded Bluetooth printer, or as a PDF to PrintDialogActivity
	@Test
	public void diagnosticsPrintTab() throws Exception {
		// The one lead is synced, so the printed list does not depend on sync state.
		lead("100104", "Ana", "1", 1);
		// Bluetooth is enabled with a single bonded, named device, so the device list shows
		// exactly one row.
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice printer = adapter.getRemoteDevice("00:11:22:33:44:55");
		shadowOf(printer).setName("Slip printer");
		shadowOf(adapter).setBondedDevices(Collections.singleton(printer));
		DiagnosticsPrintActivity print = Robolectric.buildActivity(DiagnosticsPrintActivity.class, tabIntent(R.string.tab_print)).setup().get();
		// The print button stays disabled until printing is switched on.
		assertFalse(print.findViewById(R.id.tvPrint).isEnabled());
		print.findViewById(R.id.switchEnablePrinting).performClick();
		print.findViewById(R.id.switchAutoPrint).performClick();
		assertTrue(prefs().getBoolean(str(R.string.pref_enable_print), false) && prefs().getBoolean(str(R.string.pref_auto_print), false)
				&& print.findViewById(R.id.tvPrint).isEnabled());

		print.findViewById(R.id.tvPrint).performClick();
		// Choosing Bluetooth in the print chooser starts the device list for a result.
		ShadowDialog.getLatestDialog().findViewById(R.id.btBtn).performClick();
		IntentForResult pick = shadowOf(print).getNextStartedActivityForResult();
		DeviceListActivity devices = Robolectric.buildActivity(DeviceListActivity.class, pick.intent).setup().get();
		// The list is the first child of the content view; row 0 is the only bonded printer.
		shadowOf((ListView) ((ViewGroup) devices.findViewById(android.R.id.content)).getChildAt(0)).performItemClick(0);
		// Forwards the device list's result code and data to the print activity, which then writes
		// to the chosen printer.
		shadowOf(print).receiveResult(pick.intent, shadowOf(devices).getResultCode(), shadowOf(devices).getResultIntent());
		// The reads below are of what the print activity wrote, so they rely on this call
		// returning that device's socket whatever UUID is passed.
		BluetoothSocket socket = printer.createRfcommSocketToServiceRecord(UUID.randomUUID());
		PipedInputStream sink = shadowOf(socket).getOutputStreamSink();
		// Printing runs off the main thread; the test waits until bytes arrive and then reads
		// everything available.
		until(() -> available(sink) > 0);
		byte[] sent = new byte[sink.available()];
		sink.read(sent);
		assertTrue(new String(sent).startsWith("Customer List\n\n\nName : Ana Reyes\nCompany : Acme\nBadge Number : 100104\n"));
		// The printer's socket is closed once the list is written.
		until(() -> !socket.isConnected());

		lead("100105", "Bo", "1", 1);
		// Gives the second lead a modified date that does not parse.
		db.getWritableDatabase().execSQL("update leadpod set dateModified='soon' where badgeNumber='100105'");
		int sdk = Build.VERSION.SDK_INT;
		// Drops SDK_INT to JELLY_BEAN_MR2 only around the Wi-Fi choice, which the test expects to
		// start PrintDialogActivity with a PDF; `finally` restores the real value even if a click
		// throws.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.JELLY_BEAN_MR2);
		try {
			print.findViewById(R.id.tvPrint).performClick();
			ShadowDialog.getLatestDialog().findViewById(R.id.wifiBtn).performClick();
		} finally {
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
		}
		IntentForResult pdf = shadowOf(print).getNextStartedActivityForResult();
		assertEquals(PrintDialogActivity.class.getName(), pdf.intent.getComponent().getClassName());
		assertEquals(str(R.string.cust_list), pdf.intent.getStringExtra(str(R.string.title)));
		File file = new File(pdf.intent.getData().getPath());
		// ISO-8859-1 maps each byte to one char, so the "%PDF" header compares exactly.
		assertTrue(new String(Files.readAllBytes(file.toPath()), "ISO-8859-1").startsWith("%PDF"));
		// A stored date that does not parse still fills its cell, so the rows keep their columns.
		assertTrue(PdfTextExtractor.getTextFromPage(new PdfReader(file.getPath()), 1).contains("soon"));
		// Returning result code 1004 to the print activity is expected to delete the temporary
		// PDF.
		shadowOf(print).receiveResult(pdf.intent, 1004, null);
		assertFalse(file.exists());
	}

	// Logging tab lists the log table newest first, shows an entry's details, mails the log file
	@Test
	public void diagnosticsLoggingTab() {
		// Two entries, the button click first and the API call second.
		UtilityExpo.insertIntoLog(db, "ActivityLogTypeButtonClick", "Sync tapped", "From the dashboard");
		UtilityExpo.insertIntoLog(db, "ActivityLogTypeApiCall", "Success pushing 1", "PushData API Call");
		DiagnosticsLoggingActivity log = Robolectric.buildActivity(DiagnosticsLoggingActivity.class, tabIntent(R.string.tab_logging)).setup().get();
		// Runs queued main-thread work so the list has its rows before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = (ListView) log.findViewById(R.id.lvLogs);
		assertEquals(2, list.getChildCount());
		// Newest first: the API entry, inserted last, is row 0; each title is a short type name, a
		// dash and the entry's title.
		assertEquals("Api - Success pushing 1", ((TextView) list.getChildAt(0).findViewById(R.id.tvTitle)).getText().toString());
		assertEquals("Button - Sync tapped", ((TextView) list.getChildAt(1).findViewById(R.id.tvTitle)).getText().toString());
		// Tapping the older row shows its title as the dialog header and its detail as the
		// message.
		list.getChildAt(1).performClick();
		assertEquals("Sync tapped", dialogText(R.id.tvHeader));
		assertEquals("From the dashboard", dialogText(R.id.tvMessage));
		log.findViewById(R.id.tvLog).performClick();
		assertLogMailed(shadowOf(log).getNextStartedActivity());
	}

	/**
	 * Wraps `available` so it can be used inside the `until` lambda; an IOException fails the test
	 * as an AssertionError.
	 */
	private static int available(PipedInputStream in) {
		try {
			return in.available();
		} catch (IOException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Builds a fresh tab host on each call and returns the content intent of the tab whose tag is
	 * the given string resource, so each tab activity can be built on its own.
	 */
	private static Intent tabIntent(int tag) {
		DiagnosticsTabActivity tabs = Robolectric.buildActivity(DiagnosticsTabActivity.class).setup().get();
		return ((ShadowTabSpec) Shadow.extract(shadowOf(tabs.getTabHost()).getSpecByTag(str(tag)))).getContentAsIntent();
	}

	/**
	 * The started intent is a chooser; the ACTION_SEND inside it must carry a stream whose path
	 * ends in the log file.
	 */
	private static void assertLogMailed(Intent chooser) {
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertTrue(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath().endsWith("/LeadPod/SyriLinLog.txt"));
	}

	/**
	 * Inserts one lead with fixed last name, company and phones, empty action codes and reg key,
	 * `acq` 1, and the given synced flag; `active` is stored as the string given.
	 */
	private void lead(String badge, String first, String active, int synced) {
		ContentValues v = new ContentValues();
		v.put("badgeNumber", badge);
		v.put("firstName", first);
		v.put("lastName", "Reyes");
		v.put("company", "Acme");
		v.put("actionCodes", "");
		v.put("workPhone", "555-0100");
		v.put("mobilePhone", "555-0199");
		v.put("dateCreated", UtilityExpo.getDateEas());
		v.put("dateModified", UtilityExpo.getDateEas());
		v.put("local_reg_key", "");
		v.put("acq", 1);
		v.put("synced", synced);
		v.put("active", active);
		ArrayList<ContentValues> rows = new ArrayList<ContentValues>();
		rows.add(v);
		db.insertRow(rows);
	}

	/**
	 * Reads a TextView from the most recently shown dialog; it fails with a NullPointerException
	 * if that dialog lacks the view.
	 */
	private static String dialogText(int id) {
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
	}
}
