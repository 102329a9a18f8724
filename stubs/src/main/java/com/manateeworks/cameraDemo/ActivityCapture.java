package com.manateeworks.cameraDemo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.syrilin.mxl.leadpod.ManualKeyActivity;

/**
 * Stand-in for the camera badge-scanner library's capture screen (a camera device, not served by
 * any registry). A person types what the camera would read and picks its symbology; Scan answers
 * RESULT_OK with "key" (the text, where a typed "\t" stands for a tab between badge fields) and
 * "SCAN_RESULT_FORMAT" (PDF417, AZTEC, QR or CODE128 for a plain code). Manual entry is the app's
 * ManualKeyActivity: its result 98 ("key", "manualMode") is handed on as RESULT_FIRST_USER, its
 * cancel (99) answers RESULT_CANCELED, and its Scan (no result) returns to this screen. Started
 * with "manualMode" true it opens manual entry at once. Back answers RESULT_CANCELED.
 */
public class ActivityCapture extends Activity {

	public static final int ID_KEY = 1;
	public static final int ID_PDF417 = 2;
	public static final int ID_AZTEC = 3;
	public static final int ID_QR = 4;
	public static final int ID_CODE = 5;
	public static final int ID_SCAN = 6;
	public static final int ID_MANUAL = 7;

	private static final int REQUEST_MANUAL = 1;

	private EditText keyEditText;
	private RadioGroup formatGroup;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);

		TextView label = new TextView(this);
		label.setText("What the camera reads (type \\t between badge fields):");
		layout.addView(label);

		keyEditText = new EditText(this);
		keyEditText.setId(ID_KEY);
		layout.addView(keyEditText);

		formatGroup = new RadioGroup(this);
		addFormat(ID_PDF417, "PDF417");
		addFormat(ID_AZTEC, "AZTEC");
		addFormat(ID_QR, "QR");
		addFormat(ID_CODE, "CODE128");
		formatGroup.check(ID_CODE);
		layout.addView(formatGroup);

		Button scanButton = new Button(this);
		scanButton.setId(ID_SCAN);
		scanButton.setText("Scan");
		scanButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				RadioButton format = (RadioButton) formatGroup.findViewById(formatGroup.getCheckedRadioButtonId());
				Intent data = new Intent();
				data.putExtra("key", keyEditText.getText().toString().replace("\\t", "\t"));
				data.putExtra("SCAN_RESULT_FORMAT", format.getText().toString());
				setResult(RESULT_OK, data);
				finish();
			}
		});
		layout.addView(scanButton);

		Button manualButton = new Button(this);
		manualButton.setId(ID_MANUAL);
		manualButton.setText("Manual entry");
		manualButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openManualEntry();
			}
		});
		layout.addView(manualButton);

		setContentView(layout);

		if (savedInstanceState == null && getIntent().getBooleanExtra("manualMode", false)) {
			openManualEntry();
		}
	}

	private void addFormat(int id, String format) {
		RadioButton button = new RadioButton(this);
		button.setId(id);
		button.setText(format);
		formatGroup.addView(button);
	}

	private void openManualEntry() {
		startActivityForResult(new Intent(this, ManualKeyActivity.class), REQUEST_MANUAL);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode != REQUEST_MANUAL) {
			return;
		}
		if (resultCode == 98) {
			setResult(RESULT_FIRST_USER, data);
			finish();
		} else if (resultCode == 99) {
			setResult(RESULT_CANCELED);
			finish();
		}
		// ManualKeyActivity's Scan sets no result: this screen stays.
	}
}
