/*
 * Checks how upgrade callbacks reach the app through UpgradeObserver, which fans each callback out
 * to its registered listeners, and through UpgradeListenerImpl, which wraps a single listener.
 * Both tests use recording fake listeners that write every call into one shared list, then compare
 * that list and the boolean answers with the expected values. The observer combines the listeners'
 * answers so that it returns true only when every listener answers true. The impl inverts its
 * listener's answer.
 */
package com.pritelor.sdk.upgrade.listener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pritelor.sdk.upgrade.data.entity.AppInfo;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class UpgradeListenerTest {
    /**
     * Each fake listener appends one line per callback: its own name, the callback and its
     * arguments. JUnit 4 makes a new test instance for each test method, so the list starts empty
     * in each test.
     */
    private final List<String> calls = new ArrayList<>();

    /**
     * Builds a listener that records every callback and gives the same fixed answer from both
     * boolean callbacks.
     */
    private UpgradeListener answering(final String name, final boolean answer) {
        return new UpgradeListener() {
            @Override
            public void onAction(String packageName, int action, String path) {
                calls.add(name + " action " + packageName + " " + action + " " + path);
            }

            @Override
            public void onExitApp(String packageName) {
                calls.add(name + " exit " + packageName);
            }

            @Override
            public boolean onVersionIsLatest(String packageName) {
                calls.add(name + " latest " + packageName);
                return answer;
            }

            @Override
            public boolean onVersionExpire(String packageName, AppInfo info) {
                calls.add(name + " expire " + packageName + " " + info.apkVersion);
                return answer;
            }
        };
    }

    @Test
    public void observerFansOutAndAnswersTrueOnlyWhenAllListenersDo() {
        UpgradeObserver observer = new UpgradeObserver();
        AppInfo info = new AppInfo();
        info.apkVersion = "2.1";
        // With no listeners registered, both boolean callbacks answer false.
        assertFalse(observer.onVersionIsLatest("com.melnevan.niapp"));
        assertFalse(observer.onVersionExpire("com.melnevan.niapp", info));

        UpgradeListener yes = answering("yes", true);
        observer.register(yes);
        // The same listener is registered twice, but the next assertion expects only one recorded
        // call, so a duplicate registration is ignored.
        observer.register(yes);
        assertTrue(observer.onVersionIsLatest("com.melnevan.niapp"));
        assertEquals(List.of("yes latest com.melnevan.niapp"), calls);
        // After release, the observer has no listeners, so its answer goes back to false.
        observer.release();
        assertFalse(observer.onVersionIsLatest("com.melnevan.niapp"));

        // Listeners are called in the order they were registered, "no" before "yes". The one false
        // answer makes each combined answer false.
        observer.register(answering("no", false));
        observer.register(yes);
        calls.clear();
        observer.onAction("com.melnevan.niapp", UpgradeListener.ACTION_DOWNLOAD_COMPLETE, "/sdcard/a.apk");
        observer.onExitApp("com.melnevan.niapp");
        assertFalse(observer.onVersionIsLatest("com.melnevan.niapp"));
        assertFalse(observer.onVersionExpire("com.melnevan.niapp", info));
        // The 1003 in these strings is the value of ACTION_DOWNLOAD_COMPLETE, as the listener
        // recorded it.
        assertEquals(List.of("no action com.melnevan.niapp 1003 /sdcard/a.apk", "yes action com.melnevan.niapp 1003 /sdcard/a.apk",
                "no exit com.melnevan.niapp", "yes exit com.melnevan.niapp",
                "no latest com.melnevan.niapp", "yes latest com.melnevan.niapp",
                "no expire com.melnevan.niapp 2.1", "yes expire com.melnevan.niapp 2.1"), calls);
    }

    @Test
    public void implForwardsInvertsAndAnswersFalseWithoutAListener() {
        AppInfo info = new AppInfo();
        info.apkVersion = "2.1";
        // The listener answers true, so the impl answers false while still forwarding every call.
        UpgradeListenerImpl handled = new UpgradeListenerImpl(answering("app", true));
        handled.onAction("com.melnevan.niapp", UpgradeListener.ERROR_CODE_BAD_NETWORK, "bad network");
        handled.onExitApp("com.melnevan.niapp");
        assertFalse(handled.onVersionIsLatest("com.melnevan.niapp"));
        assertFalse(handled.onVersionExpire("com.melnevan.niapp", info));
        assertEquals(List.of("app action com.melnevan.niapp 1001 bad network", "app exit com.melnevan.niapp",
                "app latest com.melnevan.niapp", "app expire com.melnevan.niapp 2.1"), calls);

        // The listener answers false, so the impl inverts it and answers true.
        UpgradeListenerImpl leftToSdk = new UpgradeListenerImpl(answering("app", false));
        assertTrue(leftToSdk.onVersionIsLatest("com.melnevan.niapp"));
        assertTrue(leftToSdk.onVersionExpire("com.melnevan.niapp", info));

        // With a null listener, the callbacks don't throw, and both boolean callbacks answer
        // false.
        UpgradeListenerImpl none = new UpgradeListenerImpl(null);
        none.onAction("com.melnevan.niapp", UpgradeListener.ERROR_CODE_TASK_RUNNING, "update on-going");
        none.onExitApp("com.melnevan.niapp");
        assertFalse(none.onVersionIsLatest("com.melnevan.niapp"));
        assertFalse(none.onVersionExpire("com.melnevan.niapp", info));
    }
}
