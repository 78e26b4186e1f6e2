/*
 * Processes one copied accessibility event on a worker thread. Clicks on the system UI are
 * dropped. A window state change from a package outside ignoredPackages updates CurrentApp. Every
 * event that is not a system UI click then goes to the service's tracking handler.
 */
package com.melnevan.niapp.userinfo;

import android.view.accessibility.AccessibilityEvent;

/**
 * The worker thread's job for one copied accessibility event.
 */
class EventHandlerTask implements Runnable {
    private final NIAccessibilityService service;
    private final AccessibilityEvent event;

    EventHandlerTask(NIAccessibilityService service, AccessibilityEvent event) {
        this.service = service;
        this.event = event;
    }

    @Override
    public void run() {
        // The event is recycled in finally on every path, including the early return and any
        // exception, so nothing may use it after run ends.
        try {
            if (NIAccessibilityService.isSystemUiClick(event)) {
                return;
            }
            CharSequence packageName = event.getPackageName();
            if (event.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED && packageName != null
                    && !NIAccessibilityService.ignoredPackages.contains(packageName.toString())) {
                CurrentApp.packageName = packageName.toString();
            }
            NIAccessibilityService.handleTrackedEvent(service, event);
        } finally {
            event.recycle();
        }
    }
}
