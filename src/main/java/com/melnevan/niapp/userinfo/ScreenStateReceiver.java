package com.melnevan.niapp.userinfo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The service's screen receiver: screen off ends a running demonstration and stops taking events,
 * screen on takes them again.
 */
class ScreenStateReceiver extends BroadcastReceiver {
    private final NIAccessibilityService service;

    ScreenStateReceiver(NIAccessibilityService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
            AlarmAlertReceiver.interrupt(service);
            service.enabled = false;
        } else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
            service.enabled = true;
        }
    }
}
