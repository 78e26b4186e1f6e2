/*
 * Turns phone call state changes into the same interruption the alarm uses: a ringing or off-hook
 * call ends a running demonstration unsuccessfully, while a return to idle does nothing.
 */
package com.melnevan.niapp.userinfo;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

/**
 * A ringing or answered call ends a running demonstration.
 */
class CallStateListener extends PhoneStateListener {
    private final NIAccessibilityService service;

    CallStateListener(NIAccessibilityService service) {
        this.service = service;
    }

    @Override
    public void onCallStateChanged(int state, String phoneNumber) {
        if (state == TelephonyManager.CALL_STATE_RINGING || state == TelephonyManager.CALL_STATE_OFFHOOK) {
            AlarmAlertReceiver.interrupt(service);
        }
    }
}
