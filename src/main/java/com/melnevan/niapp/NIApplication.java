/*
 * At process start, stores the device's ANDROID_ID in AppState. It also gives the NITracker
 * singleton the application context, the package manager and the package name of the default home
 * app.
 */
package com.melnevan.niapp;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.provider.Settings;

import com.melnevan.niapp.action.NITracker;

public class NIApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        AppState.Holder.getInstance().deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

        NITracker tracker = NITracker.getInstance();
        tracker.context = this;
        tracker.packageManager = getPackageManager();
        // Asks which activity answers the home intent; when none resolves, homePkgName keeps
        // whatever value it already had.
        Intent homeIntent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        ResolveInfo home = tracker.packageManager.resolveActivity(homeIntent, 0);
        if (home != null && home.activityInfo != null) {
            tracker.homePkgName = home.activityInfo.packageName;
        }
    }
}
