/*
 * A forced upgrade: the dialog offers only upgrade now or exit. Exit dismisses the dialog, drops
 * the request and asks the callback to exit the app. Upgrade leaves the dialog open and hands it
 * to a ProgressDialogPolicy. That policy is kept so that destroying the activity closes its dialog
 * as well.
 */
package com.pritelor.sdk.upgrade.action;

import android.app.Activity;
import android.view.View;

import com.pritelor.sdk.upgrade.AppUpgradeManager;
import com.pritelor.sdk.upgrade.R;
import com.pritelor.sdk.upgrade.data.entity.AppInfo;
import com.pritelor.sdk.upgrade.listener.OnUpgradeStateChangedListener;
import com.pritelor.sdk.upgrade.listener.UpgradeListener;
import com.pritelor.sdk.upgrade.listener.UpgradeListenerImpl;
import com.pritelor.sdk.upgrade.policy.ProgressDialogPolicy;
import com.pritelor.sdk.upgrade.utils.LeUpgradeDialogBuilder;

/**
 * 强制更新，弹窗退出应用。
 */
public class Force extends BaseUpgrade {

    /**
     * Shadows the base class's private field with the same info object.
     */
    AppInfo mAppInfo;
    private Activity mActivity;
    private ProgressDialogPolicy policy;
    UpgradeListenerImpl mObserver;

    public Force(Activity context, AppInfo info, UpgradeListener callback) {
        super(context, info, callback);
        mActivity = context;
        mAppInfo = info;
        // The cast fails at construction if the callback is not an UpgradeListenerImpl, which the
        // exit button needs for onExitApp.
        mObserver = (UpgradeListenerImpl) callback;
    }

    @Override
    protected void buildUpgradeDialog(final LeUpgradeDialogBuilder builder) {
        builder.setPositiveBtn(getContext().getString(R.string.le_btn_string_upgrade_now), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike Optional and Recommend, this dialog is not dismissed here;
                // getDisposePolicy passes it to the progress policy.
                doUpgrade(v.getContext());
            }
        }).setNegativeBtn(getContext().getString(R.string.le_btn_string_exit), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                builder.getLeBottomSheet().dismiss();
                AppUpgradeManager.getInstance().removeUpgradeRequest(mAppInfo.packageName);
                mObserver.onExitApp(mAppInfo.packageName);
            }
        });
    }

    @Override
    protected void buildNetworkConfirmDialog(final LeUpgradeDialogBuilder builder) {
        // Cancelling only closes the mobile-data prompt; the request stays registered and the
        // upgrade dialog stays up, so the user can still choose.
        builder.setNegativeBtn(getContext().getString(R.string.le_btn_string_cancel), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                builder.getLeBottomSheet().dismiss();
            }
        });
    }

    @Override
    protected OnUpgradeStateChangedListener getDisposePolicy() {
        policy = new ProgressDialogPolicy(getContext(), getDownloadListener(), getAppInfo().packageName);
        // This is null if showUpgradeDialog never ran before connecting.
        policy.setUpgradeDialog(getLeBottomSheet());
        return policy;
    }

    @Override
    public boolean shouldUpgrade() {
        // Returns true for every app info.
        return true;
    }

    @Override
    public void onActivityDestroyed() {
        // Base cleanup runs first, then the policy's dialog is closed, but only if a connect has
        // created a policy.
        super.onActivityDestroyed();
        if (policy != null) {
            policy.getLeBottomSheet().disappear();
        }
    }
}
