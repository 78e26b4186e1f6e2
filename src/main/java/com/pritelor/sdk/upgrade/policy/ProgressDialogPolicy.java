/*
 * Adds a bottom sheet with a progress bar on top of the notification and toast behaviour. The
 * sheet is built once with the start-download text and is shown or refreshed on each progress
 * update. Finish or failure calls disappear on it, and finish also dismisses an upgrade dialog if
 * the caller set one.
 */
package com.pritelor.sdk.upgrade.policy;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.widget.ProgressBar;

import com.pritelor.sdk.upgrade.R;
import com.pritelor.sdk.upgrade.listener.DownloadListener;
import com.pritelor.sdk.upgrade.utils.LeUpgradeProgressDialogBuilder;
import com.letv.shared.widget.m;

public class ProgressDialogPolicy extends NotificationPolicy {

    private final Activity mActivity;
    private final m mLeBottomSheet;
    private Dialog mDialog;

    public ProgressDialogPolicy(Context context, DownloadListener lifecycle, String packageName) {
        super(context, lifecycle, packageName);
        // The context must be an Activity, or this cast throws ClassCastException.
        mActivity = (Activity) context;
        mLeBottomSheet = new LeUpgradeProgressDialogBuilder(context).setContent(context.getString(R.string.le_toast_string_start_download_patch)).setIgnoreBackPress(true).build();
        mLeBottomSheet.setCanceledOnTouchOutside(false);
    }

    @Override
    public void onProgressUpdate(int max, int progress) {
        super.onProgressUpdate(max, progress);
        // The sheet is left alone while the activity is finishing or destroyed, though the
        // notification update in the super call still runs.
        if (!mActivity.isFinishing() && !mActivity.isDestroyed()) {
            ProgressBar progressBar = mLeBottomSheet.getProgressBar();
            progressBar.setMax(max);
            progressBar.setProgress(progress);
            mLeBottomSheet.show();
        }

    }

    @Override
    public void onDownloadFailure(int code, String error) {
        super.onDownloadFailure(code, error);
        mLeBottomSheet.disappear();
    }

    @Override
    public void onFinish() {
        super.onFinish();
        if (mDialog != null) {
            mDialog.dismiss();
        }
        mLeBottomSheet.disappear();
    }
    
    public m getLeBottomSheet() {
        return mLeBottomSheet;
    }

	public void setUpgradeDialog(Dialog mDialog) {
		this.mDialog = mDialog;
	}

}
