/*
 * Stores and reads boolean flags, such as the ignore-upgrade flag, in one private
 * shared-preferences file.
 */
package com.pritelor.sdk.upgrade.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefManager {

    public static final String KEY_IGNORE_UPGRADE = "ignore_upgrade";
    private static final String PREF_NAME = "upgrade_pref";

    public static void set(Context context, String key, boolean value) {
        SharedPreferences sp = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();
        edit.putBoolean(key, value);
        // apply updates memory at once and writes to disk in the background, so a get right after
        // sees the new value.
        edit.apply();
    }

    public static boolean get(Context context, String key) {
        SharedPreferences sp = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // A key that was never set reads as false.
        return sp.getBoolean(key, false);
    }
}
