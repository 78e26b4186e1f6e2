/*
 * Base for upgrade-state listeners. When a download ends or fails, it passes that to a
 * DownloadListener along with the package name given at construction, and leaves start and
 * progress handling to subclasses.
 */
package com.pritelor.sdk.upgrade.policy;

import com.pritelor.sdk.upgrade.listener.DownloadListener;
import com.pritelor.sdk.upgrade.listener.OnUpgradeStateChangedListener;

public abstract class BasePolicy implements OnUpgradeStateChangedListener {
    private final DownloadListener mLifecycle;
    private final String mPackageName;

    public BasePolicy(DownloadListener lifecycle, String packageName) {
        mLifecycle = lifecycle;
        mPackageName = packageName;
    }

    @Override
    public void onFinish() {
        mLifecycle.onStop(mPackageName);
    }

    @Override
    public void onDownloadFailure(int code, String error) {
        mLifecycle.onError(mPackageName, code, error);
    }
}
