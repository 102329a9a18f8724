/*
 * Shows the attendees in the database as an expandable list grouped by the initial of the last
 * name, or of the first name if the last name is blank, with a "?" group for names that begin with
 * anything else. It can also put a "Recently Modified" group on top. Each onResume rebuilds the
 * groups from the database and then starts pushing unsynced attendees to the server one at a time.
 * Each push is a delayed AllAysncTask, and resultPush, the PushResponse callback, marks the row
 * synced and sends the next one. The alphabet index jumps to a letter's group, and adapter
 * callbacks (deleteAndRefresh, refresh) rebuild the list after changes.
 */
package com.syrilin.mxl.leadpod;

import android.annotation.SuppressLint;
import android.app.FragmentManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syrilin.mxl.leadpod.db.DatabaseHandler;
import com.syrilin.mxl.leadpod.models.Attendee;
import com.syrilin.mxl.leadpod.models.DownChildInner;
import com.syrilin.mxl.leadpod.models.DownChildOuter;
import com.syrilin.mxl.leadpod.models.DownInnerDragNDropAdapter;
import com.syrilin.mxl.leadpod.utility.AllAysncTask;
import com.syrilin.mxl.leadpod.utility.PushResponse;
import com.syrilin.mxl.leadpod.utility.SinglePushService;
import com.syrilin.mxl.leadpod.utility.UtilityExpo;
import com.syrilin.mxl.leadpod.widgets.PinnedHeaderExpandableListView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Class ListAllFragment
 * 
 */
