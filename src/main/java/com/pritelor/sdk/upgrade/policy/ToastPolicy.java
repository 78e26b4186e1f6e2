/*
 * Shows a start-of-download message by passing 2000 and the start-download string to ai.a and
 * leaves progress updates empty. Finish and failure fall through to the base class, which reports
 * them to the DownloadListener.
 */
package com.pritelor.sdk.upgrade.policy;

import android.content.Context;

import com.pritelor.sdk.upgrade.R;
import com.pritelor.sdk.upgrade.listener.DownloadListener;
import com.letv.shared.widget.ai;

public class ToastPolicy extends BasePolicy {

    private final Context mContext;

    public ToastPolicy(Context context, DownloadListener lifecycle, String packageName) {
        super(lifecycle, packageName);
        mContext = context;
    }

    @Override
    public void onProgressUpdate(int max, int progress) {
    }

    @Override
    public void onFinish() {
        super.onFinish();
    }

    @Override
    public void onDownloadStart() {
        // There is no super call here because BasePolicy declares no start handling.
        ai.a(mContext, 2000, mContext.getString(R.string.le_toast_string_start_download_patch)).a();
    }

    @Override
    public void onDownloadFailure(int code, String error) {
        super.onDownloadFailure(code, error);
    }
}
