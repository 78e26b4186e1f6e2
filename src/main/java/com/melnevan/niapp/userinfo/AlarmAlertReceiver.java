package com.melnevan.niapp.userinfo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The service's alarm receiver: the clock's alarm ends a running demonstration.
 */
class AlarmAlertReceiver extends BroadcastReceiver {
    private final NIAccessibilityService service;

    AlarmAlertReceiver(NIAccessibilityService service) {
        this.service = service;
    }

    /** Ends a running demonstration unsuccessfully. */
    static void interrupt(NIAccessibilityService service) {
        if (NIAccessibilityService.recording) {
            service.stopRecording(false);
            service.hideStatusBar();
            service.removeOverlay();
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        interrupt(service);
    }
}
