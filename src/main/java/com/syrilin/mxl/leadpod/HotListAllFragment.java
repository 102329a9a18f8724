/*
 * Shows the locally acquired attendees as an expandable list with one header per initial, plus a
 * 27-entry indexer that jumps to a letter's group, and pushes unsynced attendees to the server one
 * at a time. On each resume, init loads preferences and fonts, a new DatabaseHandler is made, the
 * list is rebuilt from the database, and the push chain starts. The rebuild reads both preferences
 * and the handler, so that order must hold. Grouping reuses one header object and one child list
 * per letter, plus a '?' group and a recent group, so every child list is cleared before each
 * rebuild. Pushing is a callback loop: getRequest sends one attendee and resultPush marks it
 * synced and sends the next, with noOfRequest, badgePush and arrayList as their shared state.
 */
package com.syrilin.mxl.leadpod;

import android.annotation.SuppressLint;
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
 * Communicator supplies the deleteAndRefresh and refresh callbacks, and PushResponse supplies
 * resultPush, which receives each push reply.
 */
public class HotListAllFragment extends BackHandledFragment implements
		View.OnClickListener, DownInnerDragNDropAdapter.Communicator,PushResponse {

	private TextView tvBack;
	private LinearLayout llEmptyView, llListAndIndexer;
	private PinnedHeaderExpandableListView expandListView;

	private Context context;
	private DatabaseHandler databaseHandler;
	private SharedPreferences preferences;

	private Typeface typefaceBold, typefaceReg;
	/**
	 * Static, so it is shared by every instance of this fragment. updateAcquiredAttendees replaces
	 * it with each rebuilt list, the adapter is built on it, and onClick searches it for the
	 * indexer target.
	 */
	private static ArrayList<DownChildOuter> arrayChildOuters = new ArrayList<DownChildOuter>();
	/**
	 * One reused group object per header: downParentRecent for the recent group, downParent for
	 * '?', and one for each letter. add_attendee keeps returning the same object for a letter, and
	 * that identity is what stops a letter from getting two groups.
	 */
	private DownChildOuter downParentRecent = new DownChildOuter();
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
	 * Child lists paired with the group objects above. They live across rebuilds, so clearAllList
	 * must empty every one before getAllRowDown fills them again, or each refresh would repeat
	 * every attendee.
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
	/**
	 * Slot 0 of the indexer is the '?' entry and slots 1 to 26 are A to Z, in the same order as
	 * idTextView.
	 */
	private final int TOTAL_ALPHA = 26 + 1; // Added 1 for "?"
	private final TextView[] alphaTextView = new TextView[TOTAL_ALPHA];
	/**
	 * onClick parses each indexer view's tag as an index into this array, so the tags must follow
	 * this order.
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
	 * Static like the list it shows. It is replaced only when a rebuild finds at least one group.
	 */
	private static DownInnerDragNDropAdapter mAdapter;
	/**
	 * True from init until onPause, so it holds while this fragment is resumed. It is public and
	 * static so other code can read it.
	 */
	public static boolean flagDelSel = true;

	/**
	 * Number of attendees in the current push request. getRequest always sends one, and resultPush
	 * marks rows synced only when the server's success count equals this value.
	 */
	private int lengthPush=0;
	/**
	 * Badge numbers of the current request, in the same order as its JSON array, so resultPush can
	 * map success index i to a database row.
	 */
	private ArrayList<String> badgePush = new ArrayList<String>();
	/**
	 * Pending attendees for the current push chain. getAllRowDown and the two add methods use a
	 * local or a parameter with this same name, which hides this field inside them.
	 */
	ArrayList<Attendee> arrayList=new ArrayList<Attendee>();
	private int noOfRequest=0;

	@Override
	@SuppressLint("NewApi")
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.activity_list_hot_pro, null);

		// Initialization
		tvBack = (TextView) view.findViewById(R.id.tvBack);
		tvBack.setOnClickListener(this);
		llEmptyView = (LinearLayout) view.findViewById(R.id.llEmptyView);
		llListAndIndexer = (LinearLayout) view
				.findViewById(R.id.llListAndIndexer);
		expandListView = (PinnedHeaderExpandableListView) view
				.findViewById(R.id.expandListView);
		// No Click on group Item
		expandListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v,
										int groupPosition, long id) {
				// Returning true consumes the tap, so the framework never expands or collapses a
				// group on click. updateAcquiredAttendees expands every group instead.
				return true;
			}
		});

		// Alphabet Indexer
		for (int i = 0; i < TOTAL_ALPHA; i++) {
			// Each indexer view gets this fragment as its listener, and its taps fall into the
			// default branch of onClick.
			alphaTextView[i] = (TextView) view.findViewById(idTextView[i]);
			alphaTextView[i].setOnClickListener(this);
		}

		// Inflated against llRootLayout only for its layout parameters. attachToRoot is false, so
		// the view is handed to the pinned list widget unattached.
		View headerPinnedLV = LayoutInflater.from(getActivity()).inflate(R.layout.groupview,
				(ViewGroup) view.findViewById(R.id.llRootLayout), false);
		expandListView.setPinnedHeaderView(headerPinnedLV);

		UtilityExpo.appendLogExpo("List Screen");

		return view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	// This is like setupviews
	@SuppressLint("NewApi")
	private void init() {
		// Called from onResume on every resume, so it must run before anything that reads
		// preferences or the fonts.
		context = getActivity().getApplicationContext();
		preferences = context.getSharedPreferences(getString(R.string.pref),
				Context.MODE_PRIVATE);

		// Alphabet Indexer
		typefaceBold = Typeface.createFromAsset(context.getAssets(),
				getResources().getString(R.string.font_cabin_bold));
		for (int i = 0; i < TOTAL_ALPHA; i++) {
			alphaTextView[i].setTypeface(typefaceBold);
		}

		typefaceReg = Typeface.createFromAsset(context.getAssets(),
				getResources().getString(R.string.font_cabin_reg));
		tvBack.setTypeface(typefaceReg);

		flagDelSel = true;

	}

	// This is like onFragmentVisible
	@SuppressLint("NewApi")
	@Override
	public void onResume() {
		super.onResume();
		// init comes first because getAllRowDown reads the preferences it loads.
		init();

		// A new handler is made on each resume. getAllRowDown, the push chain and deleteAndRefresh
		// all use this field, so it must be set before updateAcquiredAttendees.
		databaseHandler = new DatabaseHandler(getActivity());

		updateAcquiredAttendees();

		// Runs after the list is built. It sends nothing when there is no unsynced row or no
		// network.
		pushLead();

	}

	/**
	 * @category call getAllRowDown and set to ListView
	 */
	@SuppressLint({"InlinedApi", "NewApi"})
	private void updateAcquiredAttendees() {

		// Clear all the old data
		clearAllList();

		// Method call to get All Rows
		arrayChildOuters = getAllRowDown();

		// With no groups, the empty view replaces the list and the existing adapter is left as it
		// was.
		if (arrayChildOuters.size() == 0) {
			llEmptyView.setVisibility(View.VISIBLE);
			llListAndIndexer.setVisibility(View.GONE);
		} else {
			llEmptyView.setVisibility(View.GONE);
			llListAndIndexer.setVisibility(View.VISIBLE);

			expandListView.setGroupIndicator(null);// remove default indicator
			// Each non-empty rebuild gets a new adapter over the rebuilt list, and that adapter
			// also listens to scrolling.
			mAdapter = new DownInnerDragNDropAdapter(getActivity(),
					arrayChildOuters);
			expandListView.setAdapter(mAdapter);
			expandListView.setOnScrollListener(mAdapter);

			// expand all groups
			int totalGroupCount = mAdapter.getGroupCount();
			// Groups are expanded here because group taps are blocked in onCreateView. Without
			// this step the children would stay hidden.
			for (int currentGroupNumber = 0; currentGroupNumber < totalGroupCount; currentGroupNumber++) {
				expandListView.expandGroup(currentGroupNumber);
			}

		}

	}

	// Reset all list
	private void clearAllList() {
		// Empties the static list, which the previous adapter still points at.
		// updateAcquiredAttendees then swaps in the list that getAllRowDown returns.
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

	// Groups the acquired attendees by the initial of their name
	@SuppressLint("NewApi")
	public ArrayList<DownChildOuter> getAllRowDown() {

		// Local list of groups being built, which hides the field of the same name.
		ArrayList<DownChildOuter> arrayList = new ArrayList<DownChildOuter>();

		try {

			// This will check in database
			ArrayList<Attendee> acquiredAttendees = databaseHandler
					.getAcquiredAttendees(3);
			int lengthArr = acquiredAttendees.size();
			if (lengthArr > 0) {
				for (int i = 0; i < lengthArr; i++) {

					Attendee mAttendee = acquiredAttendees.get(i);

					// These stay empty when the trimmed name is blank, which sends the attendee to
					// the '?' group.
					String firstLetterLN = "";
					String firstLetterFN = "";
					String firstLetterTmp = "";

					// The first letter is read from the trimmed name, so a leading space does not
					// file the attendee under "?".
					if (mAttendee.getLastName().trim().length() > 0) {
						firstLetterLN = String.valueOf(
								mAttendee.getLastName().trim().charAt(0))
								.toUpperCase();
					}

					if (mAttendee.getFirstName().trim().length() > 0) {
						firstLetterFN = String.valueOf(
								mAttendee.getFirstName().trim().charAt(0))
								.toUpperCase();
					}

					// The last name wins over the first name. A last name of '  kay' gives 'K'
					// even if a first name exists, a blank last name falls back to the first
					// name's initial, and two blank names leave '' for the default branch.
					if (!firstLetterLN.equalsIgnoreCase("")) {
						// Lastname is present
						firstLetterTmp = firstLetterLN;
					} else if (!firstLetterFN.equalsIgnoreCase("")) {
						// Only Firstname is present
						firstLetterTmp = firstLetterFN;
					}

					// Any initial that is not A to Z after upper-casing, such as a digit, a symbol
					// or an accented letter, lands in the '?' group through the default branch.
					switch (firstLetterTmp) {

						case "A":
							arrayList = add_attendee(arrayList, downParentA, "A", downChildInnerListA, mAttendee);
							break;
						case "B":
							arrayList = add_attendee(arrayList, downParentB, "B", downChildInnerListB, mAttendee);
							break;
						case "C":
							arrayList = add_attendee(arrayList, downParentC, "C", downChildInnerListC, mAttendee);
							break;
						case "D":
							arrayList = add_attendee(arrayList, downParentD, "D", downChildInnerListD, mAttendee);
							break;
						case "E":
							arrayList = add_attendee(arrayList, downParentE, "E", downChildInnerListE, mAttendee);
							break;
						case "F":
							arrayList = add_attendee(arrayList, downParentF, "F", downChildInnerListF, mAttendee);
							break;
						case "G":
							arrayList = add_attendee(arrayList, downParentG, "G", downChildInnerListG, mAttendee);
							break;
						case "H":
							arrayList = add_attendee(arrayList, downParentH, "H", downChildInnerListH, mAttendee);
							break;
						case "I":
							arrayList = add_attendee(arrayList, downParentI, "I", downChildInnerListI, mAttendee);
							break;
						case "J":
							arrayList = add_attendee(arrayList, downParentJ, "J", downChildInnerListJ, mAttendee);
							break;
						case "K":
							arrayList = add_attendee(arrayList, downParentK, "K", downChildInnerListK, mAttendee);
							break;
						case "L":
							arrayList = add_attendee(arrayList, downParentL, "L", downChildInnerListL, mAttendee);
							break;
						case "M":
							arrayList = add_attendee(arrayList, downParentM, "M", downChildInnerListM, mAttendee);
							break;
						case "N":
							arrayList = add_attendee(arrayList, downParentN, "N", downChildInnerListN, mAttendee);
							break;
						case "O":
							arrayList = add_attendee(arrayList, downParentO, "O", downChildInnerListO, mAttendee);
							break;
						case "P":
							arrayList = add_attendee(arrayList, downParentP, "P", downChildInnerListP, mAttendee);
							break;
						case "Q":
							arrayList = add_attendee(arrayList, downParentQ, "Q", downChildInnerListQ, mAttendee);
							break;
						case "R":
							arrayList = add_attendee(arrayList, downParentR, "R", downChildInnerListR, mAttendee);
							break;
						case "S":
							arrayList = add_attendee(arrayList, downParentS, "S", downChildInnerListS, mAttendee);
							break;
						case "T":
							arrayList = add_attendee(arrayList, downParentT, "T", downChildInnerListT, mAttendee);
							break;
						case "U":
							arrayList = add_attendee(arrayList, downParentU, "U", downChildInnerListU, mAttendee);
							break;
						case "V":
							arrayList = add_attendee(arrayList, downParentV, "V", downChildInnerListV, mAttendee);
							break;
						case "W":
							arrayList = add_attendee(arrayList, downParentW, "W", downChildInnerListW, mAttendee);
							break;
						case "X":
							arrayList = add_attendee(arrayList, downParentX, "X", downChildInnerListX, mAttendee);
							break;
						case "Y":
							arrayList = add_attendee(arrayList, downParentY, "Y", downChildInnerListY, mAttendee);
							break;
						case "Z":
							arrayList = add_attendee(arrayList, downParentZ, "Z", downChildInnerListZ, mAttendee);
							break;
						default:
							// for special character
							arrayList = add_attendee(arrayList, downParent, "?", downChildInnerList, mAttendee);
							break;
					}

				}
			}

		} catch (Exception e) {
			// Any exception while reading rows is logged here, and the groups built before it are
			// still sorted and returned below.
			e.printStackTrace();
			UtilityExpo.appendLogExpo( "Crashed :100 "
					+ e.getMessage());
		}

		/**
		 * Sorting is used to put the record in alphabetical order
		 *
		 */
		Collections.sort(arrayList);

		// Gather array of modified name with date after last refresh
		if ((preferences.getInt(getResources().getString(R.string.pref_rec),
				0) > 0)
				&& arrayList.size() > 2) {
			// Runs only when the recent preference is above zero and there are more than two
			// groups. With only groups A and B, for example, no recent group is built.
			ArrayList<Attendee> recentlyModifiedList = databaseHandler
					.getRecentlyModifiedAttendees();
			int sizeOfRecentlyModifiedList = recentlyModifiedList.size();
			// Render top three entries of recentlyModifiedList
			int recentlyModifiedCount = 0;
			// At most three entries are added. Rows that fail to parse, or that are not newer than
			// the stored date, are skipped without counting, so the loop may read past the third
			// row.
			for (int i = 0; i < sizeOfRecentlyModifiedList
					&& recentlyModifiedCount < 3; i++) {
				String dateFiledMod = recentlyModifiedList.get(i)
						.getDateMod();
				// Both the row date and the stored date must match this pattern. A ParseException
				// from either one is caught per row, and that row is skipped.
				String pattern = "M/d/yyyy hh:mm:ss a";
				SimpleDateFormat sdf = new SimpleDateFormat(pattern);
				try {
					Date dateFieldMod = sdf.parse(dateFiledMod);
					Date dateSharedPref = sdf.parse(preferences.getString(
							getResources().getString(R.string.pref_log_date), ""));

					// compareTo above zero means strictly later, so a row modified exactly at the
					// stored time is not added.
					if (dateFieldMod.compareTo(dateSharedPref) > 0) {
						// New Addition - Recently Modified
						arrayList = add_recent_attendee(arrayList,
								downParentRecent, "Recently Modified",
								downChildInnerListRecent,
								recentlyModifiedList.get(i));
						recentlyModifiedCount++;
					}
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
		}

		return arrayList;
	}

	/**
	 * @param arrayList
	 * @param downParent
	 * @param header_title
	 * @param innerlist
	 * @param attendee
	 * @return the list of groups
	 * @category This will make a list of LIST
	 */
	private ArrayList<DownChildOuter> add_attendee(
			ArrayList<DownChildOuter> arrayList, DownChildOuter downParent,
			String header_title, ArrayList<DownChildInner> innerlist,
			Attendee attendee) {

		DownChildInner downChildInner;
		DownChildOuter outer;

		// First name 'x' with an empty last name gives 'x ', which is kept. The badge label is
		// used only when both names trim to empty.
		String name = attendee.getFirstName() + " " + attendee.getLastName();
		if (name.trim().equalsIgnoreCase("")) {
			name = "Badge: " + attendee.getBadgeNumber();
		}

		downChildInner = new DownChildInner(name, attendee.getCompany(),
				attendee.getBadgeNumber(), attendee.getSync());

		// Appends to the per-letter list and points the shared group object at it. The title and
		// delete flag are written again on every call with the same values.
		innerlist.add(downChildInner);
		outer = downParent;
		outer.setTitle(header_title);
		outer.setChildren(innerlist);
		outer.setDeleteFlag(false);

		// The group is the same object for every attendee of a letter, so contains finds it after
		// the first call and only the child list grows.
		if (!arrayList.contains(outer))
			arrayList.add(outer);

		return arrayList;
	}

	/**
	 * @param arrayList
	 * @param downParent
	 * @param header_title
	 * @param innerlist
	 * @param attendee
	 * @return to add recent modified contact
	 */
	private ArrayList<DownChildOuter> add_recent_attendee(
			ArrayList<DownChildOuter> arrayList, DownChildOuter downParent,
			String header_title, ArrayList<DownChildInner> innerlist,
			Attendee attendee) {

		DownChildInner downChildInner;
		DownChildOuter outer;

		// Builds the child row the same way add_attendee does, including the badge fallback for
		// blank names.
		String name = attendee.getFirstName() + " " + attendee.getLastName();
		if (name.trim().equalsIgnoreCase("")) {
			name = "Badge: " + attendee.getBadgeNumber();
		}

		downChildInner = new DownChildInner(name, attendee.getCompany(),
				attendee.getBadgeNumber(), attendee.getSync());

		innerlist.add(downChildInner);
		outer = downParent;
		outer.setTitle(header_title);
		outer.setChildren(innerlist);
		outer.setDeleteFlag(false);

		// Inserted at index 0 after getAllRowDown has sorted the letter groups, so the recent
		// group sits above them.
		if (!arrayList.contains(outer))
			arrayList.add(0, outer);

		return arrayList;
	}

	// ### ==== Click Events
	@SuppressLint("NewApi")
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.tvBack :
				getActivity().onBackPressed();
				break;
			// Request code 1003 is the one onActivityResult checks for the settings result.
			case R.id.settingsTextView :
				Intent intent = new Intent(UtilityExpo.context,
						SetingsActivity.class);
				startActivityForResult(intent, 1003);
				break;
			default :

				// ### onClick Indexer goto Alphabet group
				boolean shouldFindGroup = true;
				// The tag must be a string holding the view's index in idTextView; any other tag
				// throws here.
				int selected_tag_index = Integer.parseInt((String) v.getTag());
				int total_groups = arrayChildOuters.size();

				// With no groups the search is skipped entirely.
				if (total_groups < 1) {
					shouldFindGroup = false;
				}

				// Walk back through the index until a letter with a group is found
				while (shouldFindGroup) {
					// The letter is read from the indexer view's own text and compared with the
					// group titles. With groups A, C and F and a tap on D (index 4), D has no
					// group, the index drops to 3, C matches, and group 1 is selected.
					TextView selected_textview = (TextView) getView()
							.findViewById(idTextView[selected_tag_index]);
					String selected_alphabet = selected_textview.getText().toString();
					DownChildOuter mOuter = new DownChildOuter();
					for (int i = 0; i < total_groups; i++) {
						mOuter = arrayChildOuters.get(i);
						if (mOuter.getTitle().equals(selected_alphabet)) {
							expandListView.setSelectedGroup(i);
							shouldFindGroup = false;
							break;
						}
						// This is set inside the loop without a break, so at index 0 every group
						// is still compared before the walk stops, even when none matches.
						if (selected_tag_index == 0)
							shouldFindGroup = false;
					}
					if (shouldFindGroup && selected_tag_index > 0) {
						selected_tag_index--;
					}
				}

				break;
		}
	}

	// onActivityResult
	@SuppressLint("NewApi")
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
			case 1003 : {
				// Result code 99 from the settings screen resets state through UtilityExpo.reset
				// and returns to SignInActivity.
				if (resultCode == 99) {

					UtilityExpo.reset(UtilityExpo.context);
					Intent intent = new Intent(UtilityExpo.context,
							SignInActivity.class);

					long longScanDate = preferences.getLong(
							getResources().getString(R.string.pref_scn_exp), 0);
					// Zero is the default when the key is missing, and it is skipped. A stored
					// time earlier than now adds the showWarn extra.
					if (longScanDate != 0
							&& (longScanDate < ((new Date()).getTime()))) {
						intent.putExtra("showWarn", "showWarn");
					}

					// Clear activity backstack
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					// The hosting activity is finished after sign-in starts, so it does not remain
					// behind it.
					getActivity().finish();
				}
				break;
			}
			default :
				break;
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		flagDelSel = false;
	}

	@SuppressLint("NewApi")
	@Override
	public void deleteAndRefresh(String badge_name) {
		// Only when the database reports the delete as prepared is the list rebuilt and the badge
		// handed to SinglePushService under the extra 'badge_name'.
		if (databaseHandler.deleteAttendeePrepare(badge_name)) {
			updateAcquiredAttendees();
			// mAdapter is static. When the rebuilt list is empty no new adapter is made, so this
			// call notifies the adapter from the last non-empty rebuild.
			mAdapter.notifyDataSetChanged();
			// push the deletion through the single push service
			Intent mSinglePushIntent = new Intent(getActivity(),
					SinglePushService.class);
			mSinglePushIntent.putExtra("badge_name", badge_name);
			getActivity().startService(mSinglePushIntent);
		}
	}

	@Override
	public void refresh() {
		// Adapter callback that rebuilds the groups from the database the same way onResume does,
		// but without pushing.
		updateAcquiredAttendees();
		mAdapter.notifyDataSetChanged();

	}

	@Override
	public boolean onBackPressed() {
		return true;
	}

	@SuppressLint("NewApi")
	private void pushLead() {
		// Needs both an unsynced row and a network. The whole pending list is loaded once and
		// noOfRequest is reset, so getRequest and resultPush can walk it. With three pending
		// attendees, get(0) is sent first and each success sends the next; after the third success
		// noOfRequest is 3 and the chain stops.
		if (databaseHandler.isNotSynced()
				&& UtilityExpo.isNetworkAvailable(context)) {
			arrayList = databaseHandler.getNeedToSyncAttendees();
			noOfRequest = 0;

			if(arrayList.size()>0){
				getRequest(arrayList.get(0));
			}

		}

	}
	/**
	 * Builds a PushData request for one attendee and sends it. The reply arrives in resultPush,
	 * which calls this method again for the next attendee.
	 */
	public void getRequest(Attendee mAttendee){
		try {
			JSONObject jsonObject;

			JSONArray jsonArray = new JSONArray();

			// Always one, because the JSON array below holds a single attendee.
			lengthPush = 1;

			// noOfRequest counts the requests of this run (pushLead starts it at 0), and resultPush
			// uses it as the index of the next attendee. After the first request it is 1, so
			// arrayList.get(1) is pushed next.
			noOfRequest++;
						// The log text uses the running count, so the third request logs 'Pushing
						// 3 attendees'.
						UtilityExpo.insertIntoLog(databaseHandler,
								"ActivityLogTypeButtonClick", "Pushing " + noOfRequest + " attendees from dashboard",
										"Pushing from Dashboard");

			// Cleared so that index 0 is this attendee's badge when resultPush reads it.
			badgePush.clear();

			jsonObject = new JSONObject();

			badgePush.add(mAttendee.getBadgeNumber());

			jsonObject.put("reg_key", mAttendee.getRegKey());
			jsonObject.put("local_reg_key",mAttendee.getLocalRegKey());
			jsonObject.put("badgeNumber", mAttendee.getBadgeNumber());
			jsonObject.put("firstName", mAttendee.getFirstName());
			jsonObject.put("lastName", mAttendee.getLastName());
			jsonObject.put("company", mAttendee.getCompany());
			jsonObject.put("title", mAttendee.getTitle());
			jsonObject.put("address1", mAttendee.getAddress1());
			jsonObject.put("address2", mAttendee.getAddress2());
			jsonObject.put("city", mAttendee.getCity());
			jsonObject.put("state", mAttendee.getState());
			jsonObject.put("postalCode", mAttendee.getPostalCode());
			jsonObject.put("nation", mAttendee.getNation());
			jsonObject.put("workPhone", mAttendee.getWorkPhone());
			jsonObject.put("workPhoneExt", mAttendee.getWorkPhoneExt());
			jsonObject.put("faxNumber", mAttendee.getFaxNumber());
			jsonObject.put("mobilePhone", mAttendee.getMobilePhone());
			jsonObject.put("emailAddress", mAttendee.getEmailAddress());
			jsonObject.put("webURL", mAttendee.getWebURL());
			jsonObject.put("regType", mAttendee.getRegType());
			// Do not push NO_KEY
			if (mAttendee.getActionCodes().contains("NO_KEY")) {
				// replace removes every 'NO_KEY' substring but leaves its separators, so
				// 'A,NO_KEY' becomes 'A,'.
				jsonObject.put("actionCodes", mAttendee.getActionCodes()
						.replace("NO_KEY", ""));
			} else {
				jsonObject.put("actionCodes", mAttendee.getActionCodes());
			}

			// push edited notes
			jsonObject.put("note", mAttendee.getNote());
			jsonObject.put("dateModified", mAttendee.getDateMod());
			jsonObject.put("dateCreated", mAttendee.getDateCre());
			jsonObject.put("active", mAttendee.getActive());

			jsonArray.put(jsonObject);

			// Execute method
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs
					.add(new BasicNameValuePair("method", "PushData"));

			nameValuePairs.add(new BasicNameValuePair("returnFormat", "json"));

			// The token is read from preferences on every request, so a changed token applies to
			// the next attendee.
			nameValuePairs.add(new BasicNameValuePair("authToken", preferences
					.getString(getResources().getString(
							R.string.pref_auth_id_value), "")));

			nameValuePairs.add(new BasicNameValuePair("pushArray", jsonArray
					.toString()));

			// This fragment is passed as the PushResponse, so resultPush receives the reply.
			final AllAysncTask aAysncTask = new AllAysncTask(context,
					1, nameValuePairs, this);

			// The task starts about 1000 ms later, through a Handler bound to the Looper of the
			// thread that called getRequest.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {

					aAysncTask.execute();

				}
			}, 1000);

		} catch (JSONException e) {
			// On a JSON error nothing is sent, so the chain stops here until a later pushLead.
			e.printStackTrace();
			UtilityExpo.appendLogExpo("Crashed :101 "
					+ e.getMessage());
		}
	}
	@SuppressLint("NewApi")
	@Override
	public void resultPush(String result) {

		try {

			JSONObject reader = new JSONObject(result);

			// A reply that is not JSON, or that lacks NUMBERSUCCESSFUL, throws JSONException,
			// which logs an error and stops the chain.
			int resultLen = reader.getInt("NUMBERSUCCESSFUL");

			ContentValues values = new ContentValues();

			// Only a count equal to lengthPush, which is always 1, counts as success. A count of 0
			// goes to the error branch, the row is not marked here, and no further attendee is
			// sent.
			if (resultLen == lengthPush) {

				for (int i = 0; i < resultLen; i++) {

					// Last Sync Date
					String tmpCurrentDate = UtilityExpo.getDate();
					// The last-sync preference is rewritten with the current date on each pass.
					SharedPreferences.Editor editor = preferences.edit();
					editor.putString(getResources().getString(
							R.string.pref_last_sync_value), tmpCurrentDate);
					editor.commit();

					// The same ContentValues object is reused, so each updated row gets the
					// current dateSyned value and synced set to 1.
					values.put("dateSyned", tmpCurrentDate);

					// Set all the attendee as Pushed
					values.put("synced", 1);

					if (i == 0) {
						// Runs once per successful reply, before the first row update.
						databaseHandler.logUpdateLead();
					}

					// Update the table with the specified ContentValues.
					databaseHandler
							.updateRow(context, values, badgePush.get(i));
				}
				UtilityExpo
						.insertIntoLog(
								databaseHandler,
								"ActivityLogTypeApiCall",
								"Success pushing " + resultLen,
								"pushCustomers API Call");

				badgePush.clear();

				// Push the next pending attendee, if any
				if(noOfRequest<arrayList.size())
					getRequest(arrayList.get(noOfRequest));

			} else {
				UtilityExpo.insertIntoLog(databaseHandler,
						"ActivityLogTypeApiCall", "Error",
						"Error occured while fetching data for attendees.");
			}

		} catch (JSONException e) {
			e.printStackTrace();
			UtilityExpo.appendLogExpo( "Crashed :102 "
					+ e.getMessage());
			UtilityExpo.insertIntoLog(databaseHandler,
					"ActivityLogTypeApiCall", "Error",
					"Error occured while fetching data for attendees.");
		} catch (Exception e) {
			// Any other exception is only appended to the log, and no further attendee is sent.
			e.printStackTrace();
			UtilityExpo.appendLogExpo( "Crashed :103 "
					+ e.getMessage());
		}

	}

	@Override
	public String getTagText() {
		return null;
	}
}
