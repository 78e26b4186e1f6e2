/*
 * Fans each UpgradeListener callback out to every registered listener in registration order, and
 * combines the boolean answers with AND. register skips a listener already in the list (by
 * equals), and release empties it.
 */
package com.pritelor.sdk.upgrade.listener;

import com.pritelor.sdk.upgrade.data.entity.AppInfo;

import java.util.LinkedList;
import java.util.List;

public class UpgradeObserver implements UpgradeListener {

    private final List<UpgradeListener> mCallbacks = new LinkedList<UpgradeListener>();

    public void register(UpgradeListener listener) {
        if (!mCallbacks.contains(listener)) {
            mCallbacks.add(listener);
        }
    }

    public void release(){mCallbacks.clear();}

    @Override
    public void onAction(String packageName, int action, String path) {
        for (UpgradeListener listener : mCallbacks)
            listener.onAction(packageName, action, path);
    }

    @Override
    public boolean onVersionIsLatest(String packageName) {
        // Starts false when nothing is registered. Otherwise it is true only if every listener
        // returns true, and &= still calls each listener after one returns false.
        boolean flag = mCallbacks.size() != 0;
        for (UpgradeListener listener : mCallbacks)
            flag &= listener.onVersionIsLatest(packageName);
        return flag;
    }

    @Override
    public boolean onVersionExpire(String packageName, AppInfo info) {
        boolean flag = mCallbacks.size() != 0;
        for (UpgradeListener listener : mCallbacks)
            flag &= listener.onVersionExpire(packageName, info);
        return flag;
    }

    @Override
    public void onExitApp(String packageName) {
        for (UpgradeListener listener : mCallbacks)
            listener.onExitApp(packageName);
    }


}
