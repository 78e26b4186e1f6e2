/*
 * Swaps which of two activities is enabled, based on the current time, each time this broadcast
 * arrives. Inside the time window, NIActivity is turned off and NewYearActivity on. After the
 * window, the swap is reversed and the alarm that delivers this broadcast is cancelled. Each swap
 * happens only while the outgoing activity still reads as enabled.
 */
package com.melnevan.niapp;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

public class AlarmReceiver extends BroadcastReceiver {
    /**
     * Epoch-millisecond bounds compared against System.currentTimeMillis(). Both ends are
     * exclusive, so a time before startMillis or exactly at either bound changes nothing.
     */
    final private long startMillis = 1518537600777L;
    final private long endMillis = 1520006400777L;

    public AlarmReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (context != null) {
            final PackageManager packageManager = context.getPackageManager();
            long now = System.currentTimeMillis();
            ComponentName niActivity = new ComponentName(context, "com.melnevan.niapp.NIActivity");
            ComponentName newYearActivity = new ComponentName(context, "com.melnevan.niapp.NewYearActivity");
            if (now > startMillis && now < endMillis) {
                // Swapping only while NIActivity is still enabled makes repeat alarms inside the
                // window no-ops. A component left at its default state counts as its manifest
                // declares it.
                if (isComponentEnabled(packageManager, niActivity)) {
                    disableComponent(packageManager, niActivity);
                    enableComponent(packageManager, newYearActivity);
                }
            } else if (now > endMillis) {
                // Once the reverse swap has run, NewYearActivity reads as disabled, so the swap
                // and the cancel below run only once.
                if (isComponentEnabled(packageManager, newYearActivity)) {
                    disableComponent(packageManager, newYearActivity);
                    enableComponent(packageManager, niActivity);

                    // cancel this alarm after it is done
                    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                    Intent halfNightIntent = new Intent(context, AlarmReceiver.class);
                    // AlarmManager.cancel matches pending intents whose intent is filter-equal to
                    // this one, so the target class and request code 0 must be those the alarm was
                    // set with.
                    PendingIntent halfNightPendingIntent = PendingIntent.getBroadcast(context, 0, halfNightIntent, 0);
                    if (alarmManager != null) {
                        alarmManager.cancel(halfNightPendingIntent);
                    }
                }
            }
        }
    }

    private static void enableComponent(PackageManager packageManager, ComponentName componentName) {
        if (packageManager != null) {
            // DONT_KILL_APP keeps the running process alive while the setting changes.
            packageManager.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        }
    }

    private static void disableComponent(PackageManager packageManager, ComponentName componentName) {
        if (packageManager != null) {
            packageManager.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        }
    }

    private static boolean isComponentEnabled(PackageManager packageManager, ComponentName componentName) {
        if (packageManager == null) {
            return false;
        }
        int state = packageManager.getComponentEnabledSetting(componentName);
        try {
            // MATCH_DISABLED_COMPONENTS lets getActivityInfo find the activity even while it is
            // disabled, so its manifest flag can be read.
            return state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                    || (state == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT
                    && packageManager.getActivityInfo(componentName, PackageManager.MATCH_DISABLED_COMPONENTS).enabled);
        } catch (PackageManager.NameNotFoundException e) {
            // An activity the package does not declare counts as disabled, so no swap touches it.
            return false;
        }
    }
}