public class ListAllFragment extends BackHandledFragment 
           implements View.OnClickListener, DownInnerDragNDropAdapter.Communicator, PushResponse{

	
	/*	DOWN ALL (OUTER AND INNER CHILD LIST */
	private DownChildOuter downParentRecent = new DownChildOuter();
	/**
	 * This is the parent for the "?" group. The lettered parents below are one per initial, and
	 * downParentRecent above is the recent group. These objects are reused on every rebuild, and
	 * add_attendee resets each one's title, children and delete flag whenever an attendee lands in
	 * it.
	 */
	private DownChildOuter downParent = new DownChildOuter();
	private DownChildOuter downParentA = new DownChildOuter();
	private DownChildOuter downParentB = new DownChildOuter();
	private DownChildOuter downParentC = new DownChildOuter();
	private DownChildOuter downParentD = new DownChildOuter();
	private DownChildOuter downParentE = new DownChildOuter();
	private DownChildOuter downParentF = new DownChildOuter();
	private DownChildOuter downParentG = new DownChildOuter();
	private DownChildOuter downParentH = new DownChildOuter();
	private DownChildOuter downParentI = new DownChildOuter();
	private DownChildOuter downParentJ = new DownChildOuter();
	private DownChildOuter downParentK = new DownChildOuter();
	private DownChildOuter downParentL = new DownChildOuter();
	private DownChildOuter downParentM = new DownChildOuter();
	private DownChildOuter downParentN = new DownChildOuter();
	private DownChildOuter downParentO = new DownChildOuter();
	private DownChildOuter downParentP = new DownChildOuter();
	private DownChildOuter downParentQ = new DownChildOuter();
	private DownChildOuter downParentR = new DownChildOuter();
	private DownChildOuter downParentS = new DownChildOuter();
	private DownChildOuter downParentT = new DownChildOuter();
	private DownChildOuter downParentU = new DownChildOuter();
	private DownChildOuter downParentV = new DownChildOuter();
	private DownChildOuter downParentW = new DownChildOuter();
	private DownChildOuter downParentX = new DownChildOuter();
	private DownChildOuter downParentY = new DownChildOuter();
	private DownChildOuter downParentZ = new DownChildOuter();
	
	/**
	 * These are the child lists, one per parent above. add_attendee passes the same list object to
	 * setChildren each time, so clearAllList must empty them before a rebuild or old rows would
	 * stay under their headers.
	 */
	private ArrayList<DownChildInner> downChildInnerListRecent = new ArrayList<DownChildInner>();
	private ArrayList<DownChildInner> downChildInnerList = new ArrayList<DownChildInner>();
	private ArrayList<DownChildInner> downChildInnerListA = new ArrayList<DownChildInner>();
	private ArrayList<DownChildInner> downChildInnerListB = new ArrayList<DownChildInner>();
	private ArrayList<DownChildInner> downChildInnerListC = new ArrayList<DownChildInner>();
	private ArrayList<DownChildInner> downChildInnerListD = new ArrayList<DownChildInner>();
	private ArrayList<DownChildInner> downChildInnerListE = new ArrayList<DownChildInner>();
	private ArrayList<DownChildInner> downChildInnerListF = new ArrayList<DownChildInner>();
	private ArrayList<DownChildInner> downChildInnerListG = new ArrayList<DownChildInner>();
	private ArrayList<DownChildInner> downChildInnerListH = new ArrayList<DownChildInner>();
	private ArrayList<DownChildInner> downChildInnerListI = new ArrayList<DownChildInner>();
	private ArrayList<DownChildInner> downChildInnerListJ = new ArrayList<DownChildInner>();
	private ArrayList<DownChildInner> downChildInnerListK = new ArrayList<DownChildInner>();
	private ArrayList<DownChildInner> downChildInnerListL = new ArrayList<DownChildInner>();
	private ArrayList<DownChildInner> downChildInnerListM = new ArrayList<DownChildInner>();
	private ArrayList<DownChildInner> downChildInnerListN = new ArrayList<DownChildInner>();
	private ArrayList<DownChildInner> downChildInnerListO = new ArrayList<DownChildInner>();
	private ArrayList<DownChildInner> downChildInnerListP = new ArrayList<DownChildInner>();
	private ArrayList<DownChildInner> downChildInnerListQ = new ArrayList<DownChildInner>();
	private ArrayList<DownChildInner> downChildInnerListR = new ArrayList<DownChildInner>();
	private ArrayList<DownChildInner> downChildInnerListS = new ArrayList<DownChildInner>();
	private ArrayList<DownChildInner> downChildInnerListT = new ArrayList<DownChildInner>();
	private ArrayList<DownChildInner> downChildInnerListU = new ArrayList<DownChildInner>();
	private ArrayList<DownChildInner> downChildInnerListV = new ArrayList<DownChildInner>();
	private ArrayList<DownChildInner> downChildInnerListW = new ArrayList<DownChildInner>();
	private ArrayList<DownChildInner> downChildInnerListX = new ArrayList<DownChildInner>();
	private ArrayList<DownChildInner> downChildInnerListY = new ArrayList<DownChildInner>();
	private ArrayList<DownChildInner> downChildInnerListZ = new ArrayList<DownChildInner>();

	private PinnedHeaderExpandableListView expandListView;
	/**
	 * Static, so it is shared by all instances. init sets it true on every resume and onPause sets
	 * it false, so it is true only while a fragment is resumed.
	 */
	public static boolean flagDelSel = true;

	/**
	 * One index slot for the "?" group plus 26 letters, matching the length of idTextView.
	 */
	private final int TOTAL_ALPHA = 27;
	/**
	 * Index 0 is the unknown-initial entry and indexes 1 to 26 are A to Z. The same index is used
	 * for alphaTextView and for the numeric tag that onClick parses.
	 */
	private final int[] idTextView = { R.id.unknownTextView, R.id.aTextView,
			R.id.bTextView, R.id.cTextView, R.id.dTextView, R.id.eTextView,
			R.id.fTextView, R.id.gTextView, R.id.hTextView, R.id.iTextView,
			R.id.jTextView, R.id.kTextView, R.id.lTextView, R.id.mTextView,
			R.id.nTextView, R.id.oTextView, R.id.pTextView, R.id.qTextView,
			R.id.rTextView, R.id.sTextView, R.id.tTextView, R.id.uTextView,
			R.id.vTextView, R.id.wTextView, R.id.xTextView, R.id.yTextView,
			R.id.zTextView };

	/**
	 * Filled in onCreateView, so init, which sets the font on these views, only works after the
	 * view exists.
	 */
	private final TextView[] alphaTextView = new TextView[TOTAL_ALPHA];
	private TextView settingsTextView;
	private Context context;
	private SharedPreferences preferences;
	/**
	 * Static, so it holds the groups of the last rebuild for any instance. onClick searches it by
	 * title, and it is replaced by the list getAllRowDown returns.
	 */
	private static ArrayList<DownChildOuter> arrayChildOuters = new ArrayList<DownChildOuter>();
	private LinearLayout llEmptyView;
	private LinearLayout llListAndIndexer;
	private Typeface typefaceBold;
	private DatabaseHandler databaseHandler;
	private static DownInnerDragNDropAdapter mAdapter;
	/**
	 * The number of attendees in the push in flight. resultPush treats the push as successful only
	 * if the server reports exactly this many.
	 */
	private int lengthPush=0;
	/**
	 * The badges of the push in flight, in the order they were sent. resultPush uses them to mark
	 * the matching rows synced.
	 */
	private ArrayList<String> badgePush=new ArrayList<String>();
	/**
	 * The queue of attendees to push, loaded by pushLead and walked by getRequest and resultPush.
	 */
	ArrayList<Attendee> arrayList=new ArrayList<Attendee>();
	/**
	 * Static, set in each onCreate. sameTabClicked uses it to clear the back stack.
	 */
	private static FragmentManager fm;
	private int noOfRequest=0;

	@SuppressLint("NewApi")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.activity_list_all, null);

		settingsTextView = (TextView) view.findViewById(R.id.settingsTextView);
		settingsTextView.setOnClickListener(this);
		llEmptyView = (LinearLayout) view.findViewById(R.id.llEmptyView);
		llListAndIndexer = (LinearLayout) view.findViewById(R.id.llListAndIndexer);
		expandListView = (PinnedHeaderExpandableListView) view
				.findViewById(R.id.expandListView);

		// Returning true consumes group clicks, so tapping a header never collapses it. The groups
		// stay as updateAcquiredAttendees expanded them.
		expandListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v,
					int groupPosition, long id) {
				return true;
			}
		});
	
		// The loop needs all 27 ids to exist in the layout, or setOnClickListener is called on
		// null.
		for (int i = 0; i < TOTAL_ALPHA; i++) {
			alphaTextView[i] = (TextView) view.findViewById(idTextView[i]);
			alphaTextView[i].setOnClickListener(this);
		}
		// Passing the root with attachToRoot false gives the header layout params without adding
		// it to the tree, since the list draws it as the pinned header.
		View h = LayoutInflater.from(getActivity()).inflate(R.layout.groupview,
				(ViewGroup) view.findViewById(R.id.llRootLayout), false);

		expandListView.setPinnedHeaderView(h);
		UtilityExpo.appendLogExpo("List Screen");
		return view;
	}
	
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Kept in the static fm so sameTabClicked can pop the stack later without needing the
		// activity.
		fm=getActivity().getFragmentManager();
	}

	@SuppressLint("NewApi")
	private void init() {
		// The application context is used for preferences, assets and the network task rather than
		// the activity.
		context = getActivity().getApplicationContext();
		preferences = context
				.getSharedPreferences(getString(R.string.pref), Context.MODE_PRIVATE);

		typefaceBold = Typeface.createFromAsset(context.getAssets(),
				getResources().getString(R.string.font_cabin_bold));

		for (int i = 0; i < TOTAL_ALPHA; i++)
			alphaTextView[i].setTypeface(typefaceBold);
		flagDelSel = true;
	}

	@SuppressLint("NewApi")
	@Override
	public void onResume() {
		super.onResume();
		// The order matters: init sets context and preferences, which getAllRowDown and pushLead
		// read, and databaseHandler must exist before either of them runs.
		init();
		databaseHandler = new DatabaseHandler(getActivity());
		updateAcquiredAttendees();
		pushLead();
	}
	
	@SuppressLint("NewApi")
	private void updateAcquiredAttendees() {
		// Empties the reused child lists before rebuilding, so a rebuild never shows the same
		// attendee twice.
		clearAllList();
		arrayChildOuters = getAllRowDown();
		// With no groups, the empty view replaces the list and the index. The adapter is then left
		// as it was.
		if (arrayChildOuters.size() == 0) {
			llEmptyView.setVisibility(View.VISIBLE);
			llListAndIndexer.setVisibility(View.GONE);
		} else {
			llEmptyView.setVisibility(View.GONE);
			llListAndIndexer.setVisibility(View.VISIBLE);

			// A null indicator removes the expand arrow, because the groups are always open.
			expandListView.setGroupIndicator(null);

			/*FOR INNER EXPANDABLE LIST*/
			mAdapter = new DownInnerDragNDropAdapter(getActivity(),arrayChildOuters);
			expandListView.setAdapter(mAdapter);
			// The adapter is given the list's scroll events too.
			expandListView.setOnScrollListener(mAdapter);

			int count = mAdapter.getGroupCount();
			int currentGroupNumber = 0;

			// Expands every group after the adapter is set. Together with the consumed group
			// clicks, this keeps every attendee visible.
			for (currentGroupNumber = 0; currentGroupNumber < count; currentGroupNumber++) {
				expandListView.expandGroup(currentGroupNumber);
				
			}
		}
	}

	/** CLEARING LISTS FOR EXPANDABLE LIST*/
	private void clearAllList() {
		// Clears the static group list before getAllRowDown returns a fresh one.
		arrayChildOuters.clear();
		downChildInnerListRecent.clear();
		downChildInnerList.clear();
		downChildInnerListA.clear();
		downChildInnerListB.clear();
		downChildInnerListC.clear();
		downChildInnerListD.clear();
		downChildInnerListE.clear();
		downChildInnerListF.clear();
		downChildInnerListG.clear();
		downChildInnerListH.clear();
		downChildInnerListI.clear();
		downChildInnerListJ.clear();
		downChildInnerListK.clear();
		downChildInnerListL.clear();
		downChildInnerListM.clear();
		downChildInnerListN.clear();
		downChildInnerListO.clear();
		downChildInnerListP.clear();
		downChildInnerListQ.clear();
		downChildInnerListR.clear();
		downChildInnerListS.clear();
		downChildInnerListT.clear();
		downChildInnerListU.clear();
		downChildInnerListV.clear();
		downChildInnerListW.clear();
		downChildInnerListX.clear();
		downChildInnerListY.clear();
		downChildInnerListZ.clear();
	}

	/** GETTING ALL DATA FROM DB AND MAKING LISTS**/
	@SuppressLint("NewApi")
	public ArrayList<DownChildOuter> getAllRowDown() {
		// A local list that shadows the static field. The caller assigns the result to the field.
		ArrayList<DownChildOuter> arrayChildOuters = new ArrayList<DownChildOuter>();
		try {
			ArrayList<Attendee> arrayList =databaseHandler.getAcquiredAttendees(1);
			int length = arrayList.size();
			if (length > 0) {
				for (int i = 0; i < length; i++) {
					Attendee attendee = arrayList.get(i);
					String firstCharacter = "";
					String character_f = "", character_l = "";
					
					// Example: first "ada", last "lovelace" gives "L". First "Ada", last "  "
					// gives "A". With both names blank, or with an initial such as a digit or "Ö",
					// the attendee falls to the "?" group.
					if(attendee.getLastName().trim().length()>0)
						character_l = String.valueOf(attendee.getLastName().trim().charAt(0)).toUpperCase();
					if(attendee.getFirstName().trim().length()>0)	
						character_f = String.valueOf(attendee.getFirstName().trim().charAt(0)).toUpperCase();
					
					if (!character_l.equalsIgnoreCase(""))
						firstCharacter = character_l;
					else if (!character_f.equalsIgnoreCase(""))
						firstCharacter = character_f;

					// Each letter case files the attendee under its own parent and child list.
					// add_attendee adds a parent to the result only the first time that parent
					// gets an attendee, so empty letters have no group.
					switch (firstCharacter) {
					case "A":
						arrayChildOuters = add_attendee(arrayChildOuters,
								downParentA, "A", downChildInnerListA, attendee);
						break;
					case "B":
						arrayChildOuters = add_attendee(arrayChildOuters,
								downParentB, "B", downChildInnerListB, attendee);
						break;
					case "C":
						arrayChildOuters = add_attendee(arrayChildOuters,
								downParentC, "C", downChildInnerListC, attendee);
						break;
					case "D":
						arrayChildOuters = add_attendee(arrayChildOuters,
								downParentD, "D", downChildInnerListD, attendee);
						break;
					case "E":
						arrayChildOuters = add_attendee(arrayChildOuters,
								downParentE, "E", downChildInnerListE, attendee);
						break;
					case "F":
						arrayChildOuters = add_attendee(arrayChildOuters,
								downParentF, "F", downChildInnerListF, attendee);
						break;
					case "G":
						arrayChildOuters = add_attendee(arrayChildOuters,
								downParentG, "G", downChildInnerListG, attendee);
						break;
					case "H":
						arrayChildOuters = add_attendee(arrayChildOuters,
								downParentH, "H", downChildInnerListH, attendee);
						break;
					case "I":
						arrayChildOuters = add_attendee(arrayChildOuters,
								downParentI, "I", downChildInnerListI, attendee);
						break;
					case "J":
						arrayChildOuters = add_attendee(arrayChildOuters,
								downParentJ, "J", downChildInnerListJ, attendee);
						break;
					case "K":
						arrayChildOuters = add_attendee(arrayChildOuters,
								downParentK, "K", downChildInnerListK, attendee);
						break;
					case "L":
						arrayChildOuters = add_attendee(arrayChildOuters,
								downParentL, "L", downChildInnerListL, attendee);
						break;
					case "M":
						arrayChildOuters = add_attendee(arrayChildOuters,
								downParentM, "M", downChildInnerListM, attendee);
						break;
					case "N":
						arrayChildOuters = add_attendee(arrayChildOuters,
								downParentN, "N", downChildInnerListN, attendee);
						break;
					case "O":
						arrayChildOuters = add_attendee(arrayChildOuters,
								downParentO, "O", downChildInnerListO, attendee);
						break;
					case "P":
						arrayChildOuters = add_attendee(arrayChildOuters,
								downParentP, "P", downChildInnerListP, attendee);
						break;
					case "Q":
						arrayChildOuters = add_attendee(arrayChildOuters,
								downParentQ, "Q", downChildInnerListQ, attendee);
						break;
					case "R":
						arrayChildOuters = add_attendee(arrayChildOuters,
								downParentR, "R", downChildInnerListR, attendee);
						break;
					case "S":
						arrayChildOuters = add_attendee(arrayChildOuters,
								downParentS, "S", downChildInnerListS, attendee);
						break;
					case "T":
						arrayChildOuters = add_attendee(arrayChildOuters,
								downParentT, "T", downChildInnerListT, attendee);
						break;
					case "U":
						arrayChildOuters = add_attendee(arrayChildOuters,
								downParentU, "U", downChildInnerListU, attendee);
						break;
					case "V":
						arrayChildOuters = add_attendee(arrayChildOuters,
								downParentV, "V", downChildInnerListV, attendee);
						break;
					case "W":
						arrayChildOuters = add_attendee(arrayChildOuters,
								downParentW, "W", downChildInnerListW, attendee);
						break;
					case "X":
						arrayChildOuters = add_attendee(arrayChildOuters,
								downParentX, "X", downChildInnerListX, attendee);
						break;
					case "Y":
						arrayChildOuters = add_attendee(arrayChildOuters,
								downParentY, "Y", downChildInnerListY, attendee);
						break;
					case "Z":
						arrayChildOuters = add_attendee(arrayChildOuters,
								downParentZ, "Z", downChildInnerListZ, attendee);
						break;
					// This catches an empty initial and every character outside A to Z.
					default:
						arrayChildOuters = add_attendee(arrayChildOuters,
								downParent, "?", downChildInnerList, attendee);
						break;
					}
				}
			}
			/*SHOWING RECENTLY MODIFIED ON TOP*/
			Collections.sort(arrayChildOuters);
			// The recent section is built only when the pref_rec preference is above zero and more
			// than two attendees were acquired. This arrayList is the local list from the top of the method,
			// not the field.
			if (preferences.getInt(getResources().getString(R.string.pref_rec),
					0) > 0 && arrayList.size()>2) {

				// Attendees put in the recent group stay in their letter group as well, so they
				// appear twice.
				ArrayList<Attendee> recentlyModifiedList=databaseHandler.getRecentlyModifiedAttendees();
				length = recentlyModifiedList.size();
				// at most three attendees modified after the last log date
				int addedCount = 0;
				// Entries are taken in the order the database returns them. Entries that fail the
				// date check don't count toward the three.
				for (int i = 0; i < length && addedCount < 3; i++) {
					// Both the modification date and the stored log date must match this pattern.
					// A date that fails to parse skips that entry, and a missing or malformed log
					// date makes every entry fail, so no recent group is added.
					SimpleDateFormat sdf = new SimpleDateFormat("M/d/yyyy hh:mm:ss a");
					try {
						Date d1 = sdf.parse(recentlyModifiedList.get(i).getDateMod());
						Date d2 = sdf.parse(preferences.getString(getResources().getString(R.string.pref_log_date),""));
						// Only modifications strictly after the stored log date qualify. An equal
						// timestamp is left out.
						if(d1.compareTo(d2) > 0)
						{
							// This runs after the sort, and add_recent_attendee inserts at index
							// 0, so the recent group is always first.
							arrayChildOuters = add_recent_attendee(
									arrayChildOuters, downParentRecent,
									"Recently Modified", downChildInnerListRecent, recentlyModifiedList.get(i));
							addedCount++;
						}
					} catch (ParseException e) {
						e.printStackTrace();
					}
				}
			}

		} catch (Exception e) {
			// Any other failure, such as a null name, ends the build early. The groups collected
			// so far are returned, possibly unsorted.
			e.printStackTrace();
			UtilityExpo.appendLogExpo("Crashed :104 "+e.getMessage());
		}

		return arrayChildOuters;
	}

	/** ADDING TO A SPECIFIC INNER LIST HELPER*/
	private ArrayList<DownChildOuter> add_attendee(
			ArrayList<DownChildOuter> arrayChildOuters,
			DownChildOuter parent, String header_title,
			ArrayList<DownChildInner> arrayChildInner, Attendee attendee) {
		// Example: first "Ann" and last "" give "Ann " as the display name. If both are blank, the
		// trimmed name is empty and "Badge: " plus the badge number is shown instead.
		String nameToShow = attendee.getFirstName() + " "
				+ attendee.getLastName();
		if (nameToShow.trim().equalsIgnoreCase("")) {
			nameToShow = "Badge: " + attendee.getBadgeNumber();
		}
		DownChildInner downChildInner = new DownChildInner(nameToShow,
				attendee.getCompany(), attendee.getBadgeNumber(),
				attendee.getSync());
		arrayChildInner.add(downChildInner);
		parent.setTitle(header_title);
		// Setting the same list object again is harmless. The parent simply keeps pointing at the
		// list that gains each new child.
		parent.setChildren(arrayChildInner);
		parent.setDeleteFlag(false);
		// Without this check, a second attendee with the same initial would add the group twice.
		if (!arrayChildOuters.contains(parent)) {
			arrayChildOuters.add(parent);
		}
		return arrayChildOuters;
	}
	
	/** ADDING TO RECENT LIST HELPER*/
	private ArrayList<DownChildOuter> add_recent_attendee(
			ArrayList<DownChildOuter> arrayChildOuters,
			DownChildOuter parent, String header_title,
			ArrayList<DownChildInner> arrayChildInner, Attendee attendee) {
		String nameToShow = attendee.getFirstName() + " "
				+ attendee.getLastName();
		if (nameToShow.trim().equalsIgnoreCase("")) {
			nameToShow = "Badge: " + attendee.getBadgeNumber();
		}
		DownChildInner downChildInner = new DownChildInner(nameToShow,
				attendee.getCompany(), attendee.getBadgeNumber(),
				attendee.getSync());
		arrayChildInner.add(downChildInner);
		parent.setTitle(header_title);
		parent.setChildren(arrayChildInner);
		parent.setDeleteFlag(false);
		if (!arrayChildOuters.contains(parent)) {
			// Unlike add_attendee, this inserts at the front so the recent group is the first one
			// shown.
			arrayChildOuters.add(0,parent);
		}
		return arrayChildOuters;
	}

	@SuppressLint("NewApi")
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tvBack:
			getActivity().onBackPressed();
			break;
		case R.id.settingsTextView:
			// Started through the activity with request code 1003, so the result goes to the
			// activity and not to this fragment.
			Intent intent = new Intent(UtilityExpo.context, SetingsActivity.class);
			getActivity().startActivityForResult(intent, 1003);
			break;
		default:
			String selected_alphabet = "";
			// Every other clickable view here is an index letter whose tag must be its index in
			// idTextView as a number string. A non-numeric tag makes parseInt throw.
			int selected_tag_index = Integer
					.parseInt((String) v.getTag());
			int total_groups = arrayChildOuters.size();
			boolean shouldFindGroup = false;
			// With no groups there is nothing to scroll to, so the search is skipped.
			if (total_groups < 1)
				shouldFindGroup = false;
			else
				shouldFindGroup = true;
			// walk back through the index until a letter with a group is found
			while (shouldFindGroup) {
				// Matches on the letter view's text and not its index, so the text must equal a
				// group title for the jump to work.
				TextView selected_textview = (TextView) getView()
						.findViewById(idTextView[selected_tag_index]);
				selected_alphabet = selected_textview.getText().toString();
				DownChildOuter mOuter = new DownChildOuter();
				for (int i = 0; i < total_groups; i++) {
					mOuter = arrayChildOuters.get(i);
					if (mOuter.getTitle().equals(selected_alphabet)) {
						expandListView.setSelectedGroup(i);
						shouldFindGroup = false;
						break;
					} else {
						// At the unknown-letter slot nothing earlier remains, so the search ends
						// even if no group matches. A match later in the same pass still selects
						// that group.
						if (selected_tag_index == 0) {
							shouldFindGroup = false;
						}
					}
				}
				// Example: the groups are A, C and F, and "D" (index 4) is tapped. No group is
				// titled "D", so the index drops to 3, and "C" is found and selected.
				if (shouldFindGroup && selected_tag_index > 0)
					selected_tag_index--;
			}
			break;
		}

	}

	@Override
	public void onPause() {
		super.onPause();
		// Cleared on pause so the flag is true only while a fragment is resumed.
		flagDelSel = false;
	}

	@SuppressLint("NewApi")
	@Override
	public void deleteAndRefresh(String badge_name) {
		// Only when the database reports the delete as prepared is the list rebuilt and the
		// single-badge push service started for that badge. Otherwise nothing changes.
		if(databaseHandler.deleteAttendeePrepare(badge_name))
		{
			updateAcquiredAttendees();
			mAdapter.notifyDataSetChanged();
			// The badge travels in the "badge_name" extra to SinglePushService.
			Intent mSinglePushIntent = new Intent(getActivity(), SinglePushService.class);
			mSinglePushIntent.putExtra("badge_name", badge_name);
			getActivity().startService(mSinglePushIntent);
		}

	}

	@Override
	public void refresh() {
		// Rebuilds from the database and then notifies the adapter, the same refresh
		// deleteAndRefresh does after a delete.
		updateAcquiredAttendees();
		mAdapter.notifyDataSetChanged();
	}

	@SuppressLint("NewApi")
	private void pushLead() {

		// Pushes start only if the database reports unsynced rows and the network is available.
		// Otherwise this resume sends nothing.
		if((databaseHandler.isNotSynced()) && (UtilityExpo.isNetworkAvailable(context))){
			arrayList.clear();
			// Replaces the queue with the current unsynced attendees and restarts the counter, so
			// each run walks the queue from the start.
			arrayList=databaseHandler.getNeedToSyncAttendees();
			noOfRequest=0;
			if(arrayList.size()>0)
				getRequest(arrayList.get(0));
		}
	}

	private void getRequest(Attendee attendee) {
		try {
			JSONArray jsonArray=new JSONArray();
			// Each request carries exactly one attendee, so exactly one success is expected back.
			lengthPush=1;

			// noOfRequest counts the requests of this run (pushLead starts it at 0) and doubles as
			// the index of the next attendee in arrayList, which resultPush uses to chain the next push.
			noOfRequest++;
			UtilityExpo.insertIntoLog(databaseHandler, "ActivityLogTypeButtonClick","Pushing "+noOfRequest+" attendees from dashboard" , "Pushing from Dashboard");

			// Holds only this request's badge, so badgePush index 0 lines up with the single
			// success that resultPush counts.
			badgePush.clear();
			JSONObject jsonObject=new JSONObject();
			badgePush.add(attendee.getBadgeNumber());
			jsonObject.put("reg_key", attendee.getRegKey());
			jsonObject.put("local_reg_key", attendee.getLocalRegKey());
			jsonObject.put("badgeNumber", attendee.getBadgeNumber());
			jsonObject.put("firstName", attendee.getFirstName());
			jsonObject.put("lastName", attendee.getLastName());
			jsonObject.put("company", attendee.getCompany());
			jsonObject.put("title", attendee.getTitle());
			jsonObject.put("address1", attendee.getAddress1());
			jsonObject.put("address2", attendee.getAddress2());
			jsonObject.put("city", attendee.getCity());
			jsonObject.put("state", attendee.getState());
			jsonObject.put("postalCode", attendee.getPostalCode());
			jsonObject.put("nation", attendee.getNation());
			jsonObject.put("workPhone", attendee.getWorkPhone());
			jsonObject.put("workPhoneExt", attendee.getWorkPhoneExt());
			jsonObject.put("faxNumber", attendee.getFaxNumber());
			jsonObject.put("mobilePhone", attendee.getMobilePhone());
			jsonObject.put("emailAddress", attendee.getEmailAddress());
			jsonObject.put("webURL", attendee.getWebURL());
			jsonObject.put("regType", attendee.getRegType());
			// The "NO_KEY" marker is stripped from the action codes before sending, and the rest
			// of the codes go unchanged.
			if(attendee.getActionCodes().contains("NO_KEY"))
			{
				jsonObject.put("actionCodes", attendee.getActionCodes().replace("NO_KEY", ""));
			}
			else
				jsonObject.put("actionCodes", attendee.getActionCodes());
			jsonObject.put("note", attendee.getNote());
			jsonObject.put("dateModified", attendee.getDateMod());
			jsonObject.put("dateCreated", attendee.getDateCre());
			jsonObject.put("active", attendee.getActive());
			
			jsonArray.put(jsonObject);
			
			// The form fields: the PushData method, a JSON reply, the stored auth token, and the
			// one-element attendee array.
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("method", "PushData"));
			nameValuePairs.add(new BasicNameValuePair("returnFormat", "json"));
			nameValuePairs.add(new BasicNameValuePair("authToken", preferences.getString(getResources().getString(R.string.pref_auth_id_value), "")));
			nameValuePairs.add(new BasicNameValuePair("pushArray", jsonArray.toString()));
			
			// This fragment is passed as the PushResponse that receives the reply.
			final AllAysncTask task = new AllAysncTask(context, 1, nameValuePairs, ListAllFragment.this);
		
			// The task starts after a one-second delay. Each chained push waits the same second.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					task.execute();
				}
			}, 1000);
		} catch (JSONException e) {
			// If the JSON cannot be built, no task is sent, so the chain stops here and the
			// remaining attendees wait for a later pushLead.
			e.printStackTrace();
		}

	}

	@SuppressLint("NewApi")
	@Override
	public void resultPush(String result) {
		try {
			int length;
			JSONObject jsonObjectParent = new JSONObject(result);
			// A reply without NUMBERSUCCESSFUL throws JSONException. The error is logged and the
			// chain stops.
			length = jsonObjectParent.getInt("NUMBERSUCCESSFUL");
			
			ContentValues values=new ContentValues();
			// A count other than the one sent leaves every row unsynced and ends the chain. Those
			// attendees come back in a later pushLead.
			if(length==lengthPush){
				for(int i=0;i<length;i++){	
					// Every success writes the current date as the last sync time and stamps it on
					// the row together with synced = 1.
					String date=UtilityExpo.getDate();
					SharedPreferences.Editor editor=preferences.edit();
					editor.putString(getResources().getString(R.string.pref_last_sync_value), date);
					editor.commit();
					
					values.put("dateSyned", date);
					values.put("synced", 1);
					// The lead update is logged once per reply, not once per attendee.
					if(i==0)
						databaseHandler.logUpdateLead();
					
					// The row is found by the badge sent in the same position. The values object
					// is reused, so each row gets the same two fields.
					databaseHandler.updateRow(context, values,badgePush.get(i));
					
				}

				UtilityExpo.insertIntoLog(databaseHandler, "ActivityLogTypeApiCall", "Success pushing "+length, "pushCustomers API Call");
				badgePush.clear();
				// Example with three queued attendees: pushLead sends index 0 and noOfRequest
				// becomes 1. Each success then sends index 1 and index 2. After the third reply, 3
				// < 3 fails and the chain ends.
				if(noOfRequest<arrayList.size())
					getRequest(arrayList.get(noOfRequest));
			}else
			{
				UtilityExpo.insertIntoLog(databaseHandler, "ActivityLogTypeApiCall", "Error", "Error occured while fetching data for attendees.");
			}
			

		} catch (JSONException e) {
			// A malformed reply is logged to both logs, and no further attendee is pushed.
			e.printStackTrace();
			UtilityExpo.appendLogExpo("Crashed :106 "+e.getMessage());
			UtilityExpo.insertIntoLog(databaseHandler, "ActivityLogTypeApiCall", "Error", "Error occured while fetching data for attendees.");

		}
		catch (Exception e) {
			e.printStackTrace();
			UtilityExpo.appendLogExpo("Crashed :107 "+e.getMessage());
		}
	}

	@Override
	public String getTagText() {
		return null;
	}

	@SuppressLint("NewApi")
	public void sameTabClicked() {
		try
		{
		
			// A null name with the inclusive flag pops every entry on the back stack. Failures
			// such as popping after state is saved are printed and ignored.
			fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public boolean onBackPressed() {
		return false;
	}

}
