/*
 * Forwards each UpgradeListener callback to a wrapped listener that may be null, and inverts the
 * two boolean results. A client answering true (handled itself) becomes false here, and false
 * becomes true; with no listener, both boolean calls return false and the void calls do nothing.
 */
package com.pritelor.sdk.upgrade.listener;

import com.pritelor.sdk.upgrade.data.entity.AppInfo;

public class UpgradeListenerImpl implements UpgradeListener {

    private final UpgradeListener mUpgradeListener;

    public UpgradeListenerImpl(UpgradeListener listener) {
        mUpgradeListener = listener;
    }

    @Override
    public void onAction(String packageName, int action, String path) {
        if(mUpgradeListener != null)
            mUpgradeListener.onAction(packageName, action, path);
    }

    @Override
    public boolean onVersionIsLatest(String packageName) {
        // Example: the client returns false to ask for default handling, so this returns true.
        if(mUpgradeListener != null)
            return !mUpgradeListener.onVersionIsLatest(packageName);
        return false;
    }

    @Override
    public boolean onVersionExpire(String packageName, AppInfo info) {
        if(mUpgradeListener != null)
            return !mUpgradeListener.onVersionExpire(packageName, info);
        return false;
    }

    @Override
    public void onExitApp(String packageName) {
        if(mUpgradeListener != null)
            mUpgradeListener.onExitApp(packageName);
    }
}
