/*
 * Lists the log entries stored through DatabaseHandler and lets the user open one or email the log
 * file. The list is reloaded in onResume, and the inner LogsAdapter reads the activity's mLogList
 * field directly, so replacing that field and notifying is enough to refresh the rows. Tapping a
 * row opens a dialog with its title and description and highlights only that row. The log button
 * hands a file under external storage to an email chooser.
 */
package com.syrilin.mxl.leadpod;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.syrilin.mxl.leadpod.db.DatabaseHandler;
import com.syrilin.mxl.leadpod.models.SettingsLogItem;

import java.io.File;
import java.util.ArrayList;

/**
 * @class DiagnosticsLoggingActivity
 * @description This activity lists the stored log entries and lets the user email the log file. 
 * 
 */
public class DiagnosticsLoggingActivity extends Activity {

	private ListView lvLogs;
	private DatabaseHandler mDatabaseHandler;
	/**
	 * The activity owns this list and LogsAdapter reads it on every call, so rows are drawn from
	 * whatever list this field points to at that moment.
	 */
	private ArrayList<SettingsLogItem> mLogList;
	private LogsAdapter mLogsAdapter;
	private TextView tvTitle,tvBack,tvLog;
	private Typeface typefaceBold,typefaceReg;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_diagnostics_logging);
		init();
	}

	private void init(){
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvBack = (TextView) findViewById(R.id.tvBack);
		lvLogs = (ListView) findViewById(R.id.lvLogs);
		tvLog = (TextView) findViewById(R.id.tvLog);
		lvLogs.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		mDatabaseHandler = new DatabaseHandler(this);
		mLogList = new ArrayList<SettingsLogItem>();
		mLogsAdapter = new LogsAdapter(this,mLogList);
		lvLogs.setAdapter(mLogsAdapter);
		
		// FONTS
		typefaceBold = Typeface.createFromAsset(this.getAssets(), getResources().getString(R.string.font_cabin_bold));
		typefaceReg = Typeface.createFromAsset(this.getAssets(), getResources().getString(R.string.font_cabin_reg));
		
		tvTitle.setTypeface(typefaceBold);
		tvBack.setTypeface(typefaceBold);
		tvLog.setTypeface(typefaceBold);
		
		// CLICKER FOR LOG
		tvLog.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// Resolves to LeadPod/SyriLinLog.txt under external storage. The file is handed
				// on without checking that it exists.
				File folder = new File(Environment.getExternalStorageDirectory() + "/LeadPod");
				String logFilename = "SyriLinLog.txt";
				File filelocation = new File(folder.getAbsolutePath(),logFilename);
				sendLogFile(filelocation);
			}
		});

		tvBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();

		updateLogList();
	}
	
	//METHOD TO UPDATE LOGS LIST
	public void updateLogList(){
		if(!mLogList.isEmpty()){
			mLogList.clear();
		}
		// The adapter keeps no reference of its own to the list, so assigning the new list here
		// and calling notifyDataSetChanged shows the fresh rows.
		mLogList = mDatabaseHandler.getAllLogs();
		mLogsAdapter.notifyDataSetChanged();
	}
	
	//METHOD FOR ATTACHING LOG FILE IN GMAIL
	public void sendGmail(File filelocation) {  // FILENAME WITH PATH
		Uri path = Uri.fromFile(filelocation);	 
		Intent gmailIntent = new Intent();	
		gmailIntent.setClassName("com.google.android.gm", "com.google.android.gm.ComposeActivityGmail");
		gmailIntent.putExtra(android.content.Intent.EXTRA_STREAM, path);
		gmailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "");

		try {
			startActivity(gmailIntent);
		} catch (ActivityNotFoundException ex) {
			sendLogFile(filelocation);

		}
	}
	
	//METHOD FOR ATTACHING LOG FILE IN EMAIL (FILE THAT MUST BE SENT)
	private void sendLogFile(File filelocation) {
		try {
			Uri path = Uri.fromFile(filelocation);

			Intent emailIntent = new Intent(Intent.ACTION_SEND);

			emailIntent.setData(Uri.parse("mailto:"));
			emailIntent.setType("message/rfc822");
			emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, path);
			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "");
			
			DiagnosticsLoggingActivity.this.startActivity(Intent.createChooser(emailIntent, "Send email..."));
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	//ADAPTER FOR LOGS LIST VIEW
	public class LogsAdapter extends BaseAdapter{

		private LayoutInflater inflater;
		/**
		 * One holder field is shared across calls, and each getView sets it from the row being
		 * bound before using it, so it only holds the latest row's views.
		 */
		private ViewHolder holder=null;
		private class ViewHolder {
			private LinearLayout llRoot;
			private TextView tvTitle,tvTime;
		}

		@SuppressWarnings("unused")
		public LogsAdapter(Context context,ArrayList<SettingsLogItem> mLogList) {
			inflater=LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return mLogList.size();
		}

		@Override
		public SettingsLogItem getItem(int position) {
			return mLogList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Recycled rows keep their ViewHolder as the view tag, so findViewById runs only when
			// a row is first inflated.
			if (convertView==null){
				holder=new ViewHolder();
				convertView=inflater.inflate(R.layout.row_logitem, null);

				holder.llRoot = (LinearLayout)convertView.findViewById(R.id.llRoot);
				holder.tvTitle = (TextView)convertView.findViewById(R.id.tvTitle);
				holder.tvTime = (TextView)convertView.findViewById(R.id.tvTime);

				convertView.setTag(holder);
			}else {
				holder=(ViewHolder)convertView.getTag();
			}

			String typeDb = mLogList.get(position).getSource(); 
			String type = "";
			
			// Maps the stored source to a short label, ignoring case. For example,
			// ActivityLogTypeApiCall with the title Login shows "Api - Login", and any other
			// source shows "Unknown".
			if(typeDb.equalsIgnoreCase("ActivityLogTypeButtonClick")){
				type = "Button";
			}else if(typeDb.equalsIgnoreCase("ActivityLogTypeApiCall")){
				type = "Api";
			}else if(typeDb.equalsIgnoreCase("ActivityLogTypeScannerEvent")){
				type = "Scanner";
			}else{
				type = "Unknown";
			}
			
			
			holder.tvTitle.setText(type+" - "+mLogList.get(position).getTitle());
			holder.tvTime.setText(mLogList.get(position).getTime());
			
			//FONTS
			holder.tvTitle.setTypeface(typefaceReg);
			holder.tvTime.setTypeface(typefaceReg);

			// Selection is kept on the items rather than the views, so the highlight follows the
			// item when a row view is recycled.
			if(mLogList.get(position).isSelected()){
				holder.llRoot.setBackgroundResource(R.color.gray_light_cap);
			}else{
				holder.llRoot.setBackgroundResource(R.color.white);
			}

			//CLICKER ON ROW VIEW
			holder.llRoot.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// Every item's flag is cleared before this one is set, so at most one row is
					// highlighted, and the refresh redraws all rows with the new colors.
					showLogInformationDialog(mLogList.get(position).getTitle(), mLogList.get(position).getDescription());
					for (SettingsLogItem logItem : mLogList) {
						logItem.setSelected(false);
					}
					mLogList.get(position).setSelected(true);
					LogsAdapter.this.notifyDataSetChanged();
				}
			});

			return convertView;
		}
	}

	//METHOD TO SHOW LOG INFORMATION (REQUEST/RESPONSE/TEXT) OF A LOG ALL DETAILS
	public void showLogInformationDialog(String header,String message){
		// Builds a one-off dialog with no title bar and a transparent window background. Its views
		// are looked up after show(), from the content set here, and OK only dismisses it.
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_common);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		dialog.show();

		TextView tvHeader = (TextView)dialog.findViewById(R.id.tvHeader);
		TextView tvMessage = (TextView) dialog.findViewById(R.id.tvMessage);

		// The header is made visible explicitly, whatever visibility the shared dialog layout
		// gives it.
		tvHeader.setVisibility(View.VISIBLE);
		tvHeader.setText(header);
		tvMessage.setText(message);

		tvHeader.setTypeface(typefaceBold);
		tvMessage.setTypeface(typefaceReg);
		
		Button okButton = (Button)dialog.findViewById(R.id.okButton);
		okButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}
	
}
