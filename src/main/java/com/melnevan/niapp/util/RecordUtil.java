package com.melnevan.niapp.util;

import android.content.Context;

/**
 * Keeps the recording state (0 is idle) in the app's preferences.
 */
public class RecordUtil {
    private static final String PREF_NAME = "record";
    private static final String KEY_STATE = "state";

    public static void updateState(int state, Context context) {
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().putInt(KEY_STATE, state).apply();
    }
}
