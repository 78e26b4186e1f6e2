/*
 * Static logging switch shared across the library: output needs debug enabled and a non-empty
 * message, and loge adds the shared filter prefix before writing to the Android error log under a
 * fixed tag.
 */
package com.evrovan.speech.utils;

import android.text.TextUtils;
import android.util.Log;

public class LogUtil
{
    /**
     * Off by default, so setDebug(true) must be called before any message is written.
     */
    private static boolean debugEnabled = false;

    private  static String filter="-->";

    public static String getFileter() {
        return filter;
    }

    public static boolean isDebug()
    {
        return debugEnabled;
    }

    public static void log(String msg)
    {
        if (TextUtils.isEmpty(msg) || !debugEnabled)
            return;
        StringBuilder sb = new StringBuilder();
        sb.append(filter);
        sb.append(msg);
        msg = sb.toString();
    }

    public static void loge(String msg)
    {
        if (TextUtils.isEmpty(msg) || !debugEnabled)
            return;
        StringBuilder sb = new StringBuilder();
        sb.append(filter);
        sb.append(msg);
        msg = sb.toString();

        String TAG = "Sogou Speech";
        Log.e(TAG, msg);
    }

    public static void setDebug(boolean enabled) {
        debugEnabled = enabled;
    }

    public static void setFileter(String filter) {
        LogUtil.filter = filter;
    }
}
