/*
 * Shows push alerts as a centered dialog with a transparent background and keeps them as a stack:
 * each alert's title and message go onto two parallel lists, and the newest alert is the one on
 * screen. onCreate pushes the alert from the launching intent, or takes back the lists saved by
 * onSaveInstanceState. onNewIntent pushes each later alert onto the same lists. Pressing OK pops
 * the newest alert and shows the one beneath it, closing the screen once the lists are empty.
 */
package com.syrilin.mxl.leadpod;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;

public class ActivityAsDialog extends Activity implements View.OnClickListener{

	private TextView titleTV;
	private TextView msgTV;
	private Button okBtn;
	
	/**
	 * These are parallel stacks: index i in both lists holds one alert, and the last index is the
	 * one shown.
	 */
	private ArrayList<String> titleList = new ArrayList<String>();
	private ArrayList<String> msgList = new ArrayList<String>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.gcm_popup);
		
		titleTV = (TextView)findViewById(R.id.titleTV);
		msgTV = (TextView)findViewById(R.id.msgTV);
		okBtn = (Button)findViewById(R.id.okBtn);
		
		Typeface REG_TYPEFACE = Typeface.createFromAsset(getAssets(),getResources().getString(R.string.font_cabin_reg));
		Typeface BOLD_TYPEFACE = Typeface.createFromAsset(getAssets(),getResources().getString(R.string.font_cabin_bold));
		
		
		titleTV.setTypeface(REG_TYPEFACE);
		msgTV.setTypeface(REG_TYPEFACE);
		okBtn.setTypeface(BOLD_TYPEFACE);
		
		titleTV.setMovementMethod(new ScrollingMovementMethod());
		msgTV.setMovementMethod(new ScrollingMovementMethod());
		
		// A missing extra yields null. It is still pushed, so both lists always stay the same
		// length. A recreated screen takes back its saved stack and shows the newest alert.
		String title = getIntent().getStringExtra("alertTitle");
		String msg = getIntent().getStringExtra("alert");
		
		if (savedInstanceState == null) {
			titleList.add(title);
			msgList.add(msg);
		} else {
			titleList = savedInstanceState.getStringArrayList("titleList");
			msgList = savedInstanceState.getStringArrayList("msgList");
			title = titleList.get(titleList.size() - 1);
			msg = msgList.get(msgList.size() - 1);
		}
		
		titleTV.setText(title);
		msgTV.setText(msg);
		
		msgTV.setMovementMethod(new ScrollingMovementMethod());
		
		okBtn.setOnClickListener(this);
		
	    // The current window attributes are copied before gravity is changed, so only the position
	    // changes and every other existing attribute stays as it was.
	    WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
	    Window window = getWindow();
	    lp.copyFrom(window.getAttributes());
	    lp.gravity = Gravity.CENTER;
	    window.setAttributes(lp);
	    
	    getWindow().setBackgroundDrawableResource(android.R.color.transparent);
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		String title = intent.getStringExtra("alertTitle");
		String msg = intent.getStringExtra("alert");
		
		// Both lists are pushed together so their indexes stay aligned, and the new alert replaces
		// the shown one until OK pops it.
		titleList.add(title);
		msgList.add(msg);
		
		titleTV.setText(title);
		msgTV.setText(msg);
		
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putStringArrayList("titleList", titleList);
		outState.putStringArrayList("msgList", msgList);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()){
		case R.id.okBtn:
			// For example, with alerts A then B the lists hold [A, B] and B is shown. OK removes
			// index 1 and shows A, and a second OK leaves size 0 and finishes. Both lists lose the
			// same index, which keeps them aligned.
			int l = titleList.size();
			if(l > 0){
				titleList.remove(l-1);
				msgList.remove(l-1);
				
				l = titleList.size();
				
				if(l == 0){
					finish();
				}else{
					titleTV.setText(titleList.get(l-1));
					msgTV.setText(msgList.get(l-1));
				}
			}else{
				// This branch is reached when the lists are already empty, so OK still closes the
				// dialog.
				finish();
			}
			break;
		}
	}

}
