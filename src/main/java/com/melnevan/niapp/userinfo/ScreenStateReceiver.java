package com.melnevan.niapp.userinfo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The service's alarm receiver: the clock's alarm ends a running demonstration.
 */
class ScreenStateReceiver extends BroadcastReceiver {
    private final NIAccessibilityService service;

    ScreenStateReceiver(NIAccessibilityService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        NodeHelper.interrupt(service);
    }
}
