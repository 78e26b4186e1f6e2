/*
 * Callbacks for a screen's creation, with its saved-state bundle, and for its destruction.
 */
package com.pritelor.sdk.upgrade.listener;

import android.os.Bundle;

/**
 * 界面生命周期变更
 *
 */
public interface ActivityLifecycleListener {
    void onActivityCreated(Bundle savedInstanceState);
    void onActivityDestroyed();
}
