/*
 * Shows the intro pages in a ViewPager with a circle page indicator and records at creation that
 * the intro has been seen. The user leaves for SignInActivity by tapping Skip, or by a
 * right-to-left fling once the pager has reached position 4. The page listener sets flagOnLastPage
 * and the fling detector reads it.
 */
package com.syrilin.mxl.leadpod;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.syrilin.mxl.leadpod.utility.UtilityExpo;
import com.viewpagerindicator.CirclePageIndicator;
import com.viewpagerindicator.PageIndicator;

public class IntroActivity extends FragmentActivity {

    /**
     * Fling limits in pixels: at least 100 horizontally, no more than 250 vertically, and a
     * horizontal speed above 200 per second.
     */
    private static final int SWIPE_MIN_DISTANCE = 100;
    private static final int SWIPE_MAX_OFF_PATH = 250;
    private static final int SWIPE_THRESHOLD_VELOCITY = 200;
    private ViewPager mPager;
    private PageIndicator mIndicator;
    private IntroFragmentsAdapter mAdapter;
    private TextView tvSkip;
    /**
     * Set once the pager reports position 4 and never cleared, so swiping back still allows the
     * exit fling.
     */
    private boolean flagOnLastPage = false;
    private SharedPreferences preferences;
    private GestureDetector gestureDetector;
    private View.OnTouchListener gestureListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.intro_activity);
        init();
    }

    private void init() {
        preferences = getSharedPreferences(getResources().getString(R.string.pref), MODE_PRIVATE);
        mPager = (ViewPager) findViewById(R.id.pager);
        mIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
        tvSkip = (TextView) findViewById(R.id.tvSkip);
        mAdapter = new IntroFragmentsAdapter(getSupportFragmentManager());
        mPager.setAdapter(mAdapter);
        mIndicator.setViewPager(mPager);
        tvSkip.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Disabled so a second tap cannot start the sign-in screen twice.
                tvSkip.setEnabled(false);
                startMain();
            }
        });
        // Registered on the indicator, because the indicator takes the pager's page listener and
        // forwards events to this one.
        mIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // onPageScrolled reports the leftmost visible page, so this becomes true once the
                // page at index 4 is shown.
                if (position == 4)
                    flagOnLastPage = true;
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // Written at creation, so leaving the intro early still counts as seen.
        setPrefFlag();
        gestureDetector = new GestureDetector(this, new MyGestureDetector());
        gestureListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        };
        mPager.setOnTouchListener(gestureListener);
    }


    private void startMain() {

        (new Handler()).post(new Runnable() {

            @Override
            public void run() {
                Intent i = new Intent(IntroActivity.this,
                        SignInActivity.class);
                startActivity(i);
                finish();
            }
        });
    }

    private void setPrefFlag() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(getResources().getString(R.string.pref_intro), true);
        editor.commit();
    }

    class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                               float velocityY) {
            try {
                // A fling that drifts more than 250 pixels vertically is ignored.
                if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
                    return false;

                // right to left swipe
                if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE
                        && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    if (flagOnLastPage)
                        startMain();
                }

            } catch (Exception e) {
                e.printStackTrace();UtilityExpo.appendLogExpo("Crashed :"+104+" "+e.getMessage());
            }
            // Always false, so the fling is never reported as consumed.
            return false;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true from onDown lets the detector keep tracking the gesture until it can
            // report a fling.
            return true;
        }
    }
}
