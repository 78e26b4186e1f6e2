package com.melnevan.niapp.speech;

import android.os.SystemClock;

/**
 * Stops the recording and sends what is left once the uptime passes time.
 */
class RecordingTimeoutTask implements Runnable {
    private final NIVoiceRecognitionService service;
    private final long time;

    RecordingTimeoutTask(NIVoiceRecognitionService service, long time) {
        this.service = service;
        this.time = time;
    }

    @Override
    public void run() {
        if (SystemClock.uptimeMillis() > time) {
            service.stopAndSend();
        } else {
            service.timeoutHandler.postDelayed(this, 1000);
        }
    }
}
