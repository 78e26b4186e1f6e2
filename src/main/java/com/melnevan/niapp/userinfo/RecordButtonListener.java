package com.melnevan.niapp.userinfo;

import android.view.View;

import com.melnevan.niapp.action.NITracker;

/**
 * Each click of record_btn starts or pauses tracking; the button is selected while tracking.
 */
class RecordButtonListener implements View.OnClickListener {
    RecordButtonListener(NIAccessibilityService service) {
    }

    @Override
    public void onClick(View v) {
        NITracker tracker = NITracker.getInstance();
        tracker.paused = !tracker.paused;
        v.setSelected(tracker.isTracking());
    }
}
