/*
 * Shows the attendees that getAcquiredAttendees returns as an expandable list with A to Z headers,
 * a "?" group for names that start with no letter, an optional "Recently Modified" group on top
 * and a tappable letter index that jumps to a header. Each onResume runs init, opens a
 * DatabaseHandler, rebuilds the groups through getAllRowDown and add_attendee, and then starts
 * pushLead. pushLead sends attendees that still need sync one per request: getRequest builds the
 * request, and resultPush, on a full success, marks the row synced and calls getRequest for the
 * next one, with noOfRequest as the cursor. Deletes from the adapter come back through
 * deleteAndRefresh, which rebuilds the list and starts SinglePushService for that badge.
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
 * Serves three roles: click listener for the back label and the 27 index letters, Communicator for
 * the adapter's delete and refresh calls, and PushResponse callback that receives each push
 * result.
 */
public class CallListAllFragment extends BackHandledFragment implements
                                                            View.OnClickListener, DownInnerDragNDropAdapter.Communicator,
                                                            PushResponse {
    /**
     * llEmptyView and llListAndIndexer are shown one at a time: the empty view when no group was
     * built, and the list with its index otherwise.
     */
    private LinearLayout llEmptyView, llListAndIndexer;
    private TextView tvBack;

    private PinnedHeaderExpandableListView expandListView;

    /**
     * Static, so the adapter and the group list below are shared by every instance of this
     * fragment; updateAcquiredAttendees replaces both on each rebuild, except that an empty result
     * keeps the previous adapter.
     */
    private static DownInnerDragNDropAdapter mAdapter;

    /**
     * Set to true by init on each resume and to false in onPause, so it reads true only from init
     * until the next pause.
     */
    public static boolean flagDelSel = true;   // initially true

    private Context context;

    /**
     * Holds the groups the adapter shows; clearAllList empties it before getAllRowDown builds the
     * new list that replaces it.
     */
    private static ArrayList<DownChildOuter> arrayChildOuters = new ArrayList<DownChildOuter>();

    /**
     * Header for the "Recently Modified" group; add_recent_attendee puts it at index 0 of the
     * list.
     */
    private DownChildOuter downParentRecent = new DownChildOuter();

    private Typeface typefaceBold, typefaceReg;
    private SharedPreferences preferences;

    private DatabaseHandler databaseHandler;

    /**
     * 26 letters plus one slot at index 0 for the view with id unknownTextView.
     */
    private final int TOTAL_ALPHA = 26 + 1;
    /**
     * Index i of this array is the view for the i-th letter (1 is A, 26 is Z); onClick reads a
     * tapped view's tag as such an index and walks down from it.
     */
    private final int[] idTextView = {R.id.unknownTextView, R.id.aTextView,
            R.id.bTextView, R.id.cTextView, R.id.dTextView,
            R.id.eTextView, R.id.fTextView, R.id.gTextView,
            R.id.hTextView, R.id.iTextView, R.id.jTextView,
            R.id.kTextView, R.id.lTextView, R.id.mTextView,
            R.id.nTextView, R.id.oTextView, R.id.pTextView,
            R.id.qTextView, R.id.rTextView, R.id.sTextView,
            R.id.tTextView, R.id.uTextView, R.id.vTextView,
            R.id.wTextView, R.id.xTextView, R.id.yTextView,
            R.id.zTextView};
    /**
     * Filled in onCreateView from idTextView in the same order; init sets the bold typeface on
     * each entry.
     */
    private final TextView[] alphaTextView = new TextView[TOTAL_ALPHA];

    /**
     * One reusable header per letter, plus downParent for the "?" group. The objects live as long
     * as the fragment and are refilled on every rebuild; add_attendee sets title, children and
     * delete flag each time it adds to one.
     */
    private DownChildOuter downParent = new DownChildOuter(),
            downParentA = new DownChildOuter(),
            downParentB = new DownChildOuter(),
            downParentC = new DownChildOuter(),
            downParentD = new DownChildOuter(),
            downParentE = new DownChildOuter(),
            downParentF = new DownChildOuter(),
            downParentG = new DownChildOuter(),
            downParentH = new DownChildOuter(),
            downParentI = new DownChildOuter(),
            downParentJ = new DownChildOuter(),
            downParentK = new DownChildOuter(),
            downParentL = new DownChildOuter(),
            downParentM = new DownChildOuter(),
            downParentN = new DownChildOuter(),
            downParentO = new DownChildOuter(),
            downParentP = new DownChildOuter(),
            downParentQ = new DownChildOuter(),
            downParentR = new DownChildOuter(),
            downParentS = new DownChildOuter(),
            downParentT = new DownChildOuter(),
            downParentU = new DownChildOuter(),
            downParentV = new DownChildOuter(),
            downParentW = new DownChildOuter(),
            downParentX = new DownChildOuter(),
            downParentY = new DownChildOuter(),
            downParentZ = new DownChildOuter();
    /**
     * Child list of the recent group; clearAllList empties it along with the letter lists.
     */
    private ArrayList<DownChildInner> downChildInnerListRecent = new ArrayList<DownChildInner>();
    /**
     * Child lists paired one to one with the headers above; each header keeps a reference to its
     * list through setChildren, so clearAllList must empty them before a rebuild, or every refresh
     * would append the same attendees again.
     */
    private ArrayList<DownChildInner> downChildInnerList = new ArrayList<DownChildInner>(),
            downChildInnerListA = new ArrayList<DownChildInner>(),
            downChildInnerListB = new ArrayList<DownChildInner>(),
            downChildInnerListC = new ArrayList<DownChildInner>(),
            downChildInnerListD = new ArrayList<DownChildInner>(),
            downChildInnerListE = new ArrayList<DownChildInner>(),
            downChildInnerListF = new ArrayList<DownChildInner>(),
            downChildInnerListG = new ArrayList<DownChildInner>(),
            downChildInnerListH = new ArrayList<DownChildInner>(),
            downChildInnerListI = new ArrayList<DownChildInner>(),
            downChildInnerListJ = new ArrayList<DownChildInner>(),
            downChildInnerListK = new ArrayList<DownChildInner>(),
            downChildInnerListL = new ArrayList<DownChildInner>(),
            downChildInnerListM = new ArrayList<DownChildInner>(),
            downChildInnerListN = new ArrayList<DownChildInner>(),
            downChildInnerListO = new ArrayList<DownChildInner>(),
            downChildInnerListP = new ArrayList<DownChildInner>(),
            downChildInnerListQ = new ArrayList<DownChildInner>(),
            downChildInnerListR = new ArrayList<DownChildInner>(),
            downChildInnerListS = new ArrayList<DownChildInner>(),
            downChildInnerListT = new ArrayList<DownChildInner>(),
            downChildInnerListU = new ArrayList<DownChildInner>(),
            downChildInnerListV = new ArrayList<DownChildInner>(),
            downChildInnerListW = new ArrayList<DownChildInner>(),
            downChildInnerListX = new ArrayList<DownChildInner>(),
            downChildInnerListY = new ArrayList<DownChildInner>(),
            downChildInnerListZ = new ArrayList<DownChildInner>();

    /**
     * Number of attendees in the request in flight; getRequest always sends one, so it sets this
     * to 1, and resultPush counts the push as a success only when NUMBERSUCCESSFUL equals it.
     */
    private int lengthPush = 0;

    /**
     * Badges of the attendees in the request in flight, in send order; resultPush uses entry i to
     * mark the i-th successful row.
     */
    private ArrayList<String> badgePush = new ArrayList<String>();
    /**
     * Queue of attendees to push, loaded by pushLead; getAllRowDown declares a local of the same
     * name that hides this field.
     */
    ArrayList<Attendee> arrayList = new ArrayList<Attendee>();
    /**
     * It counts the requests of the current run; pushLead starts it at 0.
     */
    private int noOfRequest = 0;

    @SuppressLint("NewApi")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflated with a null parent, so layout_ attributes on the root element are not resolved
        // against container.
        View view = inflater.inflate(R.layout.activity_list_call_imm, null);
        tvBack = (TextView) view.findViewById(R.id.tvBack);
        tvBack.setOnClickListener(this);
        llEmptyView = (LinearLayout) view.findViewById(R.id.llEmptyView);
        llListAndIndexer = (LinearLayout) view.findViewById(R.id.llListAndIndexer);
        expandListView = (PinnedHeaderExpandableListView) view
                .findViewById(R.id.expandListView);
        // Returning true marks every group click as handled, so a tap never expands or collapses a
        // group; updateAcquiredAttendees expands all groups instead.
        expandListView
                .setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
                    @Override
                    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {

                        return true;
                    }
                });
        // Wires all 27 index views, including the one at index 0, to onClick.
        for (int i = 0; i < TOTAL_ALPHA; i++) {
            alphaTextView[i] = (TextView) view.findViewById(idTextView[i]);
            alphaTextView[i].setOnClickListener(this);
        }
        // The pinned header is inflated against llRootLayout only to resolve its layout params
        // (attachToRoot is false), then handed to the list view.
        View h = LayoutInflater.from(getActivity()).inflate(R.layout.groupview, (ViewGroup) view.findViewById(R.id.llRootLayout), false);
        expandListView.setPinnedHeaderView(h);
        UtilityExpo.appendLogExpo("List Screen");

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @SuppressLint("NewApi")
    private void init() {
        // The application context is also what pushLead's network check and the AllAysncTask
        // receive.
        context = getActivity().getApplicationContext();
        // The preferences opened here are read by getAllRowDown, onActivityResult, getRequest and
        // resultPush, so init has to run before any of them.
        preferences = context.getSharedPreferences(getString(R.string.pref), Context.MODE_PRIVATE);
        typefaceBold = Typeface.createFromAsset(context.getAssets(),
                getResources().getString(R.string.font_cabin_bold));
        for (int i = 0; i < TOTAL_ALPHA; i++) {
            alphaTextView[i].setTypeface(typefaceBold);
        }
        typefaceReg = Typeface.createFromAsset(context.getAssets(),
                getResources().getString(R.string.font_cabin_reg));
        tvBack.setTypeface(typefaceReg);

        // Sets the static flag again after onPause cleared it.
        flagDelSel = true;
    }

    @SuppressLint("NewApi")
    @Override
    public void onResume() {
        super.onResume();
        // Order matters: init sets context and preferences, and the handler must exist before the
        // list is built or the push starts, since both query it.
        init();
        databaseHandler = new DatabaseHandler(getActivity());
        updateAcquiredAttendees();
        // resultPush does not rebuild the list, so the sync state shown stays as read by the
        // rebuild above until the next rebuild.
        pushLead();
    }

    /**
     * This will update the Attendees.
     */
    @SuppressLint("NewApi")
    private void updateAcquiredAttendees() {

        // Empties the reused child lists before getAllRowDown refills them.
        clearAllList();
        arrayChildOuters = getAllRowDown();
        // An empty result shows only the empty view; no adapter is built and the list view keeps
        // whatever adapter it had.
        if (arrayChildOuters.size() == 0) {
            llEmptyView.setVisibility(View.VISIBLE);
            llListAndIndexer.setVisibility(View.GONE);
        } else {
            llEmptyView.setVisibility(View.GONE);
            llListAndIndexer.setVisibility(View.VISIBLE);
            expandListView.setGroupIndicator(null);

            // A new adapter is built over the fresh list on each non-empty rebuild, and it also
            // serves as the scroll listener.
            mAdapter = new DownInnerDragNDropAdapter(getActivity(), arrayChildOuters);

            expandListView.setAdapter(mAdapter);
            expandListView.setOnScrollListener(mAdapter);

            int totalGroupCount = mAdapter.getGroupCount();

            // Every group is expanded here because the group click listener blocks expanding by
            // tap.
            for (int currentGroupNumber = 0; currentGroupNumber < totalGroupCount; currentGroupNumber++) {
                expandListView.expandGroup(currentGroupNumber);
            }
        }

    }

    /**
     * Clears the static group list and all 28 child lists (recent, "?" and A to Z); the header
     * objects are kept and reused.
     */
    private void clearAllList() {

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

    /**
     * This method will fetch the attendees.
     *
     */
    @SuppressLint("NewApi")
    public ArrayList<DownChildOuter> getAllRowDown() {

        // Builds the groups in three steps: each attendee goes to the header of its key letter,
        // the list is sorted by DownChildOuter's natural order, and then the recent group, if any,
        // is put first.
        ArrayList<DownChildOuter> list = new ArrayList<DownChildOuter>();

        Attendee attendee;
        int length;
        String lastFirst;
        String firstLetter, lastLetter;
        try {
            // lead status 2: downloaded
            ArrayList<Attendee> arrayList = databaseHandler
                    .getAcquiredAttendees(2);
            length = arrayList.size();
            if (length > 0) {
                for (int i = 0; i < length; i++) {

                    // Reset for each attendee, so a letter from the previous row cannot carry
                    // over.
                    lastFirst = "";
                    firstLetter = "";
                    lastLetter = "";

                    attendee = arrayList.get(i);

                    // The letter is taken from the trimmed name, so a leading space does not put
                    // the name in the "?" group.
                    if (attendee.getLastName().trim().length() > 0)
                        lastLetter = String.valueOf(attendee.getLastName().trim()
                                .charAt(0)).toUpperCase();

                    if (attendee.getFirstName().trim().length() > 0)
                        firstLetter = String
                                .valueOf(
                                        attendee.getFirstName().trim().charAt(0))
                                .toUpperCase();

                    // The last name wins; the first name is used only when the last name is blank.
                    // Example: last name " smith" gives "S"; an empty last name and first name
                    // "anna" give "A"; both blank leave an empty key, which the switch sends to
                    // "?".
                    if (!lastLetter.equalsIgnoreCase(""))
                        lastFirst = lastLetter;
                    else if (!firstLetter.equalsIgnoreCase(""))
                        lastFirst = firstLetter;

                    // Any key outside A to Z, such as a digit or an accented capital, goes to the
                    // default "?" group. Example: last name "3M" gives key "3".
                    switch (lastFirst) {
                        case "A":

                            list = add_attendee(list, downParentA, "A",
                                    downChildInnerListA, attendee);
                            break;
                        case "B":

                            list = add_attendee(list, downParentB, "B",
                                    downChildInnerListB, attendee);
                            break;
                        case "C":

                            list = add_attendee(list, downParentC, "C",
                                    downChildInnerListC, attendee);
                            break;
                        case "D":

                            list = add_attendee(list, downParentD, "D",
                                    downChildInnerListD, attendee);
                            break;
                        case "E":

                            list = add_attendee(list, downParentE, "E",
                                    downChildInnerListE, attendee);
                            break;
                        case "F":

                            list = add_attendee(list, downParentF, "F",
                                    downChildInnerListF, attendee);
                            break;
                        case "G":

                            list = add_attendee(list, downParentG, "G",
                                    downChildInnerListG, attendee);
                            break;
                        case "H":

                            list = add_attendee(list, downParentH, "H",
                                    downChildInnerListH, attendee);
                            break;
                        case "I":

                            list = add_attendee(list, downParentI, "I",
                                    downChildInnerListI, attendee);
                            break;
                        case "J":

                            list = add_attendee(list, downParentJ, "J",
                                    downChildInnerListJ, attendee);
                            break;
                        case "K":

                            list = add_attendee(list, downParentK, "K",
                                    downChildInnerListK, attendee);
                            break;
                        case "L":

                            list = add_attendee(list, downParentL, "L",
                                    downChildInnerListL, attendee);
                            break;
                        case "M":

                            list = add_attendee(list, downParentM, "M",
                                    downChildInnerListM, attendee);
                            break;
                        case "N":

                            list = add_attendee(list, downParentN, "N",
                                    downChildInnerListN, attendee);
                            break;
                        case "O":

                            list = add_attendee(list, downParentO, "O",
                                    downChildInnerListO, attendee);
                            break;
                        case "P":

                            list = add_attendee(list, downParentP, "P",
                                    downChildInnerListP, attendee);
                            break;
                        case "Q":

                            list = add_attendee(list, downParentQ, "Q",
                                    downChildInnerListQ, attendee);
                            break;
                        case "R":

                            list = add_attendee(list, downParentR, "R",
                                    downChildInnerListR, attendee);
                            break;
                        case "S":

                            list = add_attendee(list, downParentS, "S",
                                    downChildInnerListS, attendee);
                            break;
                        case "T":

                            list = add_attendee(list, downParentT, "T",
                                    downChildInnerListT, attendee);
                            break;
                        case "U":

                            list = add_attendee(list, downParentU, "U",
                                    downChildInnerListU, attendee);
                            break;
                        case "V":

                            list = add_attendee(list, downParentV, "V",
                                    downChildInnerListV, attendee);
                            break;
                        case "W":

                            list = add_attendee(list, downParentW, "W",
                                    downChildInnerListW, attendee);
                            break;
                        case "X":

                            list = add_attendee(list, downParentX, "X",
                                    downChildInnerListX, attendee);
                            break;
                        case "Y":

                            list = add_attendee(list, downParentY, "Y",
                                    downChildInnerListY, attendee);
                            break;
                        case "Z":

                            list = add_attendee(list, downParentZ, "Z",
                                    downChildInnerListZ, attendee);
                            break;
                        default:
                            list = add_attendee(list, downParent, "?",
                                    downChildInnerList, attendee);
                            break;
                    }
                }
            }
        } catch (Exception e) {
            // An exception stops the loop, but the groups built so far are still sorted and
            // returned.
            e.printStackTrace();
            UtilityExpo.appendLogExpo("Crashed :71 " + e.getMessage());

        }

        // Sorting runs before the recent group is added, so that group stays at index 0 whatever
        // the sort order.
        Collections.sort(list);

        // The recent group is added only when the stored pref_rec value is above zero and the list
        // already holds more than two groups.
        if (preferences.getInt(getResources().getString(R.string.pref_rec), 0) > 0) {
            if (list.size() > 2) {
                ArrayList<Attendee> recentlyModifiedList = databaseHandler
                        .getRecentlyModifiedAttendees();

                length = recentlyModifiedList.size();

                SimpleDateFormat sdf;

                int j = 0;
                // j counts attendees added to the recent group, capping it at 3; entries not
                // modified after the stored log date are skipped and do not count.
                for (int i = 0; i < length && j < 3; i++) {
                    // Both dates are parsed as month/day/year with a 12-hour clock and an AM/PM
                    // marker.
                    sdf = new SimpleDateFormat("M/d/yyyy hh:mm:ss a");
                    try {
                        // compareTo above zero means this attendee's modification time is strictly
                        // later than the log date in preferences.
                        if (sdf.parse(recentlyModifiedList.get(i).getDateMod())
                                .compareTo(
                                        sdf.parse(preferences.getString(
                                                getResources().getString(R.string.pref_log_date),
                                                ""))) > 0) {
                            list = add_recent_attendee(list, downParentRecent,
                                    "Recently Modified", downChildInnerListRecent,
                                    recentlyModifiedList.get(i));
                            j++;
                        }
                    } catch (ParseException e) {
                        // A date that fails to parse skips only this attendee; the loop goes on
                        // with the next one.
                        e.printStackTrace();
                    }
                }
            }
        }

        return list;
    }

    /**
     * Appends one row for attendee to the given child list and sets up the header that owns it;
     * the header is added to list only when contains does not already find it there. The list
     * passed in is changed in place and returned.
     */
    private ArrayList<DownChildOuter> add_attendee(
            ArrayList<DownChildOuter> list, DownChildOuter downParent_,
            String headerTitle, ArrayList<DownChildInner> downChildInnerList_,
            Attendee attendee) {
        // The row text is "first last"; when both names are blank the trimmed text is empty and
        // the badge is shown instead. Example: empty names with badge 1234 give "Badge: 1234".
        String firstLast = attendee.getFirstName() + " "
                + attendee.getLastName();
        if (firstLast.trim().equalsIgnoreCase(""))
            firstLast = "Badge: " + attendee.getBadgeNumber();

        DownChildInner downChildInner = new DownChildInner(firstLast,
                attendee.getCompany(), attendee.getBadgeNumber(),
                attendee.getSync());

        downChildInnerList_.add(downChildInner);

        // Title and children are set on every call, which also restores a header reused from a
        // previous rebuild.
        downParent_.setTitle(headerTitle);
        downParent_.setChildren(downChildInnerList_);
        downParent_.setDeleteFlag(false);

        if (!list.contains(downParent_))
            list.add(downParent_);

        return list;
    }

    /**
     * Works like add_attendee, except that a header not yet in the list is inserted at index 0
     * instead of appended.
     */
    private ArrayList<DownChildOuter> add_recent_attendee(
            ArrayList<DownChildOuter> list, DownChildOuter downParent_,
            String headerTitle, ArrayList<DownChildInner> downChildInnerList_,
            Attendee attendee) {
        String firstLast = attendee.getFirstName() + " "
                + attendee.getLastName();
        if (firstLast.trim().equalsIgnoreCase(""))
            firstLast = "Badge: " + attendee.getBadgeNumber();

        DownChildInner downChildInner = new DownChildInner(firstLast,
                attendee.getCompany(), attendee.getBadgeNumber(),
                attendee.getSync());

        downChildInnerList_.add(downChildInner);

        downParent_.setTitle(headerTitle);
        downParent_.setChildren(downChildInnerList_);
        downParent_.setDeleteFlag(false);

        if (!list.contains(downParent_))
            list.add(0, downParent_);

        return list;
    }

    @SuppressLint("NewApi")
    @Override
    public void onClick(View v) {
        int selected_tag_index;
        String selected_alphabet;
        TextView selected_textview;
        DownChildOuter mOuter;

        // Handles the back label and the settings view; any other view falls through to the
        // index-letter lookup.
        switch (v.getId()) {
            case R.id.tvBack:
                getActivity().onBackPressed();
                break;
            case R.id.settingsTextView:
                // Request code 1003 is matched in onActivityResult.
                Intent settingsStringIntent = new Intent(UtilityExpo.context,
                        SetingsActivity.class);
                startActivityForResult(settingsStringIntent,
                        1003);

                break;
            default:
                boolean shouldFindGroup = true;
                // The view's tag must be a String holding a decimal index into idTextView; a
                // missing or non-numeric tag throws here.
                selected_tag_index = Integer.parseInt((String) v.getTag());
                int total_groups = arrayChildOuters.size();
                if (total_groups < 1) {
                    shouldFindGroup = false;
                }
                // walk back through the index until a letter with a group is found
                while (shouldFindGroup) {

                    // Each pass reads the letter shown by the view at the current index and looks
                    // for a group with exactly that title. Example: with groups A, C and E,
                    // tapping D finds nothing, steps down to C and selects group 1.
                    selected_textview = (TextView) getView().findViewById(
                            idTextView[selected_tag_index]);
                    selected_alphabet = selected_textview.getText().toString();
                    mOuter = new DownChildOuter();
                    for (int i = 0; i < total_groups; i++) {

                        mOuter = arrayChildOuters.get(i);
                        if (mOuter.getTitle().equals(selected_alphabet)) {
                            expandListView.setSelectedGroup(i);
                            shouldFindGroup = false;
                            break;
                        } else if (selected_tag_index == 0) {
                            shouldFindGroup = false;
                        }
                    }
                    if (shouldFindGroup) {
                        // The index moves down only while above 0, and at 0 the flag is already
                        // cleared, so the loop always ends.
                        if (selected_tag_index > 0) {
                            selected_tag_index -= 1;
                        }
                    }
                }
                break;

        }

    }

    @SuppressLint("NewApi")
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1003:
                // 99: logged out from settings
                if (resultCode == 99) {
                    // Calls UtilityExpo.reset on the shared context before opening SignInActivity.
                    UtilityExpo.reset(UtilityExpo.context);
                    final Intent intent = new Intent(UtilityExpo.context,
                            SignInActivity.class);

                    long scnExp = preferences.getLong(
                            getResources().getString(R.string.pref_scn_exp), 0);

                    // scnExp is compared with the current time in milliseconds; the warning extra
                    // is added only when it is set (non-zero) and already in the past.
                    if (scnExp != 0 && scnExp < new Date().getTime())
                        intent.putExtra("showWarn", "showWarn");

                    // CLEAR_TOP removes activities above an existing SignInActivity in the task,
                    // and finishing the host activity keeps back navigation from returning here.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    getActivity().finish();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cleared on pause; init sets it again on the next resume.
        flagDelSel = false;
    }

    @Override
    public boolean onBackPressed() {
        // Returns true in every case and changes no state.
        return true;
    }

    /** ----------- Communicator implementation -------------- **/
    // Remove an item from the list and update the list
    @SuppressLint("NewApi")
    @Override
    public void deleteAndRefresh(String badge_name) {

        // Only a successful deleteAttendeePrepare triggers the rebuild and the service; when it
        // returns false nothing changes on screen.
        if (databaseHandler.deleteAttendeePrepare(badge_name)) {
            // The rebuild makes a new adapter when groups remain, so the notify call below acts on
            // whichever adapter mAdapter holds afterwards.
            updateAcquiredAttendees();
            mAdapter.notifyDataSetChanged();

            // The service receives the badge under the extra key badge_name.
            Intent mSinglePushIntent = new Intent(getActivity(),
                    SinglePushService.class);
            mSinglePushIntent.putExtra("badge_name", badge_name);
            getActivity().startService(mSinglePushIntent);
        }
    }

    @Override
    public String getTagText() {
        // Returns null in every case.
        return null;
    }

    @Override
    public void refresh() {
        // Same rebuild as after a delete, without touching the database or starting the service.
        updateAcquiredAttendees();
        mAdapter.notifyDataSetChanged();

    }

    /** ------------- Fetch Records for the Sync Operation -------------- **/

    @SuppressLint("NewApi")
    private void pushLead() {
        // Runs only when the database reports unsynced rows and a network is available; otherwise
        // nothing is queued on this resume.
        if (databaseHandler.isNotSynced()
                && UtilityExpo.isNetworkAvailable(context)) {

            // The queue replaces any previous one and noOfRequest restarts at 0, so the chain
            // begins at the first attendee.
            arrayList = databaseHandler.getNeedToSyncAttendees();
            noOfRequest = 0;
            // Only the first attendee is sent here; resultPush sends each next one after a full
            // success.
            if (arrayList.size() > 0)
                getRequest(arrayList.get(0));
        }
    }

    /**
     * Sends one attendee as a one-element PushData request; the reply comes back to resultPush
     * through the PushResponse passed to AllAysncTask.
     */
    public void getRequest(Attendee attendee) {

        try {
            JSONArray pushArray = new JSONArray();
            JSONObject pushObject;

            // Set to 1 because the array below holds exactly one object.
            lengthPush = 1;
            // After this increment noOfRequest is the queue index of the next attendee. Example
            // with 3 queued: sending the first makes it 1, the second 2, the third 3, and
            // resultPush then stops because 3 is not below 3.
            noOfRequest++;

            // The log text carries the running request count, so the third request logs "Pushing 3
            // attendees from dashboard".
            UtilityExpo.insertIntoLog(databaseHandler,
                    "ActivityLogTypeButtonClick", "Pushing " + noOfRequest + " attendees from dashboard",
                    "Pushing from Dashboard");

            // Cleared so that index 0 holds this request's badge, which the loop in resultPush
            // reads.
            badgePush.clear();

            pushObject = new JSONObject();

            badgePush.add(attendee.getBadgeNumber());

            pushObject.put("reg_key", attendee.getRegKey());
            pushObject.put("local_reg_key", attendee.getLocalRegKey());
            pushObject.put("badgeNumber", attendee.getBadgeNumber());
            pushObject.put("firstName", attendee.getFirstName());
            pushObject.put("lastName", attendee.getLastName());
            pushObject.put("company", attendee.getCompany());
            pushObject.put("title", attendee.getTitle());
            pushObject.put("address1", attendee.getAddress1());
            pushObject.put("address2", attendee.getAddress2());
            pushObject.put("city", attendee.getCity());
            pushObject.put("state", attendee.getState());
            pushObject.put("postalCode", attendee.getPostalCode());
            pushObject.put("nation", attendee.getNation());
            pushObject.put("workPhone", attendee.getWorkPhone());
            pushObject.put("workPhoneExt", attendee.getWorkPhoneExt());
            pushObject.put("faxNumber", attendee.getFaxNumber());
            pushObject.put("mobilePhone", attendee.getMobilePhone());
            pushObject.put("emailAddress",
                    attendee.getEmailAddress());
            pushObject.put("webURL", attendee.getWebURL());
            pushObject.put("regType", attendee.getRegType());
            // Every "NO_KEY" substring is removed from the action codes sent; the attendee's own
            // value is left unchanged. Example: "ABC;NO_KEY" is sent as "ABC;".
            if (attendee.getActionCodes().contains("NO_KEY")) {
                pushObject.put("actionCodes", attendee.getActionCodes().replace(
                        "NO_KEY", ""));
            } else
                pushObject.put("actionCodes",
                        attendee.getActionCodes());
            pushObject.put("note", attendee.getNote());
            pushObject.put("dateModified", attendee.getDateMod());
            pushObject.put("dateCreated", attendee.getDateCre());
            pushObject.put("active", attendee.getActive());
            pushArray.put(pushObject);

            // Form parameters: method, returnFormat, the auth token from preferences, and the
            // one-element array as a JSON string.
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            nameValuePairs.add(new BasicNameValuePair("method",
                    "PushData"));
            nameValuePairs.add(new BasicNameValuePair(
                    "returnFormat", "json"));
            nameValuePairs.add(new BasicNameValuePair(
                    "authToken", preferences.getString(
                    getResources().getString(R.string.pref_auth_id_value),
                    "")));
            nameValuePairs.add(new BasicNameValuePair(
                    "pushArray", pushArray.toString()));

            // Built now with type 1 and this fragment as the PushResponse, but started only by the
            // delayed runnable below.
            final AllAysncTask task = new AllAysncTask(context, 1,
                    nameValuePairs, this);
            // The Handler is bound to the calling thread's Looper, and each task starts 1000 ms
            // after getRequest, which also spaces out requests in the chain.
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    task.execute();
                }
            }, 1000);
        } catch (JSONException e) {
            // A JSON failure drops this request and calls nothing further, so the chain ends here.
            e.printStackTrace();
        }
    }

    @SuppressLint("NewApi")
    @Override
    public void resultPush(String push) {
        // Parses the server reply; NUMBERSUCCESSFUL must equal lengthPush before any row is
        // marked, and only then does the chain continue.
        try {
            JSONObject object = new JSONObject(push);
            int sentSuccess;
            sentSuccess = object.getInt("NUMBERSUCCESSFUL");

            ContentValues updateValues = new ContentValues();
            // With lengthPush at 1 the loop body runs once, for badgePush.get(0).
            if (sentSuccess == lengthPush) {
                for (int i = 0; i < sentSuccess; i++) {
                    // The same date string is stored as the last sync time in preferences and as
                    // dateSyned on the row.
                    String date = UtilityExpo.getDate();
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString(
                            getResources().getString(R.string.pref_last_sync_value),
                            date);
                    editor.commit();
                    // updateValues is reused on each pass, but both keys are overwritten, so each
                    // row gets the current date and synced 1.
                    updateValues.put("dateSyned", date);
                    updateValues.put("synced", 1);
                    // logUpdateLead is called once per successful reply, not once per row.
                    if (i == 0)
                        databaseHandler.logUpdateLead();

                    databaseHandler.updateRow(context, updateValues,
                            badgePush.get(i));
                }
                UtilityExpo.insertIntoLog(databaseHandler,
                        "ActivityLogTypeApiCall", "Success pushing " + sentSuccess,
                        "pushCustomers API Call");

                // Badges are cleared before the next getRequest, which adds its own.
                badgePush.clear();
                // noOfRequest points at the next queued attendee; once it reaches the queue size
                // the chain ends.
                if (noOfRequest < arrayList.size())
                    getRequest(arrayList.get(noOfRequest));

            } else {
                // A partial or zero success count only logs an error: no row is marked and no
                // further request is sent in this run.
                UtilityExpo.insertIntoLog(databaseHandler,
                        "ActivityLogTypeApiCall", "Error",
                        "Error occured while fetching data for attendees.");
            }

        } catch (JSONException e) {
            // A reply that is not JSON or lacks NUMBERSUCCESSFUL lands here; it is written to both
            // logs and the chain stops.
            e.printStackTrace();
            UtilityExpo.appendLogExpo("Crashed :73 " + e.getMessage());
            UtilityExpo.insertIntoLog(databaseHandler,
                    "ActivityLogTypeApiCall", "Error",
                    "Error occured while fetching data for attendees.");

        } catch (Exception e) {
            // Any other failure is only written to the expo log, and no next request is sent from
            // here.
            e.printStackTrace();
            UtilityExpo.appendLogExpo("Crashed :74 " + e.getMessage());
        }

    }

}
