/*
 * Shows one attendee's lead record in a fragment and prints it as a ticket on a Star printer.
 * onCreate loads the context, preferences, database handler and fonts that onCreateView and
 * onResume rely on, and the fragment lifecycle runs it first. onResume picks the attendee from the
 * arguments, either a parcel or a database lookup by badge name, and displayData fills the views,
 * lists matching action codes and scores completeness. The edit links swap in an
 * EditAttendeeFragment carrying an edit type. The print link builds the ticket bytes; a worker
 * thread then opens the port and picks a write path by firmware version, and a failed open leads
 * to a port picker that stores the choice in UtilityExpo.mPortName and prints again.
 */
package com.syrilin.mxl.leadpod;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.syrilin.mxl.leadpod.db.DatabaseHandler;
import com.syrilin.mxl.leadpod.models.ActionCode;
import com.syrilin.mxl.leadpod.models.Attendee;
import com.syrilin.mxl.leadpod.utility.UtilityExpo;
import com.starmicronics.stario.PortInfo;
import com.starmicronics.stario.StarIOPort;
import com.starmicronics.stario.StarIOPortException;
import com.starmicronics.stario.StarPrinterStatus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Serves as the click listener for the back, edit and print links, and onClick dispatches on the
 * view id.
 */
public class AttendeeDetailsActivity extends BackHandledFragment implements View.OnClickListener {
    private TextView dataTextView, tvBack, badgeTextView, tvTitle, tvEditContact, tvCompany, tvAddressLine1, tvAddressLine2, tvAddressLine3, tvContactOffice, tvContactFax, tvContactMobile, tvContactEmail, tvContactWebsite, tvQualifiersEmpty, tvNotesEmpty, tvEditQualifiers, tvEditNotes, tvQualifiersLabel, tvNotesLabel, tvContactLabel, tvAddressLabel, printTextView;
    private LinearLayout qualifLinearLayout;
    private SharedPreferences preferences;
    private Typeface typefaceBold, typefaceReg, typefaceItalic;
    private FrameLayout frameLayout;
    /**
     * Set on every onResume. The edit links pass it on as the badgeData parcel, and the print path
     * reads every ticket field from it.
     */
    private Attendee mSelectedAttendee;
    private DatabaseHandler databaseHandler;
    private Context context;
    /**
     * Built from the application context in onCreate and used only to inflate the qualifier rows
     * in displayData.
     */
    private LayoutInflater inflater;
    private ProgressBar dataProgressBar;
    private final String TAG = AttendeeDetailsActivity.class.getSimpleName();

    /**
     * When false, isPriorVersion skips the firmware query and returns false, so every job takes
     * the checked-block path. It starts true.
     */
    private boolean mCheckForVersion = true;
    /**
     * Read by getPortSettings: at its initial true the settings string is "mini;l", otherwise it
     * is "mini".
     */
    private boolean mRetry = true;

    /**
     * Only getCurrentTab is read from it, to choose the edit container id in onCreateView.
     */
    private HomeTabActivity home;
    /**
     * Badge name taken from the arguments in onResume, kept so the contact edit link can hand it
     * back as badgeName.
     */
    private String passingBadge = null;

    @Override
    @SuppressLint("NewApi")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null root, so the fragment framework attaches the returned view; the
        // layout's own root attributes are not merged with a parent.
        View view = inflater.inflate(R.layout.activity_attendeedetails, null);
        qualifLinearLayout = (LinearLayout) view.findViewById(R.id.qualifLinearLayout);
        dataProgressBar = (ProgressBar) view.findViewById(R.id.dataProgressBar);
        dataTextView = (TextView) view.findViewById(R.id.dataTextView);

        tvBack = (TextView) view.findViewById(R.id.tvBack);

        badgeTextView = (TextView) view.findViewById(R.id.badgeTextView);
        tvTitle = (TextView) view.findViewById(R.id.tvTitle);

        tvEditContact = (TextView) view.findViewById(R.id.tvEditContact);
        tvCompany = (TextView) view.findViewById(R.id.tvCompany);
        tvAddressLine1 = (TextView) view.findViewById(R.id.tvAddressLine1);
        tvAddressLine2 = (TextView) view.findViewById(R.id.tvAddressLine2);
        tvAddressLine3 = (TextView) view.findViewById(R.id.tvAddressLine3);
        tvContactOffice = (TextView) view.findViewById(R.id.tvContactOffice);
        tvContactFax = (TextView) view.findViewById(R.id.tvContactFax);
        tvContactMobile = (TextView) view.findViewById(R.id.tvContactMobile);
        tvContactEmail = (TextView) view.findViewById(R.id.tvContactEmail);
        tvContactWebsite = (TextView) view.findViewById(R.id.tvContactWebsite);

        tvQualifiersEmpty = (TextView) view.findViewById(R.id.tvQualifiersEmpty);
        tvNotesEmpty = (TextView) view.findViewById(R.id.tvNotesEmpty);

