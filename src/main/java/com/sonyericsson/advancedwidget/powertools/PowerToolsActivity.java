/*
 * Hosts the expanded Power Tools view in a window that dims what lies behind it. Each lifecycle
 * step goes to the superclass first and then to the view. Back is handed to the view instead of
 * finishing the activity at once.
 */
package com.sonyericsson.advancedwidget.powertools;

import android.os.Bundle;
import android.view.WindowManager;

import com.sonyericsson.expandablewidget.ExpandedActivity;

/**
 * The expanded Power Tools, opened from the collapsed widget over the dimmed home screen.
 */
public class PowerToolsActivity extends ExpandedActivity {

    private static final float DIM_AMOUNT = 0.5f;
    private PowerToolsExpandedView mView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // dimAmount only takes effect while FLAG_DIM_BEHIND is set, so the flag is added before
        // dimBackground is called.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        dimBackground(DIM_AMOUNT);
        mView = new PowerToolsExpandedView(this);
        // The view shows its own highlight instead of the system's.
        mView.setDefaultFocusHighlightEnabled(false);
        setContentView(mView);
    }

    /**
     * The changed attributes are written back with setAttributes, which applies the new dimAmount.
     * A value of 0 leaves the backdrop undimmed and 1 makes it fully dark, so 0.5 darkens it
     * halfway.
     */
    public void dimBackground(float amount) {
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.dimAmount = amount;
        getWindow().setAttributes(params);
    }

    @Override
    protected void onStart() {
        super.onStart();
        mView.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mView.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        mView.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mView.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // The view closes with its animation and finishes the activity at its end.
        mView.onBackPressed();
    }
}
