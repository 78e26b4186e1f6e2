/*
 * Runs as an Android accessibility service that draws overlay windows and, while a recording is
 * on, captures UI events on a background thread. onCreate builds three views once: a translucent
 * full-width overlay below the status bar, a bar-sized view over the status bar, and a record
 * button placed inside the overlay. Callers drive these views through the RecordOverlayCallback
 * methods. startRecording resets the shared NITracker singleton and starts EventRecorder, and
 * stopRecording stops and flushes it. onServiceConnected must run before events arrive, because it
 * creates the handler that onAccessibilityEvent posts each copied event to.
 */
package com.melnevan.niapp.userinfo;

import android.accessibilityservice.AccessibilityService;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.common.collect.ImmutableList;
import com.melnevan.niapp.NIActivity;
import com.melnevan.niapp.R;
import com.melnevan.niapp.RecordOverlayCallback;
import com.melnevan.niapp.action.ActionManager;
import com.melnevan.niapp.action.NITracker;
import com.melnevan.niapp.util.RecordUtil;

import java.util.ArrayList;

/*
 * NIAccessibility Service work as a Accessibility Service to record UI information
 * */
@SuppressLint("NewApi")
public class NIAccessibilityService extends AccessibilityService implements RecordOverlayCallback {

    /**
     * Set in onCreate and cleared in onDestroy, so getInstance returns null before creation and
     * during teardown.
     */
    private static NIAccessibilityService instance;

    public static NIAccessibilityService getInstance() {
        return instance;
    }
    static ImmutableList<String> ignoredPackages = ImmutableList.of("com.android.systemui", "com.android.deskclock");
    private static final ArrayList<Integer> eventTypes = new IntList();

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

        // Looks up the platform status bar height by resource name. If the lookup fails, the id is
        // 0 and the height stays 0, so the overlay then covers the full screen height.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        int statusBarHeight = 0;
        if (resourceId > 0) {
            statusBarHeight = getResources().getDimensionPixelSize(resourceId);
        }

