/*
 * An optional upgrade: the user may upgrade now or be reminded later. Postponing, or cancelling
 * the mobile-data prompt, drops the request from AppUpgradeManager, so nothing stays pending.
 * Download state goes to a NotificationPolicy built fresh on each connect.
 */
package com.pritelor.sdk.upgrade.action;

import android.app.Activity;
import android.view.View;

import com.pritelor.sdk.upgrade.AppUpgradeManager;
import com.pritelor.sdk.upgrade.R;
import com.pritelor.sdk.upgrade.data.entity.AppInfo;
import com.pritelor.sdk.upgrade.listener.OnUpgradeStateChangedListener;
import com.pritelor.sdk.upgrade.listener.UpgradeListener;
import com.pritelor.sdk.upgrade.policy.NotificationPolicy;
import com.pritelor.sdk.upgrade.utils.LeUpgradeDialogBuilder;

/**
 * 可选更新
 */
public class Optional extends BaseUpgrade {

    /**
     * Shadows the base class's private field with the same info object; the button handlers read
     * its package name.
     */
    AppInfo mAppInfo;


    public Optional(Activity context, AppInfo info, UpgradeListener callback) {
        super(context, info, callback);
        mAppInfo = info;
    }


    @Override
    protected void buildUpgradeDialog(final LeUpgradeDialogBuilder builder) {
        builder.setPositiveBtn(getContext().getString(R.string.le_btn_string_upgrade_now), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // doUpgrade runs before dismiss, so any mobile-data prompt is shown while this
                // dialog is still open; this dialog then closes whichever branch doUpgrade took.
                doUpgrade(v.getContext());
                builder.getLeBottomSheet().dismiss();
            }
        }).setNegativeBtn(getContext().getString(R.string.le_btn_string_remind_later), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                builder.getLeBottomSheet().dismiss();
                AppUpgradeManager.getInstance().removeUpgradeRequest(mAppInfo.packageName);
            }
        });
    }

    @Override
    protected void buildNetworkConfirmDialog(final LeUpgradeDialogBuilder builder) {
        // Cancelling the mobile-data prompt ends the whole request, unlike Force, where the
        // request stays registered.
        builder.setNegativeBtn(getContext().getString(R.string.le_btn_string_cancel), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                builder.getLeBottomSheet().dismiss();
                AppUpgradeManager.getInstance().removeUpgradeRequest(mAppInfo.packageName);
            }
        });
    }

    @Override
    protected OnUpgradeStateChangedListener getDisposePolicy() {
        // A new policy is built on each connect, with the listener registered at that moment.
        return new NotificationPolicy(getContext(), getDownloadListener(), getAppInfo().packageName);
    }

    @Override
    public boolean shouldUpgrade() {
        return true;
    }
}
