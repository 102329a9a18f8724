/*
 * Shows the print settings screen and prints the customer list of acquired attendees, read from
 * DatabaseHandler, in one of three forms. Two switches store the enable-print and auto-print flags
 * in SharedPreferences, and updateUi reads them back to enable the print button. The Bluetooth
 * option picks a device through DeviceListActivity (request 1005), turning Bluetooth on first if
 * needed (request 1006), then connects an RFCOMM socket on a background thread in run(). The
 * handler then calls callPrint, which writes plain text to the socket and closes it. The network
 * option builds a PDF for PrintDialogActivity before KitKat, and from KitKat on hands an HTML page
 * in a WebView to the system PrintManager.
 */
package com.syrilin.mxl.leadpod;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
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
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CompoundButton;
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
import com.itextpdf.text.Phrase;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.jraf.android.backport.switchwidget.Switch;

/**
 * Implementing Runnable lets onActivityResult start the blocking Bluetooth connect with new
 * Thread(this), which runs run() below.
 */
public class DiagnosticsPrintActivity extends Activity implements Runnable {
	private WebView mWebView;
	private ProgressDialog progressDialog;
	private BluetoothAdapter bluetoothAdapter;
	private BluetoothDevice bluetoothDevice;
	private BluetoothSocket bluetoothSocket;
	/**
	 * Set once in the constructor and passed to createRfcommSocketToServiceRecord in run().
	 */
	private UUID uuid;
	private TextView tvTitle;
	/**
	 * Chosen once in init. generatePdf writes the PDF here, and onActivityResult deletes it when
	 * PrintDialogActivity returns result 1004.
	 */
	private File mFilepath;
	private TextView tvLog;
	private TextView tvPrint;
	private TextView tvBack;
	private Switch switchAutoPrint;
	private SharedPreferences preferences;
	private Switch switchEnablePrinting;
	/**
	 * A millisecond timestamp plus ".pdf", set once per activity instance, so every PDF print from
	 * the same screen writes over the same file.
	 */
	private String fileName = "";
	/**
	 * Each PrintJob created by createWebPrintJob is appended here.
	 */
	private ArrayList<PrintJob> mPrintJobs = new ArrayList<PrintJob>();

	public DiagnosticsPrintActivity() {
		// Standard SerialPortService ID
		uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34BB");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_diagnostics_print);
		// init must run first: updateUi uses the preferences object and the switch and text views
		// that init assigns.
		init();
		updateUi();
	}

	/**
	 * Both flags default to false when missing. If setChecked changes a switch's state, the
	 * listener set in init commits the same value and calls updateUi again, and that second pass
	 * finds nothing to change, so the calls do not recurse further.
	 */
	private void updateUi() {
		switchEnablePrinting.setChecked(preferences.getBoolean(getResources()
				.getString(R.string.pref_enable_print), false));
		switchAutoPrint.setChecked(preferences.getBoolean(
				getResources().getString(R.string.pref_auto_print), false));

		// The print button is usable only while printing is enabled; turning the enable switch off
		// disables it at once through the listener below.
		if (preferences.getBoolean(
				getResources().getString(R.string.pref_enable_print), false)) {
			tvPrint.setEnabled(true);
		} else {
			tvPrint.setEnabled(false);
		}
	}

