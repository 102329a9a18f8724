/*
 * Feeds a pinned-header expandable list in which each group is a DownChildOuter showing its title
 * and each child is a DownChildInner row showing its name, title, badge and sync icon. The list
 * passed in is stored by reference, not copied. Tapping a row checks the badge in the database: if
 * it exists, an AttendeeDetailsActivity fragment replaces the content of the container whose id
 * was chosen from the current tab; if not, the Communicator fragment found under that id is asked
 * to refresh. A long press opens a delete dialog whose button calls deleteAndRefresh. Scroll
 * events keep the pinned header in step with the list.
 */
package com.syrilin.mxl.leadpod.models;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syrilin.mxl.leadpod.AttendeeDetailsActivity;
import com.syrilin.mxl.leadpod.HomeTabActivity;
import com.syrilin.mxl.leadpod.R;
import com.syrilin.mxl.leadpod.db.DatabaseHandler;
import com.syrilin.mxl.leadpod.utility.UtilityExpo;
import com.syrilin.mxl.leadpod.widgets.PinnedHeaderExpandableListView;

import java.util.ArrayList;

public final class DownInnerDragNDropAdapter extends BaseExpandableListAdapter implements PinnedHeaderExpandableListView.PinnedHeaderAdapter, AbsListView.OnScrollListener{

	private HomeTabActivity home;
	private LayoutInflater inflater;
	private ArrayList<DownChildOuter> arrayChildOuters;
	private Context context;
	private Typeface typefaceBold;
	private Typeface typefaceReg;
	private Dialog dialog;
	private FrameLayout frameLayout;
	private Communicator mCommunicator;
	
	@SuppressLint("NewApi")
	public DownInnerDragNDropAdapter(Context ctx, ArrayList<DownChildOuter> arrayChildOuters){
		context = ctx;
		home = new HomeTabActivity();
		inflater = LayoutInflater.from(ctx);
		this.arrayChildOuters = arrayChildOuters;
		
		frameLayout = new FrameLayout(ctx);
		
		// container id depends on the current tab
		if (home.getCurrentTab() == 0) {
			frameLayout.setId(100);
			
		} else if(home.getCurrentTab() == 2){
			frameLayout.setId(200);
		}
		// A ClassCastException is thrown here if the fragment found does not implement
		// Communicator.
		mCommunicator = (Communicator) ((Activity)ctx).getFragmentManager().findFragmentById(frameLayout.getId());
		
		typefaceBold = Typeface.createFromAsset(ctx.getAssets(),ctx.getResources().getString(R.string.font_cabin_bold));
		typefaceReg = Typeface.createFromAsset(ctx.getAssets(),ctx.getResources().getString(R.string.font_cabin_reg));
	}
	
	public Object getChild(int groupPosition, int childPosition) {
		return arrayChildOuters.get(groupPosition).getChildren().get(childPosition);
	}

	/**
	 * Ids are plain positions, which matches hasStableIds returning false.
	 */
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	public View getChildView(int groupPosition, final int childPosition, final boolean isLastChild,
			View convertView, ViewGroup parentView) {
		final DownChildInner child = arrayChildOuters.get(groupPosition).getChildren().get(childPosition);
		ViewHolderChild holder;
		// A row is inflated only when no recycled view is offered. The holder kept in the view's
		// tag avoids repeated findViewById calls when the view is reused.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.row_attendeeitem, parentView, false);
			holder = new ViewHolderChild();
			
			holder.rlRoot = (RelativeLayout) convertView.findViewById(R.id.rlRoot);
			
			holder.tvName = (TextView) convertView.findViewById(R.id.tvName);
			holder.tvCompany = (TextView) convertView.findViewById(R.id.tvCompany);
			holder.tvBadgeNumber = (TextView) convertView.findViewById(R.id.tvBadgeNumber);
			holder.ivSync = (ImageView) convertView.findViewById(R.id.ivSync);
			
			convertView.setTag(holder);
			
		} else {
			holder = (ViewHolderChild) convertView.getTag();
		}
		
		// Fonts and texts are set on every bind, because a recycled view still shows the previous
		// row's values.
		holder.tvName.setTypeface(typefaceBold);
		holder.tvCompany.setTypeface(typefaceReg);
		holder.tvBadgeNumber.setTypeface(typefaceReg);
		
		holder.tvName.setText(child.getName());
		holder.tvCompany.setText(child.getTitle());
		holder.tvBadgeNumber.setText(child.getBadge());
		
		// Only sync values 0 and 1 set an image. For any other value, a recycled view keeps the
		// previous row's icon.
		switch (child.getSync()) {
			case 0: holder.ivSync.setImageResource(R.drawable.ic_cloud_white);
					break;
	
			case 1: holder.ivSync.setImageResource(R.drawable.ic_cloud_green);
					break;
		}
		