        DisplayMetrics displayMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);

        // Init overlay coverage
        overlayView = new FrameLayout(this);
        // This resource background is replaced at once by a ColorDrawable kept in a field, so
        // showOverlay can later change the alpha of that same drawable.
        overlayView.setBackgroundResource(R.color.opacity_cover);
        overlayBackground = new ColorDrawable(getColor(R.color.opacity_cover));
        overlayView.setBackground(overlayBackground);
        overlayView.setFocusableInTouchMode(true);
        overlayView.setOnKeyListener(new BackKeyListener(this));
        // The height is the screen height minus the status bar, and y starts the overlay under the
        // bar: on a 2340 px screen with a 63 px bar, it is 2277 px tall at y 63.
        // FLAG_NOT_TOUCH_MODAL lets touches outside it reach the windows behind.
        overlayParams = new WindowManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                displayMetrics.heightPixels - statusBarHeight,
                WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT);
        overlayParams.x = 0;
        overlayParams.y = statusBarHeight;
        overlayParams.gravity = Gravity.TOP | Gravity.START;

        // Init status bar overlay
        statusBarView = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.ni_status_bar, null);
        statusBarText = statusBarView.findViewById(R.id.status_bar_main_text);
        // Same height as the system status bar and placed at y 0, so this view sits exactly over
        // it. FLAG_NOT_FOCUSABLE keeps it from taking key input.
        statusBarParams = new WindowManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                statusBarHeight,
                WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT);
        statusBarParams.x = 0;
        statusBarParams.y = 0;
        statusBarParams.gravity = Gravity.TOP | Gravity.START;

        // Init record view
        recordView = LayoutInflater.from(this).inflate(R.layout.ni_record, null);
        // 58 by 78 dp are converted to pixels with truncation: at density 2.75 that gives 159 by
        // 214 px. The 300 px top margin is the starting spot, and startRecording restores it each
        // time.
        recordParams = new FrameLayout.LayoutParams((int) (58 * displayMetrics.density), (int) (78 * displayMetrics.density));
        recordParams.leftMargin = 0;
        recordParams.topMargin = 300;
        recordParams.gravity = Gravity.TOP | Gravity.START;
        recordView.setLayoutParams(recordParams);
        recordView.setVisibility(View.GONE);
        recordView.findViewById(R.id.record_btn).setOnClickListener(new RecordButtonListener(this));
        recordView.setOnTouchListener(new RecordTouchListener(this));

        // The record button lives inside the overlay, so it shows only while the overlay is
        // attached and the button is VISIBLE.
        overlayView.addView(recordView);
    }
	
    /*
     * UI Recording Stuffs
     * */
    WindowManager windowManager;
    FrameLayout overlayView;
    ColorDrawable overlayBackground;
    WindowManager.LayoutParams overlayParams;
    ActionManager actionManager;
    private HandlerThread handlerThread;
    private Handler handler;
    View recordView;
    FrameLayout.LayoutParams recordParams;

    /**
     * Only updates an overlay that is already attached. Setting FLAG_NOT_FOCUSABLE sends key input
     * to the window below, so the overlay's back-key listener stops receiving keys.
     */
    @Override
    public final void showOverlay() {
        if (overlayView != null && overlayView.getParent() != null) {
            overlayParams.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
            windowManager.updateViewLayout(overlayView, overlayParams);
        }
    }

    /**
     * Clears FLAG_NOT_FOCUSABLE on an attached overlay so it can take focus again and its
     * BackKeyListener gets the back key. The view itself stays attached.
     */
    @Override
    public final void hideOverlay() {
        if (overlayView != null && overlayView.getParent() != null) {
            overlayParams.flags &= ~WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
            windowManager.updateViewLayout(overlayView, overlayParams);
        }
    }

    /**
     * Does nothing if the overlay is already attached, so the listener and alpha from the first
     * call stay in force. Transparency from 0 to 1 maps to alpha by truncation: 0.5 gives 127.
     */
    @Override
    public final void showOverlay(float transparency, View.OnTouchListener listener) {
        if (overlayView == null || overlayView.getParent() != null) {
            return;
        }

        overlayView.setOnTouchListener(listener);
        int alpha = (int) (255 * transparency);
        overlayBackground.setAlpha(alpha);
        overlayView.setBackground(overlayBackground);
        windowManager.addView(overlayView, overlayParams);
    }


    /**
     * removeViewImmediate detaches synchronously, so getParent is null right after and a later
     * showOverlay can attach the overlay again.
     */
    @Override
    public final void removeOverlay() {
        if (overlayView != null && overlayView.getParent() != null) {
            windowManager.removeViewImmediate(overlayView);
        }
    }

    private LinearLayout statusBarView;
    private WindowManager.LayoutParams statusBarParams;
    private TextView statusBarText;

    /**
     * Returns early when the bar is already attached, so a repeated call does not update the text
     * or listener; call hideStatusBar first to change them.
     */
    @Override
    public final void showStatusBar(String text, View.OnClickListener listener) {
        if (statusBarView.getParent() != null) {
            return;
        }
        windowManager.addView(statusBarView, statusBarParams);
        statusBarText.setText(text);
        statusBarView.setOnClickListener(listener);
    }

    @Override
    public final void hideStatusBar() {
        if (statusBarView.getParent() != null) {
            windowManager.removeViewImmediate(statusBarView);
        }
    }

    /**
     * savedRotation holds the auto-rotate setting read when recording starts, so stopRecording can
     * put it back. recording is public and static, so it can be read without the instance.
     */
    private static int savedRotation = 0;
    public static boolean recording = false;

    @Override
    public final void startRecording(String command) {
        recording = true;

        // Only the params change here. The flag reaches the window on the next addView or
        // updateViewLayout.
        overlayParams.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

        recordParams.leftMargin = 0;
        recordParams.topMargin = 300;
        recordView.setLayoutParams(recordParams);
        recordView.setVisibility(View.VISIBLE);

        // Auto-rotation is turned off for the recording, and any failure is only printed while
        // recording goes on. If the read itself fails, savedRotation keeps its previous value (0
        // at first), and stopRecording restores that value.
        try {
            savedRotation = Settings.System.getInt(
                    getApplicationContext().getContentResolver(),
                    Settings.System.ACCELEROMETER_ROTATION);
            Settings.System.putInt(getApplicationContext().getContentResolver(),
                    Settings.System.ACCELEROMETER_ROTATION, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Resets the shared tracker for a new command: an empty action list, no previous XML,
        // empty start page and activity, and a paused state at the start.
        NITracker tracker = NITracker.getInstance();
        tracker.skipTracking = false;
        tracker.command = command;
        tracker.actions = new ArrayList<>();
        NITracker.debugMode = false;
        tracker.lastXML = null;
        tracker.paused = true;
        tracker.briefStartPage = "";
        tracker.startTopActivity = "";

        EventRecorder.start(tracker.context);
    }

    @Override
    public final void stopRecording(boolean success) {
        recording = false;

        // Clears the flag in the params only, just as startRecording set it there; no layout
        // update is made.
        overlayParams.flags &= ~WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

        EventRecorder.stop();

        recordView.setVisibility(View.GONE);

        // Restores the auto-rotate value saved by startRecording; failures are only printed.
        try {
            Settings.System.putInt(getApplicationContext().getContentResolver(),
                    Settings.System.ACCELEROMETER_ROTATION, savedRotation);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (success) {
            EventRecorder.properties.addProperty("tracker_result", "success");
            // The command is read before the tracker is flushed, then formatted into the
            // finish_record text shown on the activity's card.
            String command = NITracker.getInstance().command;
            NITracker.getInstance().flush();

            String return_text = String.format(getString(R.string.finish_record), command);

            Intent intent = new Intent(this, NIActivity.class);
            // NEW_TASK is required when starting an activity from a service context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("card_text", return_text);
            intent.putExtra("start_listening", false);
            startActivity(intent);
        } else {
            EventRecorder.properties.addProperty("tracker_result", "failed");
        }
        // Runs for both outcomes, after tracker_result has been added to the properties.
        EventRecorder.flush();

        RecordUtil.updateState(0, getApplicationContext());
    }
	
    /**
     * Sets up what event handling needs: the screen and alarm receivers, the ActionManager
     * instance, one background HandlerThread whose looper runs the posted tasks, and a call-state
     * listener. These registrations are undone in onInterrupt and again in onDestroy.
     */
    @Override
    public void onServiceConnected() {

        final IntentFilter screenFilter = new IntentFilter();
        screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
        screenFilter.addAction(Intent.ACTION_SCREEN_ON);
        registerReceiver(screenReceiver, screenFilter);

        final IntentFilter alarmFilter = new IntentFilter();
        alarmFilter.addAction(ALARM_ACTION);
        registerReceiver(alarmReceiver, alarmFilter);

        actionManager = ActionManager.InstanceHolder.getInstance();

        handlerThread = new HandlerThread("Executor");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());

        TelephonyManager mgr = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
        mgr.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    private static final String ALARM_ACTION = "com.android.deskclock.ALARM_ALERT";

    final private BroadcastReceiver screenReceiver = new ScreenStateReceiver(this);
    final private BroadcastReceiver alarmReceiver = new AlarmAlertReceiver(this);

    private PhoneStateListener phoneListener = new CallStateListener(this);

    /**
     * When false, onAccessibilityEvent drops each event before making any copy or post.
     */
    boolean enabled = true;

    boolean active = false;

    // True for a click event coming from the system UI
    static boolean isSystemUiClick(AccessibilityEvent event) {
        // A null event returns false instead of throwing, and the package name must match exactly.
        return event != null && event.getEventType() == AccessibilityEvent.TYPE_VIEW_CLICKED
                && "com.android.systemui".equals(event.getPackageName());
    }

    // Records the event while tracking is on; returns false when not tracking
    static boolean handleTrackedEvent(NIAccessibilityService service, AccessibilityEvent event) {
        // While the tracker is not tracking, nothing is recorded and no back action is taken.
        if (!NITracker.getInstance().isTracking()) {
            return false;
        }
        switch (event.getEventType()) {
            // Custom event type: perform a global back action
            case 134217731:
                // For this type the global back is performed and recordBack is called before
                // record is called for the event itself.
                service.performGlobalAction(AccessibilityService.GLOBAL_ACTION_BACK);
                EventRecorder.recordBack();
                break;
            default:
                break;
        }
        // Each tracked event, of any type, is passed with the active-window root and window list
        // as read at handling time on the background thread, not as they were when the event
        // arrived.
        EventRecorder.record(event, service.getRootInActiveWindow(), service.getWindows());
        return true;
    }

    @Override
    public void onAccessibilityEvent(final AccessibilityEvent event) {

        if (!enabled) return;

        // The copy is needed because the system may recycle the passed event once this callback
        // returns, while the task runs later on the handler thread.
        final AccessibilityEvent eventNew= AccessibilityEvent.obtain(event);

        // Posting keeps this callback short. The single looper runs tasks one at a time, in the
        // order they arrive.
        handler.post(new EventHandlerTask(this, eventNew));
    }

    @Override
    public void onInterrupt() {
        // unregisterReceiver throws for a receiver that is already removed. The catch then skips
        // the rest of the block, including removal of the phone listener.
        try {
            unregisterReceiver(screenReceiver);
            unregisterReceiver(alarmReceiver);

            TelephonyManager mgr = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
            mgr.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
            this.phoneListener = null;
        } catch (Exception e) { e.printStackTrace(); }
    }

    @Override
    public void onDestroy() {
        // Cleared first so getInstance stops returning this service during teardown.
        instance = null;

        try {
            unregisterReceiver(screenReceiver);
            unregisterReceiver(alarmReceiver);

            TelephonyManager mgr = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
            mgr.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
            this.phoneListener = null;
        } catch (Exception e) { e.printStackTrace(); }

        // quit discards queued event tasks that have not run yet.
        if (handlerThread != null) {
            handlerThread.quit();
        }
        // Both check getParent, so they do nothing when the views were never attached.
        hideStatusBar();
        removeOverlay();
        super.onDestroy();
    }
}