        tvEditQualifiers = (TextView) view.findViewById(R.id.tvEditQualifiers);
        tvEditNotes = (TextView) view.findViewById(R.id.tvEditNotes);

        tvAddressLabel = (TextView) view.findViewById(R.id.tvAddressLabel);
        tvContactLabel = (TextView) view.findViewById(R.id.tvContactLabel);
        tvQualifiersLabel = (TextView) view.findViewById(R.id.tvQualifiersLabel);
        tvNotesLabel = (TextView) view.findViewById(R.id.tvNotesLabel);

        printTextView = (TextView) view.findViewById(R.id.printTextView);

        //progress bar color.
        Rect bounds = dataProgressBar.getProgressDrawable().getBounds();
        dataProgressBar.setProgressDrawable(getResources().getDrawable(R.drawable.progress_blue));
        // Puts back the bounds read before the swap, so the blue drawable covers the same area as
        // the drawable it replaced.
        dataProgressBar.getProgressDrawable().setBounds(bounds);

        //set bold font.
        dataTextView.setTypeface(typefaceBold);

        //set regular font.
        tvTitle.setTypeface(typefaceReg);

        //set labels bold font.
        tvAddressLabel.setTypeface(typefaceBold);
        tvContactLabel.setTypeface(typefaceBold);
        tvQualifiersLabel.setTypeface(typefaceBold);
        tvNotesLabel.setTypeface(typefaceBold);

        printTextView.setTypeface(typefaceBold);

        tvBack.setTypeface(typefaceReg);

        badgeTextView.setTypeface(typefaceBold);

        tvEditContact.setTypeface(typefaceReg);
        tvCompany.setTypeface(typefaceReg);
        tvAddressLine1.setTypeface(typefaceReg);
        tvAddressLine2.setTypeface(typefaceReg);
        tvAddressLine3.setTypeface(typefaceReg);
        tvContactOffice.setTypeface(typefaceReg);
        tvContactFax.setTypeface(typefaceReg);
        tvContactMobile.setTypeface(typefaceReg);
        tvContactEmail.setTypeface(typefaceReg);
        tvContactWebsite.setTypeface(typefaceReg);
        tvQualifiersEmpty.setTypeface(typefaceItalic);
        tvEditQualifiers.setTypeface(typefaceReg);
        tvEditNotes.setTypeface(typefaceReg);

        tvBack.setOnClickListener(this);

        tvEditContact.setOnClickListener(this);
        tvEditQualifiers.setOnClickListener(this);
        tvEditNotes.setOnClickListener(this);

        printTextView.setOnClickListener(this);

        // Only this frame's id is used, as the container id for the edit transactions in onClick:
        // 100 on tab 0, 200 on tab 2. On any other tab it keeps the View default id.
        frameLayout = new FrameLayout(context);
        if (home.getCurrentTab() == 0) {
            frameLayout.setId(100);
        } else if (home.getCurrentTab() == 2) {
            frameLayout.setId(200);
        }

        // The print link appears only when the enable-print preference is true; a missing
        // preference counts as false.
        if(preferences.getBoolean(getResources().getString(R.string.pref_enable_print), false)) {
            printTextView.setVisibility(View.VISIBLE);
        } else {
            printTextView.setVisibility(View.GONE);
        }

