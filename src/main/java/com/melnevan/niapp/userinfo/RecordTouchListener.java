/*
 * Drags a view by its margins. On the down event it keeps the offset between the finger's raw
 * screen position and the view's margins. On each move it sets the margins to the finger position
 * minus that offset. The margins live in the service's shared recordParams.
 */
package com.melnevan.niapp.userinfo;

import android.view.MotionEvent;
import android.view.View;

/**
 * Dragging the record view moves it: its margins follow the finger from where it went down.
 */
class RecordTouchListener implements View.OnTouchListener {
    private final NIAccessibilityService service;
    private float offsetX;
    private float offsetY;

    RecordTouchListener(NIAccessibilityService service) {
        this.service = service;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // For example, a down at raw x 300 with leftMargin 100 stores offset 200; a move
                // to 350 then gives leftMargin 150, so the view keeps the point that was grabbed.
                offsetX = event.getRawX() - service.recordParams.leftMargin;
                offsetY = event.getRawY() - service.recordParams.topMargin;
                return true;
            case MotionEvent.ACTION_MOVE:
                service.recordParams.leftMargin = (int) (event.getRawX() - offsetX);
                service.recordParams.topMargin = (int) (event.getRawY() - offsetY);
                v.setLayoutParams(service.recordParams);
                return true;
            // Up, cancel and any other action return false and leave the margins where the last
            // move put them.
            default:
                return false;
        }
    }
}
