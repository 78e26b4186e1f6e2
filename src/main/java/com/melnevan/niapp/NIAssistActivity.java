/*
 * Sends the START_NI action as an in-process local broadcast, then finishes at once without
 * setting a content view, so a receiver registered for that action does the work.
 */
package com.melnevan.niapp;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

public class NIAssistActivity extends android.support.v7.a.m {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.melnevan.niapp.START_NI");
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);

        finish();
    }
}
