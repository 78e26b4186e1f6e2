package com.melnevan.niapp.action;

/**
 * The one ActionManager, which NIAccessibilityService holds while connected.
 */
public final class ActionManager {

    private ActionManager() {
    }

    public static final class InstanceHolder {
        private static final ActionManager instance = new ActionManager();

        public static ActionManager getInstance() {
            return instance;
        }
    }
}