		// The listeners are attached again on every bind so that they capture this row's child,
		// not the child of the row the view showed before.
		holder.rlRoot.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				DatabaseHandler databaseHandler = new DatabaseHandler(context);
				// The dialog header is the name that getRecBadgeName returns for this badge.
				showDialogMsg(databaseHandler.getRecBadgeName(child.getBadge()),
								child.getBadge(),context);
				
				return true;
			}
		});
		
		holder.rlRoot.setOnClickListener(new View.OnClickListener() {
			@SuppressLint("NewApi")
			public void onClick(View v) {
				// Any delete dialog still showing is closed before navigating, and the field is
				// cleared.
				if(dialog != null && dialog.isShowing()){
					dialog.dismiss();
				}
				dialog = null;
				
				DatabaseHandler databaseHandler = new DatabaseHandler(context);
				String badgeNumber = child.getBadge();
				// For example, for an existing badge "A12" the details fragment gets the argument
				// badgeName="A12". The transaction is added to the back stack, so Back returns to
				// the list.
				if(databaseHandler.isBadgeExist(badgeNumber)){
					Bundle bundle = new Bundle();
					bundle.putString("badgeName",badgeNumber);
					Fragment fragment = new AttendeeDetailsActivity();
					fragment.setArguments(bundle);
					FragmentTransaction ft = ((Activity) context).getFragmentManager().beginTransaction();
					ft.replace(frameLayout.getId(), fragment);
					ft.addToBackStack(null);
					ft.commit();
				}else{
					// If the badge is no longer in the database, the host fragment reloads the
					// list instead of opening details.
					mCommunicator.refresh();
				}
			}
		});
		
		return convertView;
	}

	public int getChildrenCount(int groupPosition) {
		// The group's children list must have been set; if it is null, this throws a
		// NullPointerException.
		return arrayChildOuters.get(groupPosition).getChildren().size();
	}

	public Object getGroup(int groupPosition) {
		return arrayChildOuters.get(groupPosition);
	}

	public int getGroupCount() {
		return arrayChildOuters.size();
	}

	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	class ViewHolderParent {
		TextView nameTextView;
	}
	
	class ViewHolderChild {
		
		RelativeLayout rlRoot;
		
		TextView tvName,tvCompany,tvBadgeNumber;
		ImageView ivSync;
	}
	
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parentView) {

		final DownChildOuter parent = arrayChildOuters.get(groupPosition);

		ViewHolderParent holder;
		if (convertView == null) {
			// This uses the same holder pattern as child rows: the view is inflated once and then
			// reused through its tag.
			convertView = inflater.inflate(R.layout.groupview, parentView, false);
			holder = new ViewHolderParent();

			holder.nameTextView = (TextView) convertView.findViewById(R.id.nameTextView);
			convertView.setTag(holder);
		} else {
			
			holder = (ViewHolderParent) convertView.getTag();
		}

		holder.nameTextView.setText(parent.getTitle());


		return convertView;
	}

	public boolean hasStableIds() {
		return false;
	}

	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	/**
	 * The first visible position is passed on so that the list can recompute which group title the
	 * pinned header shows.
	 */
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (view instanceof PinnedHeaderExpandableListView) {
			((PinnedHeaderExpandableListView) view).configureHeaderView(firstVisibleItem);
		}
	}

	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	/**
	 * The pinned header view is assumed to be a TextView, and position is a group index.
	 */
	public void configurePinnedHeader(View v, int position, int alpha) {
		TextView header = (TextView) v;
		header.setText(((DownChildOuter)getGroup(position)).getTitle());
	}

	/**
	 * The dialog is kept in a field so that the row tap handler and the OK button can dismiss it.
	 * Any exception while building it is printed and logged through appendLogExpo instead of being
	 * thrown.
	 */
	private void showDialogMsg(String header,final String badge,Context context){
		try {
			dialog = new Dialog(context);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.dialog_error);
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			dialog.show();
			
			TextView headerTextView = (TextView) dialog.findViewById(R.id.headerTextView);
			headerTextView.setVisibility(View.VISIBLE);
			headerTextView.setText(header);
			headerTextView.setTypeface(typefaceBold);
			
			TextView msgTextView = (TextView) dialog.findViewById(R.id.msgTextView);
			msgTextView.setText("Permanently delete this Badge number.");
			msgTextView.setTypeface(typefaceReg);
			
			Button okButton = (Button) dialog.findViewById(R.id.okButton);
			okButton.setText(context.getResources().getString(R.string.delete));
			okButton.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					// The dialog closes before the host deletes the badge and reloads the list.
					dialog.dismiss();
					mCommunicator.deleteAndRefresh(badge);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			UtilityExpo.appendLogExpo("Crashed :31 "+e.getMessage());
		}
	}
	
	/**
	 * Implemented by the fragment that hosts the list: refresh is called when a tapped badge is
	 * missing from the database, and deleteAndRefresh is called after a delete is confirmed.
	 */
	public interface Communicator{
		public void refresh();
		public void deleteAndRefresh(String badge);
	}
}