	private void init() {
		preferences = getSharedPreferences(
				getResources().getString(R.string.pref), Context.MODE_PRIVATE);
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvLog = (TextView) findViewById(R.id.tvLog);
		// Tapping the log label offers the log file through an email chooser.
		tvLog.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The log is expected at LeadPod/SyriLinLog.txt on external storage. Whether it
				// exists is not checked before it is attached.
				File folder = new File(Environment.getExternalStorageDirectory()
						+ "/LeadPod");
				String logFilename = "SyriLinLog.txt";
				File filelocation = new File(folder.getAbsolutePath(),
						logFilename);
				sendLogFile(filelocation);
			}
		});
		tvBack = (TextView) findViewById(R.id.tvBack);
		tvBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		tvPrint = (TextView) findViewById(R.id.tvPrint);
		tvPrint.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				choosePrint();
			}
		});
		switchAutoPrint = (Switch) findViewById(R.id.switchAutoPrint);
		switchAutoPrint
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						SharedPreferences.Editor editor = preferences.edit();
						editor.putBoolean(getResources().getString(
								R.string.pref_auto_print), isChecked);
						// commit writes synchronously, so the updateUi call that follows reads the
						// value just stored.
						editor.commit();
						updateUi();
					}
				});
		switchEnablePrinting = (Switch) findViewById(R.id.switchEnablePrinting);
		switchEnablePrinting
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						SharedPreferences.Editor editor = preferences.edit();
						editor.putBoolean(getResources().getString(
								R.string.pref_enable_print), isChecked);
						editor.commit();
						updateUi();
					}
				});
		// External storage is used when it is mounted; otherwise the PDF goes into the app's
		// private files directory.
		String state = Environment.getExternalStorageState();
		fileName = System.currentTimeMillis() + ".pdf";
		if (state.equals(Environment.MEDIA_MOUNTED)) {
			mFilepath = new File(Environment.getExternalStorageDirectory(),
					fileName);
		} else {
			mFilepath = new File(getFilesDir(), fileName);
		}
		// Only the log, back and title labels get the bold font; the print label keeps its layout
		// font.
		Typeface typefaceBold = Typeface.createFromAsset(getAssets(),
				getResources().getString(R.string.font_cabin_bold));
		tvLog.setTypeface(typefaceBold);
		tvBack.setTypeface(typefaceBold);
		tvTitle.setTypeface(typefaceBold);
	}

	/**
	 * Builds an ACTION_SEND intent with the file as EXTRA_STREAM and an empty subject, then lets
	 * the user pick a mail app through a chooser. Any exception, such as a failure to start the
	 * chooser, is only printed, so the user sees nothing.
	 */
	private void sendLogFile(File filelocation) {
		try {
			Uri path = Uri.fromFile(filelocation);
			Intent emailIntent = new Intent(Intent.ACTION_SEND);
			emailIntent.setData(Uri.parse("mailto:"));
			emailIntent.setType("message/rfc822");
			emailIntent.putExtra(Intent.EXTRA_STREAM, path);
			emailIntent.putExtra(Intent.EXTRA_SUBJECT, "");
			startActivity(Intent.createChooser(emailIntent, "Send email..."));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	// escapes a value for safe insertion into the HTML page
	private static String escapeHtml(Object value) {
		// String.valueOf turns a null field into the text "null" before encoding, and characters
		// such as & and < become entities. For example, "A&B" becomes "A&amp;B".
		return TextUtils.htmlEncode(String.valueOf(value));
	}

	/**
	 * Used from KitKat on. It concatenates a title table, a header row plus one row per attendee,
	 * and closing tags into one HTML string, loads it into an off-screen WebView, and prints it
	 * once loading finishes. The attendee rows are appended to the header-row string.
	 */
	private void doPrint() {
		int attendee_count = 0;
		String AttendeesHtmlDocumentPart1 = "<html><head>"
				+ "<title>Leadpod</title></head><body>"
				+ "<table style=\"width:100%; padding-bottom:10px;\"><tr><td align=\"center\" style=\"font-size:13px;\"><b>Customer List</b></td></tr></table> <table border=\"1\" style=\"width:100%;\">";
		String AttendeeHtmlDocumentPart2 = "<tr>"
				+ "<td width=\"17%\" align=\"center\" style=\"font-size:13px;\"><b>Name</b></td>"
				+ "<td width=\"17%\" align=\"center\" style=\"font-size:13px;\"><b>Company</b></td>"
				+ "<td width=\"33%\" align=\"center\" style=\"font-size:13px;\"><b>Badge Number</b></td>"
				+ "<td width=\"33%\" align=\"center\" style=\"font-size:13px;\"><b>Modified Date</b></td></tr>";
		String AttendeesHtmlDocumentPart3 = "</table></body></html>";
		DatabaseHandler databaseHandler = new DatabaseHandler(
				getApplicationContext());
		// A new DatabaseHandler is built on each call, and the list is read fresh, so the printout
		// shows the data as it is at the moment of tapping.
		ArrayList<Attendee> data = databaseHandler.getAcquiredAttendeesPrint();
		int length = data.size();
		Attendee attendee;
		if (length > 0) {
			// dateFormat parses the stored date with English AM/PM markers. dateFormat2 writes it
			// back in the same pattern in the default time zone, with its AM/PM markers forced to
			// "AM" and "PM" whatever the device locale.
			SimpleDateFormat dateFormat = new SimpleDateFormat(
					"M/d/yyyy hh:mm:ss a", Locale.ENGLISH);
			SimpleDateFormat dateFormat2 = new SimpleDateFormat(
					"M/d/yyyy hh:mm:ss a");
			dateFormat2.setTimeZone(TimeZone.getDefault());
			DateFormatSymbols dfs = new DateFormatSymbols();
			String[] newMorningStrings = { "AM", "PM" };
			dfs.setAmPmStrings(newMorningStrings);
			dateFormat2.setDateFormatSymbols(dfs);
			for (int i = 0; i < length; i++) {
				attendee = data.get(i);
				try {
					// The whole row is one expression, so if parsing the date throws, that
					// attendee's row is left out while attendee_count still counts it. For
					// example, with three attendees and one bad date, the table has two rows.
					AttendeeHtmlDocumentPart2 = AttendeeHtmlDocumentPart2
							+ "<tr>"
							+ "<td width=\"17%\" align=\"left\" style=\"font-size:12px;\">"
							+ escapeHtml(attendee.getFirstName())
							+ " "
							+ escapeHtml(attendee.getLastName())
							+ "</td>"
							+ "<td width=\"17%\" align=\"left\" style=\"font-size:12px;\">"
							+ escapeHtml(attendee.getCompany())
							+ "</td>"
							+ "<td width=\"33%\" align=\"left\" style=\"font-size:12px;\">"
							+ escapeHtml(attendee.getBadgeNumber())
							+ "</td>"
							+ "<td width=\"33%\" align=\"left\" style=\"font-size:12px;\">"
							+ dateFormat2.format(dateFormat.parse(attendee
									.getDateMod())) + "</td>" + "</tr>";
				} catch (ParseException e) {
					e.printStackTrace();
					UtilityExpo.appendLogExpo("Crashed :87 "
							+ e.getMessage());
				}
				attendee_count++;
			}
		}
		// The count is only below 1 when the database returned no attendees, because every loop
		// pass increments it.
		if (attendee_count < 1) {
			Toast.makeText(this, "You have no attendees", Toast.LENGTH_SHORT)
					.show();
		} else {
			WebView webView = new WebView(this);
			// The print job must be created in onPageFinished: creating the adapter before the
			// HTML has loaded would print an empty page.
			webView.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					// Returning false lets the WebView load any link itself instead of handing it
					// to another app.
					return false;
				}

				@Override
				public void onPageFinished(WebView view, String url) {
					createWebPrintJob(view);
					// Once the adapter has been passed to PrintManager, the activity no longer
					// needs to keep the WebView alive.
					mWebView = null;
				}
			});
			String pageHtmlString = AttendeesHtmlDocumentPart1
					+ AttendeeHtmlDocumentPart2 + "" + AttendeesHtmlDocumentPart3;
			// A null base URL means the page has no origin to resolve relative links against; the
			// markup needs none.
			webView.loadDataWithBaseURL(null, pageHtmlString, "text/HTML",
					"UTF-8", null);
			// keep a reference to WebView object until you pass the
			// PrintDocumentAdapter to the PrintManager
			mWebView = webView;
		}
	}

	/**
	 * This is reached only from doPrint, which choosePrint calls only on KitKat or later, where
	 * PrintManager exists.
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
	private void createWebPrintJob(WebView webView) {

		// Get a PrintManager instance
		PrintManager printManager = (PrintManager) getSystemService(Context.PRINT_SERVICE);

		// Get a print adapter instance
		PrintDocumentAdapter printAdapter = webView.createPrintDocumentAdapter();

		// Create a print job with name and adapter instance
		String jobName = getResources().getString(R.string.app_name)
				+ " Document";
		// Default PrintAttributes leave page size and options to the user in the system print
		// dialog.
		PrintJob printJob = printManager.print(jobName, printAdapter,
				new PrintAttributes.Builder().build());

		// Save the job object
		mPrintJobs.add(printJob);

	}

	/**
	 * Builds the same customer list as a PDF table with iText and writes it to mFilepath. It
	 * returns true only when there was at least one attendee and the document closed without a
	 * FileNotFoundException or DocumentException; any other exception propagates to the caller.
	 */
	private boolean generatePdf(String filePath) {
		int attendee_count = 0;
		DatabaseHandler databaseHandler = new DatabaseHandler(
				getApplicationContext());
		ArrayList<Attendee> data = databaseHandler.getAcquiredAttendeesPrint();
		int length = data.size();
		Attendee attendee;
		PdfPTable table = null;
		Font bfBold12 = new Font(Font.FontFamily.TIMES_ROMAN, 12, Font.BOLD,
				BaseColor.BLACK);
		Font bf12 = new Font(Font.FontFamily.TIMES_ROMAN, 12);
		boolean toReturn = false;
		if (length > 0) {
			// Same parse-and-reformat pair as in doPrint, so the PDF and the web page show dates
			// identically.
			SimpleDateFormat dateFormat = new SimpleDateFormat(
					"M/d/yyyy hh:mm:ss a", Locale.ENGLISH);
			SimpleDateFormat dateFormat2 = new SimpleDateFormat(
					"M/d/yyyy hh:mm:ss a");
			dateFormat2.setTimeZone(TimeZone.getDefault());
			DateFormatSymbols dfs = new DateFormatSymbols();
			String[] newMorningStrings = { "AM", "PM" };
			dfs.setAmPmStrings(newMorningStrings);
			dateFormat2.setDateFormatSymbols(dfs);
			// The relative widths 1:1:2:2 split the table, which fills 90% of the page, into 15%
			// each for name and company and 30% each for badge number and date.
			table = new PdfPTable(new float[] { 1, 1, 2, 2 });
			table.setWidthPercentage(90);
			insertCell(table, "Name", Element.ALIGN_LEFT, 1, bfBold12);
			insertCell(table, "Company", Element.ALIGN_LEFT, 1, bfBold12);
			insertCell(table, "Badge Number", Element.ALIGN_LEFT, 1, bfBold12);
			insertCell(table, "Modified Date", Element.ALIGN_LEFT, 1, bfBold12);
			// The first row, the four headings, repeats at the top of every page the table spans.
			table.setHeaderRows(1);
			// A blank row spanning all four columns separates the headings from the data;
			// insertCell gives it a 10-point minimum height so it does not collapse.
			insertCell(table, "", Element.ALIGN_LEFT, 4, bfBold12);
			for (int i = 0; i < length; i++) {
				attendee = data.get(i);
				try {
					// Cells fill the table left to right, four per row, so each attendee must add
					// exactly four cells for the columns to stay aligned.
					insertCell(table,
							attendee.getFirstName() + " "
									+ attendee.getLastName(),
							Element.ALIGN_LEFT, 1, bf12);
					insertCell(table, attendee.getCompany(), Element.ALIGN_LEFT,
							1, bf12);
					insertCell(table, attendee.getBadgeNumber(),
							Element.ALIGN_LEFT, 1, bf12);
					insertCell(table, dateFormat2.format(dateFormat.parse(attendee.getDateMod())), Element.ALIGN_LEFT, 1, bf12);
				} catch (ParseException e) {
					e.printStackTrace();
					UtilityExpo.appendLogExpo("Crashed :88 "
							+ e.getMessage());
					// The date cell still gets the stored text, so later rows keep their columns.
					insertCell(table, attendee.getDateMod(), Element.ALIGN_LEFT, 1, bf12);
				}
				attendee_count++;
			}
			if (attendee_count < 1) {
				Toast.makeText(this, "You have no attendees", Toast.LENGTH_SHORT)
						.show();
			} else {
				try {
					Document document = new Document();
					// The document writes through this stream, and document.close() finishes the
					// PDF; stopping before close leaves an incomplete file.
					PdfWriter.getInstance(document,
							new FileOutputStream(mFilepath));
					document.open();
					document.addTitle(getResources().getString(R.string.app_name));
					Paragraph pTitle = new Paragraph(getResources().getString(
							R.string.cust_list), bfBold12);
					pTitle.setAlignment(Element.ALIGN_CENTER);
					Paragraph p = new Paragraph();
					p.add(table);
					document.add(pTitle);
					document.add(Chunk.NEWLINE);
					document.add(p);
					document.close();
					toReturn = true;
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					UtilityExpo.appendLogExpo("Crashed :89 "
							+ e.getMessage());
					toReturn = false;
				} catch (DocumentException e) {
					e.printStackTrace();
					UtilityExpo.appendLogExpo("Crashed :90 "
							+ e.getMessage());
					toReturn = false;
				}
			}
		}
		return toReturn;
	}

	/**
	 * Adds one cell with the trimmed text, the given alignment and column span. A cell whose text
	 * is empty after trimming gets a 10-point minimum height so it still shows as a visible row.
	 */
	private void insertCell(PdfPTable table, String text, int align,
			int colspan, Font font) {

		// create a new cell with the specified Text and Font
		PdfPCell cell = new PdfPCell(new Phrase(text.trim(), font));
		// set the cell alignment
		cell.setHorizontalAlignment(align);
		// set the cell column span in case you want to merge two or more cells
		cell.setColspan(colspan);
		// empty text
		if (text.trim().equalsIgnoreCase("")) {
			cell.setMinimumHeight(10f);
		}
		// add the cell to the table
		table.addCell(cell);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 1004 is the PDF print screen, 1005 the Bluetooth device picker, and 1006 the system
		// request to turn Bluetooth on.
		switch (requestCode) {
		case 1004:
			// The PDF is deleted only when PrintDialogActivity returns the custom result 1004, not
			// on RESULT_OK or cancel.
			if (resultCode == 1004) {
				File file = new File(mFilepath.getPath());
				file.delete();
			}
			break;
		case 1005:
			if (resultCode == Activity.RESULT_OK) {
				// From the Intent get the MAC address of the bluetooth printer
				String deviceAddress = data.getExtras().getString(
						"DeviceAddress");
				Log.d("Morgan", "Coming incoming address " + deviceAddress);
				bluetoothDevice = bluetoothAdapter
						.getRemoteDevice(deviceAddress);
				// The handler dismisses this dialog when the connect thread reports success (0) or
				// failure (1).
				progressDialog = ProgressDialog.show(this, "Connecting...",
						"" + bluetoothDevice.getName() + " - "
								+ bluetoothDevice.getAddress());
				// The connect call blocks, so it runs in run() on a new thread instead of the UI
				// thread.
				new Thread(this).start();
			}
			break;
		case 1006:
			if (resultCode == Activity.RESULT_OK) {
				Intent conBtIntent = new Intent(this,
						DeviceListActivity.class);
				startActivityForResult(conBtIntent, 1005);
			} else {
				UtilityExpo.showDialogMsg(false,
						"Bluetooth not enabled.", this);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Shows a two-button dialog. The Bluetooth button leads to a raw-text print on a paired
	 * printer, and the network button leads to a PDF or WebView print depending on the Android
	 * version. Both buttons dismiss the dialog first.
	 */
	private void choosePrint() {
		final Typeface typeface = Typeface.createFromAsset(getAssets(),
				getResources().getString(R.string.font_cabin_reg));
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_print_option);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		dialog.show();
		TextView msgTextView = (TextView) dialog.findViewById(R.id.titleTv);
		msgTextView.setTypeface(typeface);
		Button btBtn = (Button) dialog.findViewById(R.id.btBtn);
		btBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
				// getDefaultAdapter returns null on a device without Bluetooth, so no device list
				// can be offered.
				if (bluetoothAdapter == null) {
					UtilityExpo.showDialogMsg(false,
							"Can not connect to Bluetooth.",
							DiagnosticsPrintActivity.this);
				} else {
					if (bluetoothAdapter.isEnabled()) {
						Intent conBtIntent = new Intent(
								DiagnosticsPrintActivity.this,
								DeviceListActivity.class);
						startActivityForResult(conBtIntent, 1005);
					} else {
						Intent enableBtIntent = new Intent(
								BluetoothAdapter.ACTION_REQUEST_ENABLE);
						// When the user agrees, onActivityResult case 1006 opens the device list,
						// so both branches end at request 1005.
						startActivityForResult(enableBtIntent, 1006);
					}
				}
			}
		});
		Button wifiBtn = (Button) dialog.findViewById(R.id.wifiBtn);
		wifiBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// When no network is available, the dialog simply closes and nothing is printed.
				if (UtilityExpo
						.isNetworkAvailable(getApplicationContext())) {
					// PrintManager and WebView print adapters exist only from KitKat, so older
					// versions go through a generated PDF and PrintDialogActivity instead.
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
						if (generatePdf(mFilepath.getPath())) {
							File file = new File(mFilepath.getPath());
							Intent intent = new Intent(
									DiagnosticsPrintActivity.this,
									PrintDialogActivity.class);
							intent.setDataAndType(Uri.fromFile(file),
									"application/pdf");
							intent.putExtra(getResources().getString(
									R.string.title),
									getResources().getString(
											R.string.cust_list));
							// Request 1004 lets onActivityResult delete the PDF afterwards.
							startActivityForResult(intent, 1004);
						} else {
							Toast.makeText(DiagnosticsPrintActivity.this,
									"Please try again.", Toast.LENGTH_SHORT)
									.show();
						}
					} else {
						doPrint();
					}
				}
			}
		});
	}

	@Override
	public void run() {
		try {
			bluetoothSocket = bluetoothDevice
					.createRfcommSocketToServiceRecord(uuid);
			bluetoothAdapter.cancelDiscovery();
			bluetoothSocket.connect();
			// The handler runs on the UI thread, so callPrint starts from there and then moves the
			// socket write to its own thread.
			handler.sendEmptyMessage(0);
		} catch (IOException e) {
			Log.d("Morgan", "Could not connect to socket.");
			UtilityExpo.appendLogExpo("Crashed :91 "
					+ e.getMessage());
			closeSocket(bluetoothSocket);
		}
	}

	// 0: connected to the device, 1: connection failed
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				callPrint();
				break;
			case 1:
				UtilityExpo.showDialogMsg(false, "Failed to print.",
						DiagnosticsPrintActivity.this);
				break;
			default:
				break;
			}
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		}
	};

	/**
	 * Posts the failure message before closing, so the user is told and the progress dialog goes
	 * away even when close itself throws.
	 */
	private void closeSocket(BluetoothSocket bluetoothSocket) {
		handler.sendEmptyMessage(1);
		try {
			// The socket is null when creating it failed; there is nothing to close then.
			if (bluetoothSocket != null)
				bluetoothSocket.close();
			Log.d("Morgan", "Bt socket closed.");
		} catch (IOException e1) {
			UtilityExpo.appendLogExpo("Crashed :92 "
					+ e1.getMessage());
			Log.d("Morgan", "Bt socket not closed.");
		}
	}

	/**
	 * Formats the attendee list as plain text and writes it to the connected printer socket on a
	 * new thread. Each attendee adds four "label : value" lines and a blank line after the
	 * "Customer List" heading. An attendee whose date fails to parse is left out entirely, because
	 * the whole block is one expression.
	 */
	private void callPrint() {
		// The socket of this print, even if a later print replaces the field.
		final BluetoothSocket socket = bluetoothSocket;
		Thread t = new Thread() {
			public void run() {
				try {
					OutputStream os = socket
							.getOutputStream();
					int attendee_count = 0;
					String printText = "Customer List\n\n\n";
					DatabaseHandler databaseHandler = new DatabaseHandler(
							getApplicationContext());
					ArrayList<Attendee> data = databaseHandler
							.getAcquiredAttendeesPrint();
					int length = data.size();
					Attendee attendee;
					if (length > 0) {
						SimpleDateFormat dateFormat = new SimpleDateFormat(
								"M/d/yyyy hh:mm:ss a", Locale.ENGLISH);
						SimpleDateFormat dateFormat2 = new SimpleDateFormat(
								"M/d/yyyy hh:mm:ss a");
						dateFormat2.setTimeZone(TimeZone.getDefault());
						DateFormatSymbols dfs = new DateFormatSymbols();
						String[] newMorningStrings = { "AM", "PM" };
						dfs.setAmPmStrings(newMorningStrings);
						dateFormat2.setDateFormatSymbols(dfs);
						for (int i = 0; i < length; i++) {
							attendee = data.get(i);
							try {
								printText = printText
										+ "Name : "
										+ attendee.getFirstName()
										+ " "
										+ attendee.getLastName()
										+ "\n"
										+ "Company : "
										+ attendee.getCompany()
										+ "\n"
										+ "Badge Number : "
										+ attendee
												.getBadgeNumber()
										+ "\n"
										+ "Last Modified Date : "
										+ dateFormat2
												.format(dateFormat
														.parse(attendee
																.getDateMod()))
										+ "\n\n";
							} catch (ParseException e) {
								UtilityExpo.appendLogExpo("Crashed :93 "
										+ e.getMessage());
								e.printStackTrace();
							}
							attendee_count++;
						}
					}
					// With no attendees nothing is written to the printer, but the finally block
					// still closes the socket.
					if (attendee_count < 1) {
						// a toast must be shown from the UI thread
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(DiagnosticsPrintActivity.this,
										"You have no attendees", Toast.LENGTH_SHORT)
										.show();
							}
						});
					} else {
						// getBytes uses the platform default charset, so the printer receives text
						// in that encoding.
						os.write(printText.getBytes());
					}
				} catch (Exception e) {
					e.printStackTrace();
					UtilityExpo.appendLogExpo("Crashed :94 "
							+ e.getMessage());
					Log.d("Main", "Exe " + e.getMessage());
					// Message 1 tells the user that printing failed.
					handler.sendEmptyMessage(1);
				} finally {
					// The printer is released once the list is written, or the write failed.
					try {
						socket.close();
					} catch (IOException e) {
						UtilityExpo.appendLogExpo("Crashed :92 " + e.getMessage());
					}
				}
			}
		};
		t.start();
	}
}
