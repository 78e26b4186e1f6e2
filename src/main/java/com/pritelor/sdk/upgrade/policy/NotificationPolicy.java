/*
 * Adds a system notification that shows download progress on top of the toast behaviour.
 * onDownloadStart reads this app's label and icon, draws the icon into a bitmap and prepares a
 * builder. Each progress update rewrites the notification and posts it again under one fixed id,
 * and finish or failure cancels it and drops the builder. The null builder is the shared state
 * that turns progress updates into no-ops before start, after the end, or when the label and icon
 * couldn't be read.
 */
package com.pritelor.sdk.upgrade.policy;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.Log;

import com.pritelor.sdk.upgrade.R;
import com.pritelor.sdk.upgrade.listener.DownloadListener;

public class NotificationPolicy extends ToastPolicy {

    /**
     * Taken once when the class loads, so every instance posts, updates and cancels the same
     * notification id.
     */
    private static final int ID = (int) SystemClock.uptimeMillis();
    private final Context mContext;
    private Notification.Builder mBuilder;
    private NotificationEntity mEntity;
    private final NotificationManager nm;

    public NotificationPolicy(Context context, DownloadListener lifecycle, String packageName) {
        super(context, lifecycle, packageName);
        mContext = context;
        nm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Override
    public void onDownloadStart() {
        super.onDownloadStart();
        init();
    }

    private void init() {
        mEntity = getNotificationEntity();
        // With no label and icon no builder is made, so all later progress updates and cancels are
        // skipped.
        if (mEntity == null) return;
        // Any icon, adaptive and vector ones too, is drawn into a bitmap of its own size.
        Drawable icon = mEntity.mIcon;
        Bitmap largeIcon = Bitmap.createBitmap(icon.getIntrinsicWidth(), icon.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        icon.setBounds(0, 0, largeIcon.getWidth(), largeIcon.getHeight());
        icon.draw(new Canvas(largeIcon));
        mBuilder = new Notification.Builder(mContext)
                .setSmallIcon(R.drawable.ic_lock_reboot)
                .setLargeIcon(largeIcon);
    }

    @Override
    public void onProgressUpdate(int max, int progress) {
        if (mBuilder != null) {
            // mEntity is non-null whenever mBuilder is, since init sets both. With label "Foo" and
            // progress 42 the text reads "Foo: 42%", which fits the max of 100 that
            // CommunicationHelper passes.
            mBuilder.setContentText(mEntity.mLabel + ": " + progress + "%").setProgress(max, progress, false);
            nm.notify(ID, mBuilder.build());
        }
    }
    
    @Override
    public void onFinish() {
        super.onFinish();
        if (mBuilder != null) {
            nm.cancel(ID);
            // Clearing the builder stops a late progress update from posting the cancelled
            // notification again.
            mBuilder = null;
        }
    }

    @Override
    public void onDownloadFailure(int code, String error) {
        super.onDownloadFailure(code, error);
        if (mBuilder != null) {
            nm.cancel(ID);
            mBuilder = null;
        }
    }

    private class NotificationEntity {
        String mLabel;
        Drawable mIcon;

        public NotificationEntity(String label, Drawable icon) {
            mLabel = label;
            mIcon = icon;
        }
    }

    private NotificationEntity getNotificationEntity() {
        PackageManager pm = mContext.getPackageManager();
        ApplicationInfo info;
        try {
            // Looks up the host app's own package, not the package name passed to the constructor.
            info = pm.getApplicationInfo(mContext.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            Log.w("AppUpgradeAgent", mContext.getPackageName() + " --> not found application info");
            return null;
        }

        String label = (String) pm.getApplicationLabel(info);
        Drawable icon = pm.getApplicationIcon(info);
        NotificationEntity entity = null;
        if (label == null || icon == null) {
            Log.w("AppUpgradeAgent", mContext.getPackageName() + " --> not found label or icon");
        } else {
            entity = new NotificationEntity(label, icon);
        }
        return entity;
    }
}
