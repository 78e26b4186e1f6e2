/*
 * Subscriber for a tracking upload that only logs: the backend's answer at info level, a failure
 * with its exception at error level, and nothing on completion.
 */
package com.melnevan.niapp.action;

import android.util.Log;

import rx.Subscriber;

/**
 * Logs the backend's answer to a tracking upload, or its failure.
 */
public class TrackingUploadSubscriber extends Subscriber<String> {
    private static final String TAG = "NITracker";

    public TrackingUploadSubscriber(NITracker tracker) {
    }

    @Override
    public void onNext(String answer) {
        Log.i(TAG, "tracking uploaded: " + answer);
    }

    @Override
    public void onError(Throwable e) {
        Log.e(TAG, "tracking upload failed", e);
    }

    @Override
    public void onCompleted() {
    }
}
