package com.melnevan.niapp.userinfo;

import android.view.KeyEvent;
import android.view.View;

/**
 * The back key released on the overlay removes the overlay and hides the status bar.
 */
class BackKeyListener implements View.OnKeyListener {
    private final NIAccessibilityService service;

    BackKeyListener(NIAccessibilityService service) {
        this.service = service;
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return false;
        }
        if (event.getAction() == KeyEvent.ACTION_UP) {
            service.removeOverlay();
            service.hideStatusBar();
        }
        return true;
    }
}
