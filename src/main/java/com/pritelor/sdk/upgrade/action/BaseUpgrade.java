/*
 * Drives one app upgrade request. showUpgradeDialog shows a dialog whose buttons each subclass
 * supplies through buildUpgradeDialog. doUpgrade checks the network, asks for confirmation when
 * not on Wi-Fi, and then innerConnect hands the request to a CommunicationHelper. The policy from
 * getDisposePolicy is built at connect time, so it sees whatever download listener and dialog are
 * set by then. A finishing activity, no network, or a destroyed activity each remove this
 * package's request from AppUpgradeManager.
 */
package com.pritelor.sdk.upgrade.action;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import com.pritelor.sdk.upgrade.AppUpgradeManager;
import com.pritelor.sdk.upgrade.R;
import com.pritelor.sdk.upgrade.data.entity.AppInfo;
import com.pritelor.sdk.upgrade.listener.ActivityLifecycleListener;
import com.pritelor.sdk.upgrade.listener.DownloadListener;
import com.pritelor.sdk.upgrade.listener.OnUpgradeStateChangedListener;
import com.pritelor.sdk.upgrade.listener.UpgradeListener;
import com.pritelor.sdk.upgrade.policy.ToastPolicy;
import com.pritelor.sdk.upgrade.utils.CommunicationHelper;
import com.pritelor.sdk.upgrade.utils.LeUpgradeDialogBuilder;
import com.pritelor.sdk.upgrade.utils.NetStatusUtils;
import com.letv.shared.widget.m;

public abstract class BaseUpgrade implements Upgradable, ActivityLifecycleListener {

    private final Context mContext;
    private final AppInfo mAppInfo;
    private final UpgradeListener mCallback;

    private CommunicationHelper communicationHelper;

    /**
     * Holds what builder.build() returned in the last showUpgradeDialog call; it is null until
     * that method has run.
     */
    private m mLeBottomSheet;

    /**
     * May stay null, so it is null-checked here and passed to the policy as is.
     */
    private DownloadListener downloadListener;

    public BaseUpgrade(Context context, AppInfo info, UpgradeListener callback) {
        mContext = context;
        mAppInfo = info;
        mCallback = callback;
    }

    public Context getContext() {
        return mContext;
    }

    public AppInfo getAppInfo() {
        return mAppInfo;
    }

    public UpgradeListener getCallback() {
        return mCallback;
    }

    public DownloadListener getDownloadListener() {
        return downloadListener;
    }

    public m getLeBottomSheet() {
        return mLeBottomSheet;
    }

    /**
     * The decision comes from the caller's listener, which gets the package name and the full
     * info.
     */
    public boolean shouldShowDialog() {
        return getCallback().onVersionExpire(getAppInfo().packageName, getAppInfo());
    }

    public final void showUpgradeDialog() {
        // A finishing activity gets no new dialog, and the request is dropped instead; a context
        // that is not an Activity skips this check.
        if (mContext instanceof Activity) {
            Activity activity = (Activity) mContext;
            if (activity.isFinishing()) {
                AppUpgradeManager.getInstance().removeUpgradeRequest(mAppInfo.packageName);
                return;
            }
        }

        LeUpgradeDialogBuilder builder = new LeUpgradeDialogBuilder(getContext());
        builder.setTitle(getContext().getString(R.string.le_tv_string_found_new_version))
                .setContent(getAppInfo().description)
                .setIgnoreBackPress(true);
        // Subclass buttons are added after the shared title, content and back-press setting and
        // before build, so they are part of the built dialog.
        buildUpgradeDialog(builder);
        mLeBottomSheet = builder.build();
        // Touches outside the dialog do not cancel it.
        mLeBottomSheet.setCanceledOnTouchOutside(false);
        mLeBottomSheet.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
            }
        });
        mLeBottomSheet.show();
    }

    @Override
    public final void doUpgrade(Context context) {
        // There are three outcomes: with no network, ERROR_CODE_BAD_NETWORK is reported and the
        // request is dropped; on a network that is not Wi-Fi, the user is asked first; on Wi-Fi,
        // it connects at once.
        if (NetStatusUtils.isNetWorkAvailable(context)) {
            if (!NetStatusUtils.isWifi(context)) {
                showNetworkConfirmDialog();
            } else {
                innerConnect();
            }
        } else {
            mCallback.onAction(mAppInfo.packageName, UpgradeListener.ERROR_CODE_BAD_NETWORK, "bad network");
            AppUpgradeManager.getInstance().removeUpgradeRequest(mAppInfo.packageName);
        }
    }

    /**
     * The shared positive button dismisses this prompt and connects; buildNetworkConfirmDialog
     * adds the negative button and decides whether cancelling drops the request.
     */
    private void showNetworkConfirmDialog() {
        final LeUpgradeDialogBuilder builder = new LeUpgradeDialogBuilder(mContext);
        builder.setTitle(mContext.getString(R.string.le_tv_string_use_mobile_data_download_patch))
                .setPositiveBtn(mContext.getString(R.string.le_btn_string_confirm), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        builder.getLeBottomSheet().dismiss();
                        innerConnect();
                    }
                });
        buildNetworkConfirmDialog(builder);
        builder.build().show();
    }

    /**
     * One CommunicationHelper is kept across calls, but it is re-initialised with a fresh policy
     * each time, so the policy reflects the current listener and dialog.
     */
    final void innerConnect() {
        if (communicationHelper == null) {
            communicationHelper = new CommunicationHelper();
        }
        if (downloadListener != null) {
            downloadListener.onStart(mAppInfo.packageName);
        }
        // init gets the application context, while makeRequest still gets the original context.
        communicationHelper.init(getContext().getApplicationContext(), getDisposePolicy());
        communicationHelper.makeRequest(mContext, mAppInfo);
    }

    protected abstract void buildUpgradeDialog(LeUpgradeDialogBuilder builder);

    protected abstract void buildNetworkConfirmDialog(LeUpgradeDialogBuilder builder);

    /**
     * This default is overridden by every subclass here; it runs on each connect, so each connect
     * gets a new policy instance.
     */
    protected OnUpgradeStateChangedListener getDisposePolicy() {
        return new ToastPolicy(mContext, downloadListener, mAppInfo.packageName);
    }

    public abstract boolean shouldUpgrade();

    /**
     * Replaces any earlier listener; register it before doUpgrade, because it is read when
     * connecting.
     */
    public void registerDownloadListener(DownloadListener listener) {
        downloadListener = listener;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

    }

    /**
     * Closes the upgrade dialog if one was built and drops the request for this package.
     */
    @Override
    public void onActivityDestroyed() {
        if (mLeBottomSheet != null) {
            mLeBottomSheet.disappear();
        }
        AppUpgradeManager.getInstance().removeUpgradeRequest(mAppInfo.packageName);

    }
}
