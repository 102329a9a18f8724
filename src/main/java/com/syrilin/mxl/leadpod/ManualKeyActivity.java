/*
 * Lets the user type a badge key by hand. Pressing the keyboard's Done key on non-blank text
 * checks that each character is printable ASCII. A valid key is returned with result 98 and the
 * extras key and manualMode. An invalid one brings up an alert instead. Cancel and the back button
 * return result 99. Scan closes without setting a result, and Clear empties the field. The soft
 * keyboard is forced open on creation, and any dialog is dismissed on pause.
 */
package com.syrilin.mxl.leadpod;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.syrilin.mxl.leadpod.utility.UtilityExpo;

public class ManualKeyActivity extends Activity implements View.OnClickListener {
    private TextView clearTextView, scanTextView, cancelTextView;
    private EditText editText;
    private Dialog dialogUser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manual_key);
        clearTextView = (TextView) findViewById(R.id.clearTextView);
        cancelTextView = (TextView) findViewById(R.id.cancelTextView);
        scanTextView = (TextView) findViewById(R.id.scanTextView);
        editText = (EditText) findViewById(R.id.editText);
        clearTextView.setOnClickListener(this);
        cancelTextView.setOnClickListener(this);
        scanTextView.setOnClickListener(this);
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                // Trimmed, so input of only spaces counts as empty and is ignored.
                String s = editText.getText().toString().trim();
                // Only the Done action triggers a check. Other editor actions fall through.
                if (actionId == EditorInfo.IME_ACTION_DONE && !s.equalsIgnoreCase("")) {
                    if (isValidBadgeNumber(s) == true) {
                        Intent intent = new Intent();
                        intent.putExtra("key", s);
                        intent.putExtra("manualMode", true);
                        // 98 marks a typed key, as opposed to 99 for a cancel.
                        ManualKeyActivity.this.setResult(98, intent);
                        finish();
                    } else
                        showDialogMsg(false, getString(R.string.alertInvalidBadgeNumber), ManualKeyActivity.this);
                }
                // Returning false lets the default editor action handling run as well.
                return false;
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.clearTextView) {
            editText.setText("");
        } else if (v.getId() == R.id.cancelTextView) {
            setResult(99);
            finish();
        } else if (v.getId() == R.id.scanTextView) {
            // No result is set, so the caller gets the default RESULT_CANCELED.
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        setResult(99);
        finish();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Dismissed so that the dialog does not stay attached to a window that is going away.
        if (dialogUser != null) {
            if (dialogUser.isShowing())
                dialogUser.dismiss();
            dialogUser = null;
        }
    }

    /**
     * Valid only when every character's code is from 32 to 126. For example, "AB 12" and "AB~1"
     * pass. An empty string would pass, but the caller never sends one.
     */
    private boolean isValidBadgeNumber(String s) {
        boolean flag = false;
        int counter = 0;
        try {
            for (int i = 0; i < s.length(); i++) {
                char ch = s.charAt(i);
                int ascii = (int) ch;
                // For example, a tab (9) or 'é' (233) is not counted, so the count falls short of
                // the length and the check fails.
                if (ascii >= 32 && ascii <= 126) {
                    counter = counter + 1;
                }
            }
            if (counter == s.length())
                flag = true;
        } catch (Exception e) {
            e.printStackTrace();

        }
        return flag;
    }

    /**
     * Display Alert Dialog Box
     */
    private void showDialogMsg(boolean flag, String msg, Context context) {
        UtilityExpo.showDialogMsg(flag, msg, context);
    }
}