        return view;
    }

    @Override
    @SuppressLint("NewApi")
    public void onResume() {
        //get details.
        super.onResume();
        // This runs on every resume, so coming back from an edit fragment through the back stack
        // reloads the attendee. When a badgeData parcel is present the database is not consulted
        // and the parcel's values are shown; otherwise selectAttendee looks the record up by
        // badgeName.
        Bundle bundle = getArguments();
        String badgeNo = bundle.getString("badgeName");
        passingBadge = badgeNo;
        Attendee attendee;
        if (bundle.getParcelable("badgeData") == null) {
            attendee = databaseHandler.selectAttendee(badgeNo);
            mSelectedAttendee = attendee;
            displayData(attendee, badgeNo);
        } else {
            attendee = bundle.getParcelable("badgeData");
            mSelectedAttendee = attendee;
            displayData(attendee, badgeNo);
        }
        //hide keyboard if shown.
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides any keyboard left open by an edit screen. tvBack serves only as a source for the
        // window token.
        imm.hideSoftInputFromWindow(tvBack.getWindowToken(), 0);
    }

    @Override
    @SuppressLint("NewApi")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Preferences, the database, the assets and the inflater all use the application context;
        // the dialogs use getActivity() because they need an activity window.
        context = getActivity().getApplicationContext();
        preferences = context.getSharedPreferences(getResources().getString(R.string.pref), Context.MODE_PRIVATE);
        databaseHandler = new DatabaseHandler(context);

        typefaceBold = Typeface.createFromAsset(context.getAssets(), getResources().getString(R.string.font_cabin_bold));
        typefaceReg = Typeface.createFromAsset(context.getAssets(), getResources().getString(R.string.font_cabin_reg));
        typefaceItalic = Typeface.createFromAsset(context.getAssets(), getResources().getString(R.string.font_cabin_mid_italic));

        inflater = LayoutInflater.from(context);

        home = new HomeTabActivity();
    }

    @SuppressLint("NewApi")
    private void displayData(Attendee attendee, String badgeNo) {
        // A null attendee leaves every view as inflated. Each string getter must return non-null,
        // because a null title or other field throws before the try block below. Views hidden with
        // GONE here are never set back to VISIBLE.
        if (attendee != null) {
            String fName = attendee.getFirstName();
            String lName = attendee.getLastName();

            // The badge view shows the name that the database returns for the badge number, not
            // the badge number itself.
            badgeTextView.setText(databaseHandler.getRecBadgeName(attendee.getBadgeNumber()));

            String sTitle = attendee.getTitle();
            if (sTitle.equalsIgnoreCase("")) {
                tvTitle.setVisibility(View.GONE);
            } else {
                tvTitle.setText(sTitle);
            }

            String sCmpny = attendee.getCompany();
            if (sCmpny.equalsIgnoreCase("")) {
                tvCompany.setVisibility(View.GONE);
            } else {
                tvCompany.setText(sCmpny);
            }

            String sAd1 = attendee.getAddress1();
            if (sAd1.equalsIgnoreCase("")) {
                tvAddressLine1.setVisibility(View.GONE);
            } else {
                tvAddressLine1.setText(sAd1);
            }

            String sAd2 = attendee.getAddress2();
            if (sAd2.equalsIgnoreCase("")) {
                tvAddressLine2.setVisibility(View.GONE);
            } else {
                tvAddressLine2.setText(sAd2);
            }

            // The separators are always present. With all three parts empty the string is ",  ",
            // which trims to "," and hides the line. With only the city empty it shows something
            // like ", CA 90210".
            String sAd3 = attendee.getCity() + ", " + attendee.getState() + " " + attendee.getPostalCode();
            if (sAd3.trim().equalsIgnoreCase(",")) {
                tvAddressLine3.setVisibility(View.GONE);
            } else {
                tvAddressLine3.setText(sAd3);
            }

            String completeAddress = sAd1 + sAd2 + sAd3;
            if (completeAddress.trim().equalsIgnoreCase(",")) {
                tvAddressLabel.setVisibility(View.GONE);
            }

            String sCont = attendee.getWorkPhone() + " " + attendee.getWorkPhoneExt();
            // The extension is always appended after a space, so a phone with no extension shows a
            // trailing space. The "unknown" text appears only when both parts are empty.
            if (sCont.trim().equalsIgnoreCase("")) {
                tvContactOffice.setText(getResources().getString(R.string.unknown));
            } else {
                tvContactOffice.setText(sCont);
            }

            String sFax = attendee.getFaxNumber();
            if (sFax.equalsIgnoreCase("")) {
                tvContactFax.setVisibility(View.GONE);
            } else {
                tvContactFax.setText(sFax + " " + getString(R.string.fax_label));
            }

            String sMob = attendee.getMobilePhone();
            if (sMob.equalsIgnoreCase("")) {
                tvContactMobile.setVisibility(View.GONE);
            } else {
                tvContactMobile.setText(sMob);
            }

            String sEmail = attendee.getEmailAddress();
            if (sEmail.equalsIgnoreCase("")) {
                tvContactEmail.setText(getResources().getString(R.string.unknown));
            } else {
                tvContactEmail.setText(sEmail);
            }

            String sWeb = attendee.getWebURL();
            if (sWeb.equalsIgnoreCase("")) {
                tvContactWebsite.setVisibility(View.GONE);
            } else {
                tvContactWebsite.setText(sWeb);
            }

            String sNote = attendee.getNote();
            // A non-empty note replaces the placeholder text and switches it to the regular dark
            // style. An empty note keeps the placeholder and styles it italic grey.
            if (!sNote.equalsIgnoreCase("")) {
                tvNotesEmpty.setText(sNote);
                tvNotesEmpty.setTypeface(typefaceReg);
                tvNotesEmpty.setTextColor(getResources().getColor(R.color.text_gray_dark));
            } else {
                tvNotesEmpty.setTypeface(typefaceItalic);
                tvNotesEmpty.setTextColor(getResources().getColor(R.color.oslo_grey));
            }

            try {
                //display all action codes.
                boolean isSet = false;
                ArrayList<ActionCode> actionCodesDetails = null;

                // The two flags select core, custom or all action codes. When both flags are false
                // the list stays null, no rows are added, and the empty-qualifiers label stays
                // visible.
                if (!UtilityExpo.FLAG_CUSTOM && UtilityExpo.FLAG_STANDARD)//only standard
                {
                    actionCodesDetails = databaseHandler.selectCoreActionCodesDetails();
                } else if (UtilityExpo.FLAG_CUSTOM && !UtilityExpo.FLAG_STANDARD) {
                    actionCodesDetails = databaseHandler.selectCustomActionCodesDetails();
                } else if (UtilityExpo.FLAG_CUSTOM && UtilityExpo.FLAG_STANDARD) {
                    actionCodesDetails = databaseHandler.selectAllActionCodesDetails();
                }

                int textColor = getResources().getColor(R.color.text_gray_dark);
                // Clears the rows from a previous onResume, so each resume does not stack
                // duplicates.
                qualifLinearLayout.removeAllViews();
                String sQua = attendee.getActionCodes();
                if (sQua != null && !sQua.equalsIgnoreCase("")) {
                    // The stored codes are a comma-separated key list, so "A1,B2" gives two keys.
                    // No trimming is done, so in "A1, B2" the second key is " B2" and matches
                    // nothing.
                    String sArrayQua[] = sQua.split(",");
                    int sLen = sArrayQua.length;

                    if (actionCodesDetails != null) {
                        // Rows come out in the order of actionCodesDetails, not in the attendee's
                        // key order. Keys are compared with equals, so case must match exactly.
                        for (int iCount = 0; iCount < actionCodesDetails.size(); iCount++) {
                            // A row is inflated for every known code, but only rows whose key
                            // matches are added to the layout.
                            View vQua = inflater.inflate(R.layout.qualifiers, null);
                            TextView textView = (TextView) vQua.findViewById(R.id.textView);

                            for (int jCount = 0; jCount < sLen; jCount++) {
                                if (actionCodesDetails.get(iCount).getKey().equals(sArrayQua[jCount])) {
                                    isSet = true;
                                    textView.setText(actionCodesDetails.get(iCount).getName());
                                    textView.setTypeface(typefaceReg);
                                    textView.setTextColor(textColor);
                                    qualifLinearLayout.addView(vQua);
                                }
                            }
                        }
                    }
                }

                // isSet only ever hides the empty label; it never shows the label again.
                if (isSet) {
                    tvQualifiersEmpty.setVisibility(View.GONE);
                }

                // completeness in percent, 20 per filled field
                int completeness = 0;
                // Each of the five checked fields adds 20. For example, a first name, last name
                // and email with no company and no mobile give 60, and the text reads "60"
                // followed by the complete suffix.
                if (!fName.trim().equalsIgnoreCase("")) {
                    completeness = completeness + 20;
                }
                if (!lName.trim().equalsIgnoreCase("")) {
                    completeness = completeness + 20;
                }
                if (!sCmpny.trim().equalsIgnoreCase("")) {
                    completeness = completeness + 20;
                }
                if (!sEmail.trim().equalsIgnoreCase("")) {
                    completeness = completeness + 20;
                }
                if (!sMob.trim().equalsIgnoreCase("")) {
                    completeness = completeness + 20;
                }
                dataProgressBar.setProgress(completeness);
                dataTextView.setText(String.valueOf(completeness) + getResources().getString(R.string.complete));
            } catch (Exception e) {
                // A failure anywhere in this block is logged to the app log, and the screen keeps
                // whatever was filled before it.
                e.printStackTrace();
                UtilityExpo.appendLogExpo("Crashed :67 " + e.getMessage());
            }
        }
    }

    @Override
    @SuppressLint("NewApi")
    public void onClick(View v) {
        FragmentTransaction ft;
        switch (v.getId()) {
            case R.id.tvBack:
                // Pops this fragment's own back stack entry, which shows the previous screen.
                getActivity().getFragmentManager().popBackStack();
                break;

            case R.id.printTextView:
                advanced_print();
                break;

            case R.id.tvEditContact:
                Bundle bundle = new Bundle();
                // Only the contact edit also passes badgeName and the tag "ATTENDEE_EDIT", so the
                // fragment manager can find this edit fragment by that tag later.
                bundle.putParcelable("badgeData", mSelectedAttendee);
                EditAttendeeFragment editAttendeeFragment = new EditAttendeeFragment();
                // The edit type follows the link: 1 for contact, 2 for qualifiers and 3 for notes.
                bundle.putInt(EditAttendeeFragment.EDIT_TYPE, 1);
                bundle.putString("badgeName", passingBadge);
                editAttendeeFragment.setArguments(bundle);
                ft = getActivity().getFragmentManager().beginTransaction();
                ft.replace(frameLayout.getId(), editAttendeeFragment, "ATTENDEE_EDIT");
                // The back stack entry lets back navigation return here, and onResume then reloads
                // the attendee.
                ft.addToBackStack(null);
                ft.commit();
                break;

            case R.id.tvEditQualifiers:
                Bundle bundle1 = new Bundle();
                bundle1.putParcelable("badgeData", mSelectedAttendee);
                EditAttendeeFragment editAttendeeFragment1 = new EditAttendeeFragment();
                bundle1.putInt(EditAttendeeFragment.EDIT_TYPE, 2);
                editAttendeeFragment1.setArguments(bundle1);
                ft = getActivity().getFragmentManager().beginTransaction();
                ft.replace(frameLayout.getId(), editAttendeeFragment1);
                ft.addToBackStack(null);
                ft.commit();
                break;

            case R.id.tvEditNotes:

                Bundle bundle2 = new Bundle();
                bundle2.putParcelable("badgeData", mSelectedAttendee);
                Fragment editAttendeeFragment2 = new EditAttendeeFragment();
                bundle2.putInt(EditAttendeeFragment.EDIT_TYPE, 3);
                editAttendeeFragment2.setArguments(bundle2);
                ft = getActivity().getFragmentManager().beginTransaction();
                ft.replace(frameLayout.getId(), editAttendeeFragment2);
                ft.addToBackStack(null);
                ft.commit();
                break;
        }
    }

    private String getPortName() {
        // Read on the worker thread at send time. A port chosen in search_port therefore applies
        // to the next advanced_print call.
        return UtilityExpo.mPortName;
    }

    private String getPortSettings() {
        String portSettings = "";

        if (mRetry == true) {
            portSettings = "mini" + ";l";
        } else {
            portSettings = "mini";
        }
        return portSettings;
    }

    private void CopyArray(byte[] srcArray, Byte[] cpyArray) {
        // Copies and boxes cpyArray.length entries, so the source must be at least that long.
        // Every caller sizes the target to the source's length.
        for (int index = 0; index < cpyArray.length; index++) {
            cpyArray[index] = srcArray[index];
        }
    }

    private byte[] convertFromListByteArrayTobyteArray(List<Byte> ByteArray) {
        byte[] byteArray = new byte[ByteArray.size()];

        for (int index = 0; index < byteArray.length; index++) {
            // A null element becomes 0. For example, the list [5, null] yields the bytes {5, 0}.
            if (ByteArray.get(index) == null) {
                byteArray[index] = 0;
            } else {
                byteArray[index] = ByteArray.get(index).byteValue();
            }
        }
        return byteArray;
    }

    /**
     * Runs on the worker thread started by advanced_print and blocks for up to the port timeouts.
     * Two ports are opened in turn: this one, and a second one inside isPriorVersion.
     */
    private void sendCommand(Context context, String portName, String portSettings, ArrayList<Byte> byteList) {

        StarIOPort port = null;
        try {
            // Waits up to 20000 ms for the port to open. A failure here has the message that the
            // catch below treats as a trigger for port search.
            port = StarIOPort.getPort(portName, portSettings, 20000, context);

            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // Older firmware has no checked block support, so the status is polled afterwards instead.
            if (isPriorVersion(portName, portSettings, context)) {
                // On the older path the whole command is written first, and
                // checkPrinterSendToComplete then polls status and waits for the printer to reply.
                byte[] commandToSendToPrinter = convertFromListByteArrayTobyteArray(byteList);
                port.writePort(commandToSendToPrinter, 0, commandToSendToPrinter.length);
                checkPrinterSendToComplete(port);

            } else {
                // The offline check comes before the write, so nothing is sent to a printer that
                // is already offline.
                StarPrinterStatus status = port.beginCheckedBlock();

                if (true == status.offline) {
                    throw new StarIOPortException("A printer is offline");
                }

                byte[] commandToSendToPrinter = convertFromListByteArrayTobyteArray(byteList);
                port.writePort(commandToSendToPrinter, 0, commandToSendToPrinter.length);

                port.setEndCheckedBlockTimeoutMillis(30000);// Change the timeout time of endCheckedBlock method.
                status = port.endCheckedBlock();

                // Only the first matching condition is reported, checked in the order cover,
                // paper, offline.
                if (true == status.coverOpen) {
                    throw new StarIOPortException("Printer cover is open");
                } else if (true == status.receiptPaperEmpty) {
                    throw new StarIOPortException("Receipt paper is empty");
                } else if (true == status.offline) {
                    throw new StarIOPortException("Printer is offline");
                }
            }

        } catch (final StarIOPortException e) {
            // Dialogs must run on the UI thread, so the failure is posted to the main looper. The
            // isAdded check drops it when the fragment has left its activity while the worker ran.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    if (!isAdded()) {
                        return;
                    }
                    // Matches "Failed to open port" after trimming and ignoring case, and opens
                    // the port picker. Any other message is shown as a plain dialog.
                    if (e.getMessage().trim().equalsIgnoreCase("Failed to open port")) {
                        search_port();
                    } else {
                        UtilityExpo.showDialogMsg(false, e.getMessage(), getActivity());
                    }
                }
            });
        } finally {
            // The port is released on success and on failure alike. A failed release is only
            // logged.
            if (port != null) {
                try {
                    StarIOPort.releasePort(port);
                } catch (StarIOPortException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Writes the two command bytes, checks the status, then busy-waits until readPort returns one
     * byte or 20000 ms pass. The status exceptions thrown in the inner try land in the inner
     * catch, which waits 500 ms and checks again. A cover, paper or offline condition therefore
     * fails the job only if it is still present after that pause.
     */
    private void checkPrinterSendToComplete(StarIOPort port)
            throws StarIOPortException {

        int TimeoutMillis = 20000;
        long timeStart;
        long timeCount = 0;
        byte[] commandToSendToPrinter = {0x1b, 0x76};
        byte[] commandToReadFromPrinter = new byte[1];

        try {
            try {
                port.writePort(commandToSendToPrinter, 0, commandToSendToPrinter.length);
                StarPrinterStatus status = port.retreiveStatus();

                if (true == status.coverOpen) {
                    throw new StarIOPortException("printer is cover open");
                } else if (true == status.receiptPaperEmpty) {
                    throw new StarIOPortException("paper is empty");
                } else if (true == status.offline) {
                    throw new StarIOPortException("printer is offline");
                }

                timeStart = System.currentTimeMillis();

                // This loop spins without sleeping and ends as soon as a single byte arrives. If
                // nothing arrives it ends after about 20000 ms.
                while (timeCount < TimeoutMillis && port.readPort(commandToReadFromPrinter, 0, 1) != 1) {
                    timeCount = System.currentTimeMillis() - timeStart;
                }

            } catch (StarIOPortException e) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e1) {
                    e.printStackTrace();
                }
                StarPrinterStatus status = port.retreiveStatus();

                if (true == status.coverOpen) {
                    throw new StarIOPortException("printer is cover open");
                } else if (true == status.receiptPaperEmpty) {
                    throw new StarIOPortException("paper is empty");
                } else if (true == status.offline) {
                    throw new StarIOPortException("printer is offline");
                }

                // The retry does not write the command bytes again. timeCount also carries over
                // from the first loop, so time already spent there counts toward the limit.
                timeStart = System.currentTimeMillis();

                while (timeCount < TimeoutMillis && port.readPort(commandToReadFromPrinter, 0, 1) != 1) {
                    timeCount = System.currentTimeMillis() - timeStart;
                }
            }
        } catch (StarIOPortException ex) {
            // Rethrows with the same message, so sendCommand shows the status text in its dialog.
            throw new StarIOPortException(ex.getMessage());
        }
    }

    /**
     * Returns true only when the firmware version reads below 2.0. Connection failure shows a
     * dialog and returns false. StarIO hands out the port sendCommand holds open, so sendCommand
     * releases it.
     */
    private boolean isPriorVersion(String portName, String portSettings,
                                   Context context) {
        boolean isPriorVersion = false;
        double baseVersion = 2.0;

        // When the check is switched off, the method returns false without opening a port.
        if (mCheckForVersion) {
            StarIOPort port = null;

            try {
                // Opens its own port with a 10000 ms timeout, then pauses 500 ms before querying
                // firmware information.
                port = StarIOPort.getPort(portName, portSettings, 10000, context);
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                String firmwareVersion = port.getFirmwareInformation().get("FirmwareVersion");
                // The version string is read as a decimal. "1.5" gives true, while "2.0" and "2.1"
                // give false, because the test is strictly less than 2.0.
                double version = Double.parseDouble(firmwareVersion);

                if (version < baseVersion) {
                    isPriorVersion = true;
                } else {
                    isPriorVersion = false;
                }

            } catch (StarIOPortException e) {
                // The dialog needs the activity's window, on the UI thread.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        if (!isAdded()) {
                            return;
                        }
                        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                        dialog.setNegativeButton("Ok", null);
                        AlertDialog alert = dialog.create();
                        alert.setTitle("Failure");
                        alert.setMessage("Failed to connect to printer");
                        alert.setCancelable(false);
                        alert.show();
                    }
                });
            }
        }
        return isPriorVersion;
    }

    @SuppressLint("NewApi")
    private void search_port() {
        // Runs on the UI thread, from the runnable that sendCommand posts. arrayDiscovery and
        // arrayPortName are filled in the same order, so a list index picks the matching PortInfo.
        ArrayList<PortInfo> arrayDiscovery = new ArrayList<>();
        ArrayList<String> arrayPortName = new ArrayList<>();

        try {
            List<PortInfo> BTPortList;
            // Only Bluetooth printers are searched, through the "BT:" target.
            BTPortList = StarIOPort.searchPrinter("BT:");

            for (PortInfo portInfo : BTPortList) {
                arrayDiscovery.add(portInfo);
            }

            arrayPortName = new ArrayList<>();
            for (PortInfo discovery : arrayDiscovery) {
                String portName = discovery.getPortName();
                // The MAC address line is added only when non-empty, and the model line only when
                // the MAC address is also present.
                if (!discovery.getMacAddress().equals("")) {
                    portName += "\n - " + discovery.getMacAddress();
                    if (!discovery.getModelName().equals("")) {
                        portName += "\n - " + discovery.getModelName();
                    }
                }
                arrayPortName.add(portName);
            }
        } catch (StarIOPortException e) {
            // A failed search leaves the list empty, and the dialog below then offers only the
            // text field.
            e.printStackTrace();
        }

        final EditText editPortName = new EditText(getActivity());

        // The dialog combines the discovered list with a free-text field. It cannot be cancelled
        // by touch or back, so only a button or a list item closes it.
        new AlertDialog.Builder(getActivity())
                .setIcon(R.drawable.ic_launcher)
                .setTitle("Please Select IP Address or Input Port Name")
                .setCancelable(false)
                .setView(editPortName)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(false);

                        // The typed text is stored exactly as entered, even when empty, and
                        // becomes the port name for every later print.
                        UtilityExpo.mPortName = editPortName.getText().toString();

                        Log.d(TAG, UtilityExpo.mPortName);

                        // Starts printing again. If this port also fails to open, sendCommand
                        // opens this dialog once more, and the cycle ends only on success or
                        // Cancel.
                        advanced_print();

                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    // Cancel does nothing else, so the current print is abandoned and the stored
                    // port name is unchanged.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .setItems(arrayPortName.toArray(new String[0]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Stores the discovered port name itself, without the MAC address and
                        // model text shown in the list.
                        UtilityExpo.mPortName = arrayDiscovery.get(which).getPortName();
                        Log.d(TAG, UtilityExpo.mPortName);

                        advanced_print();

                    }
                })
                .show();

    }

    private void advanced_print() {

        ArrayList<Byte> printtextByteList;
        // The bytes are built on the calling thread before the worker starts, so they reflect
        // mSelectedAttendee as it is at the click. The port name and settings are read later, on
        // the worker.
        printtextByteList = getPrintTextByteList();
        // The port waits run on a worker thread; its dialogs are posted to the UI thread.
        new Thread(new Runnable() {
            public void run() {
                sendCommand(context, getPortName(), getPortSettings(), printtextByteList);
            }
        }).start();
    }

    @SuppressLint("NewApi")
    private ArrayList<Byte> getPrintTextByteList() {
        ArrayList<Byte> tempList = new ArrayList<Byte>();
        byte[] OutputByteBuffer;
        Byte[] TempList;

        String data = "";
        // With no attendee, or with an empty badge number, the list comes back empty and nothing
        // but the port handling takes place.
        boolean isBadgeEmpty = mSelectedAttendee == null || mSelectedAttendee.getBadgeNumber().equalsIgnoreCase("");
        try {

            if (!isBadgeEmpty && mSelectedAttendee != null) {
                tempList.addAll(Arrays.asList(new Byte[]{0x1d, 0x57, 0x40, 0x32}));
                // The command groups ending in 0x01 come before the header, the Qualifiers heading
                // and the Notes heading. The groups ending in 0x00 come before the contact block,
                // the action names and the note text.
                tempList.addAll(Arrays.asList(new Byte[]{0x1b, 0x61, 0x01}));
                // Header values come from preferences and default to empty. The "Company" line
                // holds the pref_user value, not the attendee's company.
                data = preferences.getString(getResources().getString(R.string.pref_show), "");
                data += "\nCompany: "+preferences.getString(getResources().getString(R.string.pref_user), "");
                // The modification date is reformatted by UtilityExpo.getFormattedDate using the
                // two patterns shown.
                data += "\nAcquired: "+ UtilityExpo.getFormattedDate("MM/dd/yy HH:mm a", "M/d/yyyy hh:mm:ss a", mSelectedAttendee.getDateMod());
                data += "\nBadge#: " + mSelectedAttendee.getBadgeNumber();
                // getBytes uses the platform default charset, which is UTF-8 on Android, so each
                // non-ASCII character becomes several bytes.
                OutputByteBuffer = data.getBytes();

                TempList = new Byte[OutputByteBuffer.length];
                CopyArray(OutputByteBuffer, TempList);
                tempList.addAll(Arrays.asList(TempList));

                data = "";

                data += "\n";
                OutputByteBuffer = data.getBytes();
                TempList = new Byte[OutputByteBuffer.length];
                CopyArray(OutputByteBuffer, TempList);
                tempList.addAll(Arrays.asList(TempList));

                tempList.addAll(Arrays.asList(new Byte[]{0x1b, 0x61, 0x00}));
                data = "";

                // The name line is printed when either part is present. With only a last name of
                // "Lee" it prints " Lee".
                if (mSelectedAttendee.getFirstName().length() > 0 || mSelectedAttendee.getLastName().length() > 0) {
                    data += "\n" + mSelectedAttendee.getFirstName() + " " + mSelectedAttendee.getLastName();
                }

                if (mSelectedAttendee.getTitle().length() > 0) {
                    data += "\n" + mSelectedAttendee.getTitle();
                }

                if (mSelectedAttendee.getCompany().length() > 0) {
                    data += "\n" + mSelectedAttendee.getCompany();
                }

                if (mSelectedAttendee.getAddress1().length() > 0) {
                    data += "\n" + mSelectedAttendee.getAddress1();
                }

                if (mSelectedAttendee.getAddress2().length() > 0) {
                    data += "\n" + mSelectedAttendee.getAddress2();
                }

                if (mSelectedAttendee.getCity().length() > 0 || mSelectedAttendee.getState().length() > 0 || mSelectedAttendee.getPostalCode().length() > 0) {
                    // The printed city line uses two comma separators, unlike the screen.
                    // "Austin", "TX" and an empty postal code print as "Austin, TX, ".
                    data += "\n" + mSelectedAttendee.getCity() + ", " + mSelectedAttendee.getState() + ", " + mSelectedAttendee.getPostalCode();
                }

                if (mSelectedAttendee.getWorkPhone().length() > 0) {
                    data += "\nW: " + mSelectedAttendee.getWorkPhone();
                }

                if (mSelectedAttendee.getMobilePhone().length() > 0) {
                    data += "\nM: " + mSelectedAttendee.getMobilePhone();
                }

                if (mSelectedAttendee.getFaxNumber().length() > 0) {
                    data += "\nF: " + mSelectedAttendee.getFaxNumber();
                }

                if (mSelectedAttendee.getEmailAddress().length() > 0) {
                    data += "\n" + mSelectedAttendee.getEmailAddress();
                }

                OutputByteBuffer = data.getBytes();

                TempList = new Byte[OutputByteBuffer.length];
                CopyArray(OutputByteBuffer, TempList);
                tempList.addAll(Arrays.asList(TempList));

                tempList.addAll(Arrays.asList(new Byte[]{0x1b, 0x61, 0x01}));
                data = "";

                data += "\nQualifiers";
                data += "\n--------------------------------";
                OutputByteBuffer = data.getBytes();
                TempList = new Byte[OutputByteBuffer.length];
                CopyArray(OutputByteBuffer, TempList);
                tempList.addAll(Arrays.asList(TempList));
                // Action names are looked up only when the attendee has codes. With no codes, only
                // the heading and the rule print.
                if (mSelectedAttendee.getActionCodes().length() > 0) {
                    tempList.addAll(Arrays.asList(new Byte[]{0x1b, 0x61, 0x00}));
                    data = "";

                    data += databaseHandler.getActionNamesFromId(mSelectedAttendee.getActionCodes());
                    OutputByteBuffer = data.getBytes();
                    TempList = new Byte[OutputByteBuffer.length];
                    CopyArray(OutputByteBuffer, TempList);
                    tempList.addAll(Arrays.asList(TempList));
                }
                tempList.addAll(Arrays.asList(new Byte[]{0x1b, 0x61, 0x01}));
                data = "";

                data += "\n\nNotes";
                data += "\n--------------------------------";
                if (mSelectedAttendee.getNote().length() > 0) {
                    Log.d(TAG, "notes available");
                } else {
                    Log.d(TAG, "notes not available");
                    // With no note, three blank lines follow the rule. With a note, the note
                    // itself is followed by three newlines, so the ticket ends with the same feed
                    // either way.
                    data += "\n\n\n";
                }
                OutputByteBuffer = data.getBytes();
                TempList = new Byte[OutputByteBuffer.length];
                CopyArray(OutputByteBuffer, TempList);
                tempList.addAll(Arrays.asList(TempList));

                if (mSelectedAttendee.getNote().length() > 0) {
                    tempList.addAll(Arrays.asList(new Byte[]{0x1b, 0x61, 0x00}));
                    data = "";

                    data += "\n" + mSelectedAttendee.getNote() + "\n\n\n";
                    OutputByteBuffer = data.getBytes();
                    TempList = new Byte[OutputByteBuffer.length];
                    CopyArray(OutputByteBuffer, TempList);
                    tempList.addAll(Arrays.asList(TempList));
                }

            }
        } catch (Exception e) {
            // On any failure the partly built list is still returned, so a partial ticket can
            // print.
            e.printStackTrace();
            UtilityExpo.appendLogExpo("Crashed :68 " + e.getMessage());
            Log.d("Main", "Exe " + e.getMessage());
        }
        return tempList;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public String getTagText() {
        return null;
    }

    @Override
    public boolean onBackPressed() {
        // Returns true for every back press. tvBack is the path in this class that pops the back
        // stack.
        return true;
    }

}
