/*
 * Runs a scan-to-lead loop and prints the captured lead. Each resume can launch the capture screen
 * (request 1001). A scanned key goes to BadgeActivity (1002), and that screen's answer either
 * rescans or, once a lead is saved, auto-prints a receipt to a Star printer through StarIO on a
 * worker thread. choosePrint offers two other routes: system printing of an HTML page or an iText
 * PDF over Wi‑Fi, and raw text over a Bluetooth RFCOMM socket (1005/1006). All results are routed
 * by request code in onActivityResult through the shared fields scanOnResume, badgeNumber,
 * preferences, mFilepath and the Bluetooth fields, and badgeNumber must be set before any receipt
 * is built.
 */
package com.syrilin.mxl.leadpod;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.syrilin.mxl.leadpod.db.DatabaseHandler;
import com.syrilin.mxl.leadpod.models.Attendee;
import com.syrilin.mxl.leadpod.utility.UtilityExpo;
import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Chunk;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.PdfWriter;
import com.manateeworks.cameraDemo.ActivityCapture;
import com.starmicronics.stario.PortInfo;
import com.starmicronics.stario.StarIOPort;
import com.starmicronics.stario.StarIOPortException;
import com.starmicronics.stario.StarPrinterStatus;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class AcquiredActivity extends Activity implements Runnable {

	/**
	 * Log tag used by the Log.d calls in this class.
	 */
	private static final String TAG = AcquiredActivity.class.getSimpleName();
	/**
	 * Holds this activity so the worker-thread code in sendCommand can pass it to
	 * StarIOPort.getPort and to dialogs.
	 */
	private Context context;
	/**
	 * Target of setCurrentTab(HomeTabActivity.lastTabIndex) whenever a scan is cancelled or a
	 * saved lead returns.
	 */
	private HomeTabActivity home;

	/**
	 * While true, onResume starts a new scan. Every result clears it, so returning from a
	 * sub-screen does not open a second capture screen; only the cancel and saved-lead paths set
	 * it again.
	 */
	private boolean scanOnResume = true;
	/**
	 * Request code whose result finishes this activity; only a 98 answer is passed on to the
	 * caller, as result 1 with the same intent.
	 */
	static final int INTENT_TRY = 2013;

	/**
	 * Strong reference to the WebView built in doPrint, held until its page has finished loading
	 * and the print job exists.
	 */
	private WebView mWebView;

	/**
	 * Each job created by createWebPrintJob is appended here.
	 */
	private ArrayList<PrintJob> mPrintJobs = new ArrayList<PrintJob>();

	/**
	 * Target of the PDF written by generatePdf. It is chosen once in onCreate and deleted when the
	 * print screen answers 1004.
	 */
	private File mFilepath;
	/**
	 * Millisecond timestamp plus ".pdf", for example 1234567890123.pdf, so each activity instance
	 * gets its own file name.
	 */
	private String fileName = "";

	/**
	 * Assigned in onResume, so it is set before any activity result can read the print flags or
	 * the show and user strings.
	 */
	private SharedPreferences preferences;
	/**
	 * Badge of the lead to print. An empty string makes getPrintTextByteList, getPrintText and
	 * callPrint produce or send nothing.
	 */
	private String badgeNumber = "";

	/**
	 * Shown while the Bluetooth socket connects; dismissed by the handler after either outcome.
	 */
	private ProgressDialog progressDialog;
	/**
	 * While false, isPriorVersion returns false without opening a port, so sendCommand always
	 * takes the checked-block path.
	 */
	private boolean mCheckForVersion = false;
	/**
	 * When true, getPortSettings appends ";l" to the "mini" settings string.
	 */
	private boolean mRetry = false;

	/**
	 * Set in choosePrint's Bluetooth click; case 1005 needs it to resolve the chosen address.
	 */
	private BluetoothAdapter bluetoothAdapter;
	private BluetoothSocket bluetoothSocket;
	/**
	 * Device picked from DeviceListActivity's result; run() opens the socket to it.
	 */
	private BluetoothDevice bluetoothDevice;
	/**
	 * Service record UUID passed to createRfcommSocketToServiceRecord in run().
	 */
	private UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34BB");

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		home = new HomeTabActivity();

		// A mounted external storage puts the PDF at the storage root; otherwise it goes to the
		// app's internal files directory.
		final String state = android.os.Environment.getExternalStorageState();
		fileName = System.currentTimeMillis() + ".pdf";

		if (state.equals(android.os.Environment.MEDIA_MOUNTED)) {
			mFilepath = new File(Environment.getExternalStorageDirectory(),
					fileName);
		} else {
			mFilepath = new File(this.getFilesDir(), fileName);
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Scans only when the flag is set, so a resume after a sub-screen returns does not stack a
		// second capture screen.
		if (scanOnResume) {
			acquireCall();
		}

		// acquireCall only queues an activity start, so this assignment still runs before any
		// onActivityResult that reads preferences.
		preferences = getSharedPreferences(getResources().getString(R.string.pref),
                MODE_PRIVATE);
	}

	/**
	 * Starts the capture screen under request 1001. A failure to start is logged and shown as a
	 * long toast, and no scan begins.
	 */
	private void acquireCall() {
		try {
			Intent intent = new Intent(this, ActivityCapture.class);
			startActivityForResult(intent, 1001);
		} catch (Exception e) {
			e.printStackTrace();
			UtilityExpo.appendLogExpo("Crashed :58 " + e.getMessage());
			Toast.makeText(getApplicationContext(), "Failed " + e,
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Rescan that carries the badge screen's manualMode flag into the next capture screen. If data
	 * is null, hasExtra throws inside the try, which logs, toasts, and starts no scan.
	 */
	private void acquireCall(Intent data) {
		try {
			Intent intent = new Intent(this, ActivityCapture.class);

			// Check if it has extra
			if (data.hasExtra("manualMode")) {
				boolean flagManualMode = data.getBooleanExtra("manualMode",
						false);
				intent.putExtra("manualMode", flagManualMode);
			}

			startActivityForResult(intent, 1001);
		} catch (Exception e) {
			e.printStackTrace();
			UtilityExpo.appendLogExpo("Crashed :58 " + e.getMessage());
			Toast.makeText(getApplicationContext(), "Failed " + e,
					Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cleared for every request code so the following onResume does not relaunch the scanner;
		// only the cancel and 98 paths set it again.
		scanOnResume = false;

		switch (requestCode) {

		// After scan result, display badge detail screen
		case 1001:
			acquireCallResult(resultCode, data);
			break;
		// Go to home page after pressing cancel or back key in badge detail
		// screen
		case 1002:
			// 99 from the badge screen means "scan another": capture is relaunched at once with
			// the same manual mode.
			if (resultCode == 99) {
				acquireCall(data);
			} else if (resultCode == 98) {
				// 98 re-arms scanning for the next resume and switches to the last tab.
				scanOnResume = true;
				home.setCurrentTab(HomeTabActivity.lastTabIndex);
				// Prints only a saved lead (a Cancel answers 98 with no intent, so nothing prints)
				// and only when both enable-print and auto-print are on. badgeNumber must be set
				// first because getPrintTextByteList reads the field, not the extra.
				if (data != null && preferences.getBoolean(
						getResources().getString(R.string.pref_enable_print),
						false)
						&& preferences
								.getBoolean(
										getResources().getString(
												R.string.pref_auto_print),
										false)) {
					// Receives "badge_num" from the returned intent; getPrintTextByteList looks
					// the attendee up by this value.
					badgeNumber = data.getStringExtra("badge_num");
					advanced_print();
				}
			}
			break;

		// Delete file after print success
		case 1004:
			// The PDF is removed only when PrintDialogActivity answers 1004; any other answer
			// leaves the file on storage.
			if (resultCode == 1004) {
				File file = new File(mFilepath.getPath());
				file.delete();
			}
			break;

		// After device list show and choose device
		case 1005:
			// The device list returns an address. The device is resolved through bluetoothAdapter,
			// which the Bluetooth button must already have set, and this activity's run() connects
			// on a new thread while a progress dialog shows name and address.
			if (resultCode == Activity.RESULT_OK) {
				String addr = data.getExtras().getString("DeviceAddress");
				bluetoothDevice = bluetoothAdapter.getRemoteDevice(addr);
				progressDialog = ProgressDialog.show(this, "Connecting...",
						"" + bluetoothDevice.getName() + " - "
								+ bluetoothDevice.getAddress());
				Thread btThread = new Thread(this);
				btThread.start();
			}
			break;

		// After enable bluetooth intent
		case 1006:
			// The system enable request answered OK, so the device list is opened next under 1005;
			// a refusal only shows a message.
			if (resultCode == Activity.RESULT_OK) {
				Intent conBtIntent = new Intent(AcquiredActivity.this,
						DeviceListActivity.class);
				startActivityForResult(conBtIntent, 1005);
			} else {
				UtilityExpo.showDialogMsg(false, "Bluetooth not enabled.",
						AcquiredActivity.this);
			}
			break;

		// Scan result
		case INTENT_TRY:
			// Every answer finishes this activity; only 98 also hands its intent back to the
			// caller with result code 1.
			if (resultCode == 99) {
				finish();
			}else if(resultCode == 98){
				setResult(1, data);
				finish();
			}else{
				finish();
			}
			break;
		}
	}

	/**
	 * Routes the capture screen's answer: a scanned key, a cancel, or a key with an optional
	 * manual-mode flag.
	 */
	private void acquireCallResult(int resultCode, Intent intent) {
		switch (resultCode) {

		/** RESULT_OK when scan successfully **/
		case RESULT_OK:
			// A key that is null or blank after trimming shows "No key found." instead of opening
			// the badge screen.
			String sKey = "";

			try {
				if (intent.getStringExtra("key") != null) {
					sKey = intent.getStringExtra("key").trim();

					if (sKey.equalsIgnoreCase("")) {
						UtilityExpo.showDialogMsg(false, "No key found.", this);
					} else {
						// The barcode format is trimmed here. If it is missing, the null trim
						// throws, and the catch below logs it without telling the user.
						callBadgeActivity(sKey, false, intent.getStringExtra("SCAN_RESULT_FORMAT" ).trim());
					}
				} else {
					UtilityExpo.showDialogMsg(false, "No key found.", this);
				}
			} catch (Exception e) {
				e.printStackTrace();
				UtilityExpo.appendLogExpo("Crashed :59 " + e.getMessage());

			}

			break;

		/** RESULT_CANCEL when you press back button **/
		case RESULT_CANCELED:
			// Cancel re-arms scanning and leaves the capture flow for the last tab.
			scanOnResume = true;
			home.setCurrentTab(HomeTabActivity.lastTabIndex);
			break;

		/** RESULT_FIRST_USER returns a key, optionally in manual mode **/
		case RESULT_FIRST_USER:
			// manualMode defaults to false when the extra is absent, and the type name is passed
			// as an empty string.
			boolean manualMode = false;
			if (intent.hasExtra("manualMode")) {
				manualMode = intent.getBooleanExtra("manualMode", false);
			}
			callBadgeActivity(intent.getStringExtra("key"), manualMode, "");
			break;
		}
	}

	/**
	 * Opens the badge detail screen under 1002, so its answer arrives in that case of
	 * onActivityResult; the badge is trimmed before it is sent.
	 */
	private void callBadgeActivity(String badgeNum, boolean manualMode, String typeName) {
		Intent intent = new Intent(UtilityExpo.context, BadgeActivity.class);
		intent.putExtra("badgeName", badgeNum.trim());
		intent.putExtra("manualMode", manualMode);
		intent.putExtra("type_name", typeName);
		startActivityForResult(intent, 1002);

	}

	/**
	 * Renders the lead as an HTML table in an off-screen WebView and prints it through the system
	 * print service. If the attendee is not found, htmlString stays empty and a blank page is
	 * still sent to print.
	 */
	private void doPrint(String badge_num) {

		String htmlString = "";

		DatabaseHandler databaseHandler = new DatabaseHandler(
				getApplicationContext());
		Attendee acquiredAttendee = databaseHandler.selectAttendee(badge_num);

		// Heading example: badge "A12", first "Ann", last "Lee" gives "A12 - Ann Lee". With first
		// "" and last "Lee" it gives "A12 - Lee", and with both names empty it gives just "A12".
		// In the address, each non-empty part is followed by ", " and the postal code by a space,
		// as in "1 Main St, Springfield, IL, 62701 ".
		if (acquiredAttendee != null) {
			// Qualifiers are printed as the raw action codes, not the names that
			// getActionNamesFromId gives the receipt.
			String qualifiers_value = acquiredAttendee.getActionCodes();

			htmlString = "<html> " + "<head> <title>LeadPod</title> </head>"
					+ " <body>" 
					+ " <table style=\"width:100%; padding-bottom:10px;\">"
					+ " <tr>" + " <td align=\"center\" style=\"font-size:30px;\"><b>"
					+ badge_num
					+ ((acquiredAttendee.getFirstName() + acquiredAttendee
							.getLastName()).length() > 0 ? " - " : "")
					+ (acquiredAttendee.getFirstName().length() > 0 ? acquiredAttendee.getFirstName() + " "
							: "") + acquiredAttendee.getLastName()
							+ "</b></td>" + " </tr>" + " </table>"
							+ " <table border=\"0\" style=\"width:100%;\">"
							+ " <tr> <td style=\"font-size:10px;\"> &nbsp; </td> </tr>"
							+ " <tr> <td style=\"font-size:10px;\"> &nbsp; </td> </tr>"
							+ " <tr> <td style=\"font-size:15px;\"> <b>NAME</b> </td> </tr>"
							+ " <tr> <td style=\"font-size:15px;\"> " + acquiredAttendee.getFirstName()
							+ " " + acquiredAttendee.getLastName() + " </td> </tr>"
							+ " <tr> <td style=\"font-size:10px;\"> &nbsp; </td> </tr>"
							+ " <tr> <td style=\"font-size:15px;\"> <b>COMPANY</b> </td> </tr>"
							+ " <tr> <td style=\"font-size:15px;\"> " + acquiredAttendee.getCompany()
							+ " </td> </tr>"
							+ " <tr> <td style=\"font-size:10px;\"> &nbsp; </td> </tr>"
							+ " <tr> <td style=\"font-size:15px;\"> <b>JOB TITLE</b> </td> </tr>"
							+ " <tr> <td style=\"font-size:15px;\"> " + acquiredAttendee.getTitle()
							+ " </td> </tr>"
							+ " <tr> <td style=\"font-size:10px;\"> &nbsp; </td> </tr>"
							+ " <tr> <td style=\"font-size:15px;\"> <b>ADDRESS</b> </td> </tr>"
							+ " <tr> <td style=\"font-size:15px;\"> " + (acquiredAttendee.getAddress1().length() > 0 ? acquiredAttendee.getAddress1() + ", "
									: "")
									+ (acquiredAttendee.getAddress2().length() > 0 ? acquiredAttendee.getAddress2() + ", "
											: "")
											+ (acquiredAttendee.getCity().length() > 0 ? acquiredAttendee.getCity() + ", "
													: "")
													+ (acquiredAttendee.getState().length() > 0 ? acquiredAttendee.getState() + ", "
															: "")
															+ (acquiredAttendee.getPostalCode().length() > 0 ? acquiredAttendee.getPostalCode() + " "
																	: "")
																	+ "</td>"
																	+ " </tr>"
																	+ " <tr> <td style=\"font-size:10px;\"> &nbsp; </td> </tr>"
																	+ " <tr> <td style=\"font-size:15px;\"> <b>CONTACT INFORMATION</b> </td> </tr>"
																	+ " <tr> <td style=\"font-size:15px;\"> Work - " + (acquiredAttendee.getWorkPhone().length() > 0 ? acquiredAttendee.getWorkPhone() + " "
																			: "")
																			+ (acquiredAttendee
																					.getWorkPhoneExt().length() > 0 ? acquiredAttendee
																							.getWorkPhoneExt() + " " : "")
																							+ "</td>"
																							+ " </tr>"
																							+ " <tr> <td style=\"font-size:15px;\"> Mobile - " + acquiredAttendee.getMobilePhone() + " </td> </tr>"
																							+ " <tr> <td style=\"font-size:15px;\"> Email - " + acquiredAttendee.getEmailAddress()
																							+ " </td> </tr>"
																							+ " <tr> <td style=\"font-size:15px;\"> Website - " + acquiredAttendee.getWebURL() + " </td> </tr>"
																							+ " <tr> <td style=\"font-size:10px;\"> &nbsp; </td> </tr>"
																							+ " <tr> <td style=\"font-size:15px;\"> <b>QUALIFIERS</b> </td> </tr>"
																							+ " <tr> <td style=\"font-size:15px;\"> " + qualifiers_value
																							+ "</td> </tr>"
																							+ " <tr> <td style=\"font-size:10px;\"> &nbsp; </td> </tr>"
																							+ " <tr> <td style=\"font-size:15px;\"> <b>NOTES</b> </td> </tr>"
																							+ " <tr> <td style=\"font-size:15px;\"> " + acquiredAttendee.getNote()
																							+ " </td> </tr>"
																							+ " <tr> <td style=\"font-size:10px;\"> &nbsp; </td> </tr>"
																							+ " </table>"
																							+ " </body>"
																							+ " </html>";
		}

		// The print job is created in onPageFinished, so the adapter is taken from a view that
		// already holds the loaded document.
		final WebView webView = new WebView(this);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning false lets the WebView handle any URL itself rather than passing it to
				// another app.
				return false;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				createWebPrintJob(view);
				// After the adapter has gone to PrintManager, the strong reference is no longer
				// needed.
				mWebView = null;
			}
		});

		// Generate an HTML document on the fly:
		webView.loadDataWithBaseURL(null, htmlString, "text/HTML", "UTF-8",
				null);

		// Keep a reference to WebView object until you pass the PrintDocumentAdapter
		// to the PrintManager
		mWebView = webView;
	}

	/**
	 * Reached only from the KITKAT-and-later branch in choosePrint.
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
	private void createWebPrintJob(WebView webView) {

		// Get a PrintManager instance
		PrintManager printManager = (PrintManager) getSystemService(PRINT_SERVICE);

		// Get a print adapter instance
		PrintDocumentAdapter printAdapter = webView.createPrintDocumentAdapter();

		// Create a print job with name and adapter instance
		String jobName = getResources().getString(R.string.app_name)
				+ " Document";

		// The job is named from the app_name string plus " Document" and uses default print
		// attributes.
		PrintJob printJob = printManager.print(jobName, printAdapter,
				new PrintAttributes.Builder().build());

		// Save the job object for later status checking
		mPrintJobs.add(printJob);

	}

	/**
	 * Writes the lead to mFilepath as a PDF with iText and returns true only after the document
	 * has closed. It returns false with no file written when the attendee is missing, and false
	 * when the file cannot be opened or iText rejects an element.
	 */
	private boolean generatePdf(String filePath, String badge_num) {

		Document document;
		boolean flag = false;

		Paragraph pName, pNameValue, pCmpny, pCmpnyValue, pJobTitle, pJobTitleValue, pAdd, pAddValue, pCont, pContValueWork, pContValueMobile;
		Paragraph pContValueEmail, pContValueWebsite, pQua, pQuaValue, pNote, pNoteValue, pTitle;

		DatabaseHandler databaseHandler = new DatabaseHandler(
				getApplicationContext());
		Attendee acquiredAttendee = databaseHandler.selectAttendee(badge_num);

		// Fonts: 15pt bold Times for the centred title, 12pt bold for section headings, and 12pt
		// regular for values.
		Font bfBold15 = new Font(Font.FontFamily.TIMES_ROMAN, 15, Font.BOLD,
				BaseColor.BLACK);
		Font bfBold12 = new Font(Font.FontFamily.TIMES_ROMAN, 12, Font.BOLD,
				BaseColor.BLACK);
		Font bf12 = new Font(Font.FontFamily.TIMES_ROMAN, 12);

		if (acquiredAttendee != null) {
			try {
				String qualifiers_value = acquiredAttendee.getActionCodes();

				document = new Document();

				// The writer is bound to the document before open(), so everything added
				// afterwards is streamed into mFilepath.
				PdfWriter.getInstance(document, new FileOutputStream(mFilepath));
				document.open();
				document.addTitle(getResources().getString(R.string.app_name));

				// Uses the same heading rule as doPrint, for example "A12 - Ann Lee", or "A12"
				// when both names are empty.
				pTitle = new Paragraph(badge_num
						+ ((acquiredAttendee.getFirstName() + acquiredAttendee
								.getLastName()).length() > 0 ? " - " : "")
								+ (acquiredAttendee.getFirstName().length() > 0 ? acquiredAttendee.getFirstName() + " "
										: "") + acquiredAttendee.getLastName(), bfBold15);

				pTitle.setAlignment(Element.ALIGN_CENTER);

				pName = new Paragraph("NAME", bfBold12);
				pNameValue = new Paragraph(acquiredAttendee.getFirstName() + " "
						+ acquiredAttendee.getLastName(), bf12);
				pCmpny = new Paragraph("COMPANY", bfBold12);
				pCmpnyValue = new Paragraph(acquiredAttendee.getCompany(), bf12);
				pJobTitle = new Paragraph("JOB TITLE", bfBold12);
				pJobTitleValue = new Paragraph(acquiredAttendee.getTitle(), bf12);
				pAdd = new Paragraph("ADDRESS", bfBold12);
				pAddValue = new Paragraph((acquiredAttendee.getAddress1()
						.length() > 0 ? acquiredAttendee.getAddress1() + ", " : "")
						+ (acquiredAttendee.getAddress2().length() > 0 ? acquiredAttendee.getAddress2() + ", "
								: "")
								+ (acquiredAttendee.getCity().length() > 0 ? acquiredAttendee.getCity() + ", "
										: "")
										+ (acquiredAttendee.getState().length() > 0 ? acquiredAttendee.getState() + ", "
												: "")
												+ (acquiredAttendee
														.getPostalCode().length() > 0 ? acquiredAttendee
																.getPostalCode() + " " : ""), bf12);

				pCont = new Paragraph("CONTACT INFORMATION", bfBold12);

				pContValueWork = new Paragraph("Work - "
						+ (acquiredAttendee.getWorkPhone().length() > 0 ? acquiredAttendee
								.getWorkPhone() + " " : "")
								+ (acquiredAttendee
										.getWorkPhoneExt().length() > 0 ? acquiredAttendee
												.getWorkPhoneExt() + " " : ""), bf12);
				// The Mobile, Email and Website paragraphs are built without a font argument, so
				// iText's default font applies to them, not bf12.
				pContValueMobile = new Paragraph("Mobile - "
						+ acquiredAttendee.getMobilePhone());
				pContValueEmail = new Paragraph("Email - "
						+ acquiredAttendee.getEmailAddress());

				pContValueWebsite = new Paragraph("Website - "
						+ acquiredAttendee.getWebURL());

				pQua = new Paragraph("QUALIFIERS", bfBold12);
				pQuaValue = new Paragraph(qualifiers_value, bf12);
				pNote = new Paragraph("NOTES", bfBold12);
				pNoteValue = new Paragraph(acquiredAttendee.getNote(), bf12);

				// Layout: title, two blank lines, then each heading and value separated by one
				// NEWLINE, with two NEWLINEs between sections.
				document.add(pTitle);
				document.add(Chunk.NEWLINE);
				document.add(Chunk.NEWLINE);
				document.add(pName);
				document.add(Chunk.NEWLINE);
				document.add(pNameValue);
				document.add(Chunk.NEWLINE);
				document.add(Chunk.NEWLINE);
				document.add(pCmpny);
				document.add(Chunk.NEWLINE);
				document.add(pCmpnyValue);
				document.add(Chunk.NEWLINE);
				document.add(Chunk.NEWLINE);
				document.add(pJobTitle);
				document.add(Chunk.NEWLINE);
				document.add(pJobTitleValue);
				document.add(Chunk.NEWLINE);
				document.add(Chunk.NEWLINE);
				document.add(pAdd);
				document.add(Chunk.NEWLINE);
				document.add(pAddValue);
				document.add(Chunk.NEWLINE);
				document.add(Chunk.NEWLINE);
				document.add(pCont);
				document.add(Chunk.NEWLINE);
				document.add(pContValueWork);
				document.add(Chunk.NEWLINE);
				document.add(pContValueMobile);
				document.add(Chunk.NEWLINE);
				document.add(pContValueEmail);
				document.add(Chunk.NEWLINE);
				document.add(pContValueWebsite);
				document.add(Chunk.NEWLINE);
				document.add(Chunk.NEWLINE);
				document.add(pQua);
				document.add(Chunk.NEWLINE);
				document.add(pQuaValue);
				document.add(Chunk.NEWLINE);
				document.add(Chunk.NEWLINE);
				document.add(pNote);
				document.add(Chunk.NEWLINE);
				document.add(pNoteValue);
				document.add(Chunk.NEWLINE);
				document.add(Chunk.NEWLINE);
				// close() finishes the PDF, and only after it does the method report success.
				document.close();
				flag = true;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				UtilityExpo.appendLogExpo("Crashed :60 " + e.getMessage());
				flag = false;
			} catch (DocumentException e) {
				e.printStackTrace();
				UtilityExpo.appendLogExpo("Crashed :61 " + e.getMessage());
				flag = false;
			}
		}

		return flag;
	}

	/**
	 * Builds a Star command list from a fixed width header and the plain text from getPrintText,
	 * then sends it on a worker thread.
	 */
	private void print() {

		String portName = getPortName();
		String portSettings = getPortSettings();
		String printArea = getPrintArea();
		String printText = getPrintText();

		ArrayList<Byte> commandList = new ArrayList<Byte>();
		// Each width label selects its own header byte sequence; the 3inch and 4inch sequences are
		// identical. getPrintArea always returns the 4inch label.
		if(printArea.equals("2inch (58mm)")) {
			commandList.addAll(Arrays.asList(new Byte[]{0x1d, 0x57, (byte) 0x80, 0x31}));
			commandList.addAll(Arrays.asList(new Byte[]{0x1b,0x61,0x01}));
		}else if(printArea.equals("3inch (78mm)")) {
			commandList.addAll(Arrays.asList(new Byte[]{0x1d, 0x57, 0x40, 0x32}));
			commandList.addAll(Arrays.asList(new Byte[]{0x1b,0x61,0x01}));
		}else if(printArea.equals("4inch (112mm)")) {
			commandList.addAll(Arrays.asList(new Byte[]{0x1d, 0x57, 0x40, 0x32}));
			commandList.addAll(Arrays.asList(new Byte[]{0x1b,0x61,0x01}));
		}

		// getBytes() uses the platform default charset; each byte is then boxed into the list by
		// CopyArray.
		byte[] outputByteBuffer = printText.getBytes();
		Byte[] bytePrintCommand = new Byte[outputByteBuffer.length];
		CopyArray(outputByteBuffer, bytePrintCommand);
		commandList.addAll(Arrays.asList(bytePrintCommand));

		// The port waits run on a worker thread, not the UI thread.
		new Thread(new Runnable() {
			public void run() {
				sendCommand(context, portName, portSettings, commandList);
			}
		}).start();
	}

	/**
	 * Builds the receipt on the calling thread, reading preferences and the database, then sends
	 * it from a worker thread.
	 */
	private void advanced_print() {

		final ArrayList<Byte> commandList = getPrintTextByteList();

		// The port waits run on a worker thread, not the UI thread.
		new Thread(new Runnable() {
			public void run() {
				// Port name and settings are read when the worker runs, so a port chosen in
				// search_port just before takes effect.
				sendCommand(context, getPortName(), getPortSettings(),  commandList);
			}
		}).start();
	}

	/**
	 * Shared static port name that search_port's dialog overwrites.
	 */
	private String getPortName () {
		return UtilityExpo.mPortName;
	}

	/**
	 * Example: with mRetry false the result is "mini"; with it true, "mini;l".
	 */
	private String getPortSettings () {

		String portSettings;
		portSettings = "mini";
		portSettings += (mRetry) ? ";l" : "";
		return portSettings;
	}

	private String getPrintArea () {
		return "4inch (112mm)";
	}

	/**
	 * Builds the receipt bytes for badgeNumber. The text is split into blocks so the fixed control
	 * sequences can be put between them. The list is empty when there is no badge or no attendee;
	 * if a step throws, whatever had been appended so far is returned.
	 */
	private ArrayList<Byte> getPrintTextByteList() {

		ArrayList<Byte> commandList = new ArrayList<Byte>();

		if(!badgeNumber.equalsIgnoreCase("")) {

			DatabaseHandler databaseHandler = new DatabaseHandler(
					getApplicationContext());
			Attendee mSelectedAttendee = databaseHandler.selectAttendee(badgeNumber);
			if(mSelectedAttendee != null) {
				try {
					// Same header sequence as the 3inch and 4inch branches in print().
					commandList.addAll(Arrays.asList(new Byte[]{0x1d, 0x57, 0x40, 0x32}));
					commandList.addAll(Arrays.asList(new Byte[]{0x1b,0x61,0x01}));

					String data = "" ;

					// First block: show name and company from preferences, the modification date
					// passed through UtilityExpo.getFormattedDate with the two patterns, and the
					// badge number.
					data = preferences.getString(getResources().getString(R.string.pref_show), "");
					data += "\nCompany: " + preferences.getString(getResources().getString(R.string.pref_user), "");
					data += "\nAcquired: " + UtilityExpo.getFormattedDate("MM/dd/yy HH:mm a", "M/d/yyyy hh:mm:ss a", mSelectedAttendee.getDateMod());
					data += "\nBadge#: " + mSelectedAttendee.getBadgeNumber();
					byte[] outputByteBuffer = data.getBytes();
					Byte[] bytePrintCommand = new Byte[outputByteBuffer.length];
					CopyArray(outputByteBuffer, bytePrintCommand);
					commandList.addAll(Arrays.asList(bytePrintCommand));

					data = "";
					data += "\n";
					outputByteBuffer = data.getBytes();
					bytePrintCommand = new Byte[outputByteBuffer.length];
					CopyArray(outputByteBuffer, bytePrintCommand);
					commandList.addAll(Arrays.asList(bytePrintCommand));

					commandList.addAll(Arrays.asList(new Byte[]{0x1b,0x61,0x00}));
					data = "";

					// The name line appears if either part is non-empty; first "" and last "Lee"
					// prints " Lee" with a leading space.
					if(mSelectedAttendee.getFirstName().length() > 0 || mSelectedAttendee.getLastName().length() > 0) {
						data += "\n" + mSelectedAttendee.getFirstName() + " " + mSelectedAttendee.getLastName();
					}

					if(mSelectedAttendee.getTitle().length() > 0) {
						data += "\n" + mSelectedAttendee.getTitle();
					}

					if(mSelectedAttendee.getCompany().length() > 0) {
						data += "\n" + mSelectedAttendee.getCompany();
					}

					if(mSelectedAttendee.getAddress1().length() > 0) {
						data += "\n" + mSelectedAttendee.getAddress1();
					}

					if(mSelectedAttendee.getAddress2().length() > 0) {
						data += "\n" + mSelectedAttendee.getAddress2();
					}

					// One combined line when any of city, state or postal is set. For example city
					// "Springfield", state "" and postal "62701" gives "Springfield,  62701".
					if(mSelectedAttendee.getCity().length() > 0 ||
							mSelectedAttendee.getState().length() > 0 ||
							mSelectedAttendee.getPostalCode().length() > 0) {
						data += "\n" + mSelectedAttendee.getCity() + ", "
								+ mSelectedAttendee.getState() + " " + mSelectedAttendee.getPostalCode();
					}

					if(mSelectedAttendee.getWorkPhone().length() > 0) {
						data += "\nW: " + mSelectedAttendee.getWorkPhone();
					}

					if(mSelectedAttendee.getMobilePhone().length() > 0) {
						data += "\nM: " + mSelectedAttendee.getMobilePhone();
					}

					if(mSelectedAttendee.getFaxNumber().length() > 0) {
						data += "\nF: " + mSelectedAttendee.getFaxNumber();
					}

					if(mSelectedAttendee.getEmailAddress().length() > 0) {
						data += "\n" + mSelectedAttendee.getEmailAddress();
					}

					outputByteBuffer = data.getBytes();
					bytePrintCommand = new Byte[outputByteBuffer.length];
					CopyArray(outputByteBuffer, bytePrintCommand);
					commandList.addAll(Arrays.asList(bytePrintCommand));

					commandList.addAll(Arrays.asList(new Byte[]{0x1b,0x61,0x01}));
					data = "";
					data += "\nQualifiers";
					data += "\n--------------------------------";
					outputByteBuffer = data.getBytes();
					bytePrintCommand = new Byte[outputByteBuffer.length];
					CopyArray(outputByteBuffer, bytePrintCommand);
					commandList.addAll(Arrays.asList(bytePrintCommand));

					// The qualifier block is printed only when action codes exist, and the stored
					// ids are turned into names by getActionNamesFromId.
					if(mSelectedAttendee.getActionCodes().length() > 0) {
						commandList.addAll(Arrays.asList(new Byte[]{0x1b,0x61,0x00}));
						data = "";
						data += "" + (databaseHandler.getActionNamesFromId(mSelectedAttendee.getActionCodes()));
						outputByteBuffer = data.getBytes();
						bytePrintCommand = new Byte[outputByteBuffer.length];
						CopyArray(outputByteBuffer, bytePrintCommand);
						commandList.addAll(Arrays.asList(bytePrintCommand));
					}

					commandList.addAll(Arrays.asList(new Byte[]{0x1b,0x61,0x01}));
					data = "";
					data += "\n\nNotes";
					data += "\n--------------------------------";

					// An empty note pads three newlines after the rule; a note gets the same three
					// newlines after its text, so both receipts end with equal blank space.
					if(mSelectedAttendee.getNote().length() > 0) {
						Log.d(TAG, "notes available");
					}else{
						Log.d(TAG, "notes not available");
						data += "\n\n\n";
					}

					outputByteBuffer = data.getBytes();
					bytePrintCommand = new Byte[outputByteBuffer.length];
					CopyArray(outputByteBuffer, bytePrintCommand);
					commandList.addAll(Arrays.asList(bytePrintCommand));

					if(mSelectedAttendee.getNote().length() > 0) {
						commandList.addAll(Arrays.asList(new Byte[]{0x1b,0x61,0x00}));
						data = "";
						data += "\n" + mSelectedAttendee.getNote() + "\n\n\n";
						outputByteBuffer = data.getBytes();
						bytePrintCommand = new Byte[outputByteBuffer.length];
						CopyArray(outputByteBuffer, bytePrintCommand);
						commandList.addAll(Arrays.asList(bytePrintCommand));
					}

				} catch (Exception e) {
					e.printStackTrace();
					UtilityExpo.appendLogExpo("Crashed :62 " + e.getMessage());
					Log.d("Main", "Exe " + e.getMessage());
				}
			}
		}

		return commandList;
	}

	/**
	 * Plain-text lead summary used by print(). It reloads preferences and returns "" when
	 * badgeNumber is empty or the attendee is missing; after an exception it returns the text
	 * built up to that point.
	 */
	private String getPrintText() {

		String htmlString = "";

		if(!badgeNumber.equalsIgnoreCase("")) {

			preferences = getSharedPreferences(getResources().getString(R.string.pref),
					MODE_PRIVATE);

			try {

				DatabaseHandler databaseHandler = new DatabaseHandler(
						getApplicationContext());
				Attendee acquiredAttendee = databaseHandler.selectAttendee(badgeNumber);

				if (acquiredAttendee != null) {

					String qualifiers_value = acquiredAttendee.getActionCodes();

					htmlString = "" + badgeNumber + " - "
							+ ((acquiredAttendee.getFirstName() + acquiredAttendee
							.getLastName()).length() > 0 ? " - " : "")
							+ (acquiredAttendee.getFirstName().length() > 0 ? acquiredAttendee.getFirstName() + " "
									: "") + acquiredAttendee.getLastName();


					htmlString += "" + "\n\n\n" + "NAME";

					htmlString += "" + "\n" + acquiredAttendee.getFirstName()
							+ " " + acquiredAttendee.getLastName();

					htmlString += "" + "\n\n" + "COMPANY";

					htmlString += "" + "\n" + acquiredAttendee.getCompany();

					htmlString += "" + "\n\n" + "JOB TITLE";

					htmlString += "" + "\n" + acquiredAttendee.getTitle();


					htmlString += "" + "\n\n" + "ADDRESS";

					htmlString += "" + "\n" + (acquiredAttendee.getAddress1().length() > 0 ? acquiredAttendee.getAddress1() + ", "
							: "")
							+ (acquiredAttendee.getAddress2().length() > 0 ? acquiredAttendee.getAddress2() + ", "
									: "")
									+ (acquiredAttendee.getCity().length() > 0 ? acquiredAttendee.getCity() + ", "
											: "")
											+ (acquiredAttendee.getState().length() > 0 ? acquiredAttendee.getState() + ", "
													: "")
													+ (acquiredAttendee.getPostalCode().length() > 0 ? acquiredAttendee.getPostalCode() + " "
															: "");


					htmlString += "" + "\n\n" + "CONTACT INFORMATION";

					htmlString += "" + "\n" + "Work - " + (acquiredAttendee.getWorkPhone().length() > 0 ? acquiredAttendee.getWorkPhone() + " "
							: "")
							+ (acquiredAttendee
									.getWorkPhoneExt().length() > 0 ? acquiredAttendee
											.getWorkPhoneExt() + " " : "");

					htmlString += "" + "\n" + "Mobile - " + acquiredAttendee.getMobilePhone();

					htmlString += "" + "\n" + "Email - " + acquiredAttendee.getEmailAddress();

					htmlString += "" + "\n" + "Website - " + acquiredAttendee.getWebURL();

					htmlString += "" + "\n\n" + "QUALIFIERS";

					htmlString += "" + "\n" + qualifiers_value;

					htmlString += "" + "\n\n" + "NOTES";

					htmlString += "" + "\n" + acquiredAttendee.getNote();
				}

			} catch (Exception e) {
				e.printStackTrace();
				UtilityExpo.appendLogExpo("Crashed :63 " + e.getMessage());
				Log.d("Main", "Exe " + e.getMessage());
			}
		}

		return htmlString;
	}

	/**
	 * Copies and boxes one byte per slot of the destination, so the destination must not be longer
	 * than the source. Callers size it to the source length.
	 */
	private void CopyArray(byte[] srcArray, Byte[] cpyArray) {
		for (int i =0; i < cpyArray.length; i++) {
			cpyArray[i] = srcArray[i];
		}
	}

	/**
	 * Opens the Star port with a 20000 ms timeout and pauses 500 ms before writing. The port is
	 * released in finally on every path. An exception whose message is "Failed to open port"
	 * leads to search_port; any other (offline, cover open, paper empty) shows its message.
	 */
	private void sendCommand(Context context, String portName, String portSettings, ArrayList<Byte> byteList) {

		// Stays null until getPort succeeds, so the finally block only releases a port that was
		// actually opened.
		StarIOPort port = null;
		try {
			// Opens with a 20000 ms timeout; a port that cannot be opened throws the
			// StarIOPortException handled below.
			port = StarIOPort.getPort(portName, portSettings, 20000, context);
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			// isPriorVersion opens its own, second connection before anything is written here. It
			// only returns true when mCheckForVersion is set and the firmware is below 2.0.
			if (isPriorVersion(portName, portSettings, context) == true) {

				byte[] commandToSendToPrinter = convertFromListByteArrayTobyteArray(byteList);

				port.writePort(commandToSendToPrinter, 0,
						commandToSendToPrinter.length);
				// Older-firmware path: after the plain write, the port is polled until the printer
				// answers or 20000 ms pass.
				checkPrinterSendToComplete(port);
			} else {

				// Checked-block path: an offline printer is reported before any bytes are written.
				StarPrinterStatus status = port.beginCheckedBlock();

				if (status.offline) {
					throw new StarIOPortException("A printer is offline");
				}

				byte[] commandToSendToPrinter = convertFromListByteArrayTobyteArray(byteList);

				port.writePort(commandToSendToPrinter, 0,
						commandToSendToPrinter.length);
				// endCheckedBlock may now wait up to 30000 ms for the printer to finish before
				// reporting status.
				port.setEndCheckedBlockTimeoutMillis(30000);// Change the timeout
				// time of
				// endCheckedBlock
				// method.
				status = port.endCheckedBlock();

				// Checks run in the order cover, paper, offline, and only the first true one is
				// reported.
				if (status.coverOpen == true) {
					throw new StarIOPortException("Printer cover is open");
				} else if (status.receiptPaperEmpty == true) {
					throw new StarIOPortException("Receipt paper is empty");
				} else if (status.offline == true) {
					throw new StarIOPortException("Printer is offline");
				}
			}
		} catch (final StarIOPortException e) {
			// sendCommand runs on a worker thread, so the dialogs are shown on the UI thread.
			runOnUiThread(new Runnable() {
				public void run() {
					// The message is compared after trimming and ignoring case. Only an open
					// failure opens the port picker; any other text goes to a dialog.
					if (e.getMessage().trim().equalsIgnoreCase("Failed to open port"))
						search_port();
					else
						UtilityExpo.showDialogMsg(false, e.getMessage(), context);
				}
			});
		} finally {
			if (port != null) {
				try {
					StarIOPort.releasePort(port);
				} catch (StarIOPortException e) {
				}
			}
		}
	}

	/**
	 * Shows a print-option dialog for the lead whose badge arrives in data's "badge_num" extra.
	 * The Bluetooth button leads to the socket route, and the Wi‑Fi button leads to PDF or WebView
	 * printing.
	 */
	private void choosePrint(final Intent data) {
		Typeface typeface = Typeface.createFromAsset(getAssets(), getResources()
				.getString(R.string.font_cabin_reg));

		final Dialog dialog = new Dialog(AcquiredActivity.this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_print_option);
		// A transparent window background lets the layout's own shape show instead of the default
		// dialog frame.
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();

		TextView msgTextView = (TextView) dialog.findViewById(R.id.titleTv);
		msgTextView.setTypeface(typeface);

		// Bluetooth button click
		Button btBtn = (Button) dialog.findViewById(R.id.btBtn);
		btBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();

				// The adapter is fetched on each click; null means the device has no Bluetooth,
				// and only a message is shown.
				bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
				if (bluetoothAdapter == null) {
					UtilityExpo.showDialogMsg(false, "Can not connect to Bluetooth.",
							AcquiredActivity.this);
				} else {
					// An enabled adapter goes straight to the device list (1005). Otherwise the
					// system enable request (1006) runs first, and its OK answer opens the list.
					// callPrint later prints the badgeNumber field, which this branch does not set
					// from data.
					if (bluetoothAdapter.isEnabled()) {
						Intent conBtIntent = new Intent(AcquiredActivity.this,
								DeviceListActivity.class);
						startActivityForResult(conBtIntent, 1005);
					} else {
						Intent enableBtIntent = new Intent(
								BluetoothAdapter.ACTION_REQUEST_ENABLE);
						startActivityForResult(enableBtIntent, 1006);
					}
				}
			}
		});

		// Wifi button click
		Button wifiBtn = (Button) dialog.findViewById(R.id.wifiBtn);
		wifiBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();

				// Check network before printing
				if (UtilityExpo.isNetworkAvailable(getApplicationContext())) {
					if (data != null) {

						if (UtilityExpo.isNetworkAvailable(getApplicationContext())) {
							if (data.hasExtra("badge_num")) {
								// Before KitKat the lead is written as a PDF and handed to
								// PrintDialogActivity under 1004, whose answer deletes the file.
								// From KitKat on it is printed through the WebView print adapter.
								if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
									if (generatePdf(mFilepath.getPath(),
											data.getStringExtra("badge_num"))) {
										File file = new File(mFilepath.getPath());

										Intent intent = new Intent(
												AcquiredActivity.this,
												PrintDialogActivity.class);
										intent.setDataAndType(Uri.fromFile(file),
												"application/pdf");
										// The extra's key is the title string resource and its
										// value the cust_list string.
										intent.putExtra(
												getResources().getString(
														R.string.title),
														getResources().getString(
																R.string.cust_list));
										startActivityForResult(intent, 1004);
									} else {
										Toast.makeText(getApplicationContext(),
												"Please try again.", Toast.LENGTH_SHORT)
												.show();
									}
								} else {
									doPrint(data.getStringExtra("badge_num"));
								}
							}
						}
					}
				}

			}
		});

	}

	/**
	 * Runs on the thread started by case 1005. Success posts message 0, which prints from the main
	 * thread; an IOException closes the socket, and closeSocket posts message 1.
	 */
	@Override
	public void run() {
		try {
			bluetoothSocket = bluetoothDevice
					.createRfcommSocketToServiceRecord(uuid);
			// Discovery is cancelled before connect() so the two do not run at the same time on
			// the adapter.
			bluetoothAdapter.cancelDiscovery();
			bluetoothSocket.connect();
			handler.sendEmptyMessage(0);
		} catch (IOException eConnectException) {
			UtilityExpo.appendLogExpo("Crashed :64 " + eConnectException.getMessage());
			Log.d("Jordan", "Could not connect to socket.");
			closeSocket(bluetoothSocket);
			return;
		}
	}

	/**
	 * Posts the failure message before closing, so the dialog and progress dismissal happen
	 * whether or not close() succeeds.
	 */
	private void closeSocket(BluetoothSocket bluetoothSocket) {
		handler.sendEmptyMessage(1);
		try {
			bluetoothSocket.close();
			Log.d("Jordan", "Bt socket closed.");
		} catch (IOException e) {
			UtilityExpo.appendLogExpo("Crashed :65 " + e.getMessage());
			Log.d("Jordan", "Bt socket not closed.");
		}
	}

	/**
	 * Created during activity construction on the main thread, so handleMessage and callPrint's
	 * start run there.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

			// Socket connected
			case 0:
				callPrint();
				break;

			// Socket connection failed
			case 1:
				UtilityExpo.showDialogMsg(false, "Failed to print.",
						AcquiredActivity.this);
				break;
			}
			// The progress dialog from case 1005 is dismissed after either message.
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		};
	};

	/**
	 * Writes the lead as plain text to the connected Bluetooth socket on its own thread, because
	 * the write blocks. Nothing is written when badgeNumber is empty; a missing attendee writes an
	 * empty array.
	 */
	private void callPrint() {
		Thread t = new Thread() {
			public void run() {
				try {

					if (!badgeNumber.equalsIgnoreCase("")) {
						OutputStream os = bluetoothSocket
								.getOutputStream();

						String htmlString = "";

						DatabaseHandler databaseHandler = new DatabaseHandler(
								getApplicationContext());
						Attendee acquiredAttendee = databaseHandler.selectAttendee(badgeNumber);

						if (acquiredAttendee != null) {

							String qualifiers_value = acquiredAttendee.getActionCodes();

							htmlString = "" + badgeNumber + " - "
									+ ((acquiredAttendee.getFirstName() + acquiredAttendee
									.getLastName()).length() > 0 ? " - " : "")
									+ (acquiredAttendee.getFirstName().length() > 0 ? acquiredAttendee.getFirstName() + " "
											: "") + acquiredAttendee.getLastName();


							htmlString += "" + "\n\n\n" + "NAME";

							htmlString += "" + "\n" + acquiredAttendee.getFirstName()
									+ " " + acquiredAttendee.getLastName();

							htmlString += "" + "\n\n" + "COMPANY";

							htmlString += "" + "\n" + acquiredAttendee.getCompany();

							htmlString += "" + "\n\n" + "JOB TITLE";

							htmlString += "" + "\n" + acquiredAttendee.getTitle();


							htmlString += "" + "\n\n" + "ADDRESS";

							htmlString += "" + "\n" + (acquiredAttendee.getAddress1().length() > 0 ? acquiredAttendee.getAddress1() + ", "
									: "")
									+ (acquiredAttendee.getAddress2().length() > 0 ? acquiredAttendee.getAddress2() + ", "
											: "")
											+ (acquiredAttendee.getCity().length() > 0 ? acquiredAttendee.getCity() + ", "
													: "")
													+ (acquiredAttendee.getState().length() > 0 ? acquiredAttendee.getState() + ", "
															: "")
															+ (acquiredAttendee.getPostalCode().length() > 0 ? acquiredAttendee.getPostalCode() + " "
																	: "");


							htmlString += "" + "\n\n" + "CONTACT INFORMATION";

							htmlString += "" + "\n" + "Work - " + (acquiredAttendee.getWorkPhone().length() > 0 ? acquiredAttendee.getWorkPhone() + " "
									: "")
									+ (acquiredAttendee
											.getWorkPhoneExt().length() > 0 ? acquiredAttendee
													.getWorkPhoneExt() + " " : "");

							htmlString += "" + "\n" + "Mobile - " + acquiredAttendee.getMobilePhone();

							htmlString += "" + "\n" + "Email - " + acquiredAttendee.getEmailAddress();

							htmlString += "" + "\n" + "Website - " + acquiredAttendee.getWebURL();

							htmlString += "" + "\n\n" + "QUALIFIERS";

							htmlString += "" + "\n" + qualifiers_value;

							htmlString += "" + "\n\n" + "NOTES";

							htmlString += "" + "\n" + acquiredAttendee.getNote();
						}

						os.write(htmlString.getBytes());
					}

				} catch (Exception e) {
					e.printStackTrace();
					UtilityExpo.appendLogExpo("Crashed :66 " + e.getMessage());
					Log.d("Main", "Exe " + e.getMessage());
				}
			}
		};
		t.start();
	}

	/**
	 * Lists Bluetooth Star printers and lets the user pick one or type a port name. The choice is
	 * stored in UtilityExpo.mPortName and the receipt is sent again; if the port again fails to
	 * open, sendCommand brings this dialog back.
	 */
	private void search_port() {
		List<PortInfo> BTPortList;

		final ArrayList<PortInfo> arrayDiscovery = new ArrayList<PortInfo>();
		ArrayList<String> arrayPortName = new ArrayList<String>();

		try {
			BTPortList = StarIOPort.searchPrinter("BT:");

			for (PortInfo portInfo : BTPortList) {
				arrayDiscovery.add(portInfo);
			}

			arrayPortName = new ArrayList<String>();

			for (PortInfo discovery : arrayDiscovery) {
				String portName = discovery.getPortName();

				// Label example: a port with MAC and model gives "name\n - mac\n - model". The
				// model is added only when a MAC is present, and a port with neither shows only
				// its name.
				if (!discovery.getMacAddress().equals("")) {
					portName += "\n - " + discovery.getMacAddress();

					if (!discovery.getModelName().equals("")) {
						portName += "\n - " + discovery.getModelName();
					}
				}

				arrayPortName.add(portName);
			}

		} catch (StarIOPortException e1) {
			e1.printStackTrace();
		}

		final EditText editPortName = new EditText(AcquiredActivity.this);

		AlertDialog.Builder alertDialog = new AlertDialog.Builder(AcquiredActivity.this);
		alertDialog.setIcon(R.drawable.ic_launcher);
		alertDialog.setTitle("Please Select IP Address or Input Port Name");
		alertDialog.setCancelable(false);
		alertDialog.setView(editPortName);
		alertDialog.setPositiveButton("OK",
				new AlertDialog.OnClickListener() {
					// The typed text replaces the shared port name, and the receipt is sent again
					// with it.
					public void onClick(DialogInterface dialog, int which) {
						((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
						((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(false);

						UtilityExpo.mPortName = editPortName.getText().toString();
						Log.d(TAG, UtilityExpo.mPortName);

						advanced_print();
					}
				});
		alertDialog.setNegativeButton("Cancel",
				new AlertDialog.OnClickListener() {
					// Cancel only closes the dialog; nothing is printed.
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				});
		// Labels and arrayDiscovery are filled in the same order, so the tapped index maps back to
		// its PortInfo. Its port name, not the label, is stored.
		alertDialog.setItems(arrayPortName.toArray(new String[0]),
				new AlertDialog.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						UtilityExpo.mPortName = arrayDiscovery.get(which).getPortName();
						Log.d(TAG, UtilityExpo.mPortName);
						advanced_print();
					}
				});
		alertDialog.show();
	}

	/**
	 * Unboxes the command list for writePort; null entries become zero, so [65, null, 66] becomes
	 * {65, 0, 66}.
	 */
	private byte[] convertFromListByteArrayTobyteArray(
			List<Byte> byteList) {
		byte[] byteArray = new byte[byteList.size()];
		for (int index = 0; index < byteArray.length; index++) {
			if (byteList.get(index) == null) {
				byteArray[index] = (byte) 0x00;
			} else {
				byteArray[index] = byteList.get(index);
			}
		}
		return byteArray;
	}

	/**
	 * Sends a status request after a plain write and throws on cover open, paper empty or offline.
	 * It then waits for one reply byte, for up to 20000 ms. Reaching the time limit returns
	 * normally without an error.
	 */
	private void checkPrinterSendToComplete(StarIOPort port)
			throws StarIOPortException {

		final int TIMEOUT = 20000;
		long timeCount = 0;
		byte[] statusCommand = {0x1b, 0x76};
		byte[] readByte = new byte[1];

		try {
			try {
				port.writePort(statusCommand, 0, statusCommand.length);

				StarPrinterStatus status = port.retreiveStatus();

				if (status.coverOpen == true) {
					throw new StarIOPortException("printer is cover open");
				}

				if (status.receiptPaperEmpty == true) {
					throw new StarIOPortException("paper is empty");
				}

				if (status.offline == true) {
					throw new StarIOPortException("printer is offline");
				}

				long startTime = System.currentTimeMillis();

				// timeCount is measured from startTime, so the loop ends after one byte has been
				// read or once 20000 ms have elapsed.
				while (timeCount < TIMEOUT
						&& port.readPort(readByte, 0, 1) != 1) {

					timeCount = System.currentTimeMillis() - startTime;
				}
			} catch (StarIOPortException e) {

				// On a port error it waits 500 ms, checks status again and polls once more; a
				// second error goes to the outer catch.
				try {
					Thread.sleep(500);
				} catch (InterruptedException e1) {
					e.printStackTrace();
				}

				StarPrinterStatus status = port.retreiveStatus();

				if (status.coverOpen == true) {
					throw new StarIOPortException("printer is cover open");
				}

				if (status.receiptPaperEmpty == true) {
					throw new StarIOPortException("paper is empty");
				}

				if (status.offline == true) {
					throw new StarIOPortException("printer is offline");
				}

				long startTime = System.currentTimeMillis();

				while (timeCount < TIMEOUT
						&& port.readPort(readByte, 0, 1) != 1) {

					timeCount = System.currentTimeMillis() - startTime;
				}

			}
		} catch (StarIOPortException e) {
			// Rethrown with the same message, so sendCommand's message test sees the original
			// text.
			throw new StarIOPortException(e.getMessage());
		}
	}

	/**
	 * Decides whether sendCommand uses the older-firmware write path. When mCheckForVersion is
	 * false it answers false without touching the printer.
	 */
	private boolean isPriorVersion(String portName, String portSettings, Context context) {
		if (mCheckForVersion) {
			double errorVersion = 2.0;
			boolean priorVersion=false;

			String firmwareVersion = "";

			StarIOPort port = null;
			try {
				// A separate connection with a 10000 ms timeout, released in finally whether or
				// not the version was read.
				port = StarIOPort.getPort(portName, portSettings,10000, context);
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				Map<String, String> firmwareInformationMap = port.getFirmwareInformation();
				firmwareVersion = firmwareInformationMap.get("FirmwareVersion");
				// The "FirmwareVersion" entry is parsed as a double: "1.5" gives true and "2.0"
				// gives false, because the test is strictly below 2.0.
				double floatVersion = Double.parseDouble(firmwareVersion);

				// A port error shows an alert and leaves priorVersion false, so the caller falls back
				// to the checked-block path.
				if (floatVersion < errorVersion) {
					priorVersion  = true;
				} else {
					priorVersion  = false;
				}
			}catch (StarIOPortException e) {
				AlertDialog.Builder dialog = new AlertDialog.Builder(context);

				dialog.setNegativeButton(getResources().getString(R.string.ok), null);
				AlertDialog alert = dialog.create();
				alert.setTitle(getResources().getString(R.string.app_name));
				alert.setMessage("Failed to connect to printer");
				alert.setCancelable(false);
				alert.show();
			} finally {
				if (port != null) {
					try{
						StarIOPort.releasePort(port);
					}catch(StarIOPortException e) {}
				}
			}

			return priorVersion;
		}

		// With checking disabled, every caller takes the checked-block path.
		return false;
	}

}
