/*
 * Single entry point for starting an upgrade with a given context.
 */
package com.pritelor.sdk.upgrade.action;

import android.content.Context;

public interface Upgradable {

    void doUpgrade(Context context);
}
