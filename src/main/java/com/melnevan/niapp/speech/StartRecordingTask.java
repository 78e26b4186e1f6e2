/*
 * Every 100 ms, passes the recognizer's d() value to the caller's rmsChanged callback and
 * reschedules itself on startHandler. The loop ends as soon as the service has no recognizer or
 * its b() value is no longer RECORDING$3cb6b3dd.
 */
package com.melnevan.niapp.speech;

import android.os.RemoteException;

/**
 * Reports the recorder's level every 100 ms while it records.
 */
class StartRecordingTask implements Runnable {
    private final NIVoiceRecognitionService service;

    StartRecordingTask(NIVoiceRecognitionService service) {
        this.service = service;
    }

    @Override
    public void run() {
        a.a.a.a.a.c_2 recognizer = service.recognizer;
        if (recognizer == null || recognizer.b() != a.a.a.a.a.c_2.a_2.RECORDING$3cb6b3dd) {
            return;
        }
        // A failing callback does not stop the loop; the next run is still scheduled below.
        try {
            service.callback.rmsChanged(recognizer.d());
        } catch (RemoteException e) {
        }
        service.startHandler.postDelayed(this, 100);
    }
}
