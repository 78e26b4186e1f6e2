/*
 * Tests how NIAccessibilityService records a demonstration. It covers the overlay and status-bar
 * windows, the record button that pauses and resumes NITracker, which events are recorded or
 * passed over, and the upload to BackendStandIn followed by the finish card. It also covers the
 * broadcasts and call state that end a recording early. Windows are read from Robolectric's window
 * manager shadow, and each session's result is read back from the file EventRecorder writes under
 * the tracker's files directory. Each test gets a freshly connected service and destroys it
 * afterwards, and the tests that upload start their own backend.
 */
package com.melnevan.niapp.userinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import backend.BackendStandIn;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.melnevan.niapp.NIActivity;
import com.melnevan.niapp.R;
import com.melnevan.niapp.action.NITracker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NIAccessibilityServiceTest {
    private NIAccessibilityService service;
    private BackendStandIn backend;

    @Before
    public void setUp() {
        service = Robolectric.setupService(NIAccessibilityService.class);
        // Called by hand, since setupService only creates the service.
        service.onServiceConnected();
    }

    @After
    public void tearDown() {
        service.onDestroy();
        if (backend != null) {
            backend.stop();
        }
    }

    /**
     * Views added through the service's window manager, in the order they were added, so index 1
     * is the second window shown.
     */
    private List<View> windows() {
        return ((ShadowWindowManagerImpl) Shadow.extract(service.windowManager)).getViews();
    }

    /**
     * Polls up to 200 times at 50 ms, ten seconds in all, for work done on other threads, then
     * asserts so that a timeout fails the test.
     */
    private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Reads the JSON session file from the tracker context's files directory. The file must
     * already exist, so call this only after a recording has ended.
     */
    private JsonObject recordedSession() throws Exception {
        File file = new File(NITracker.getInstance().context.getFilesDir(), EventRecorder.FILE_NAME);
        return JsonParser.parseString(new String(Files.readAllBytes(file.toPath()), "UTF-8")).getAsJsonObject();
    }

    private static AccessibilityEvent event(int type, String packageName) {
        AccessibilityEvent event = AccessibilityEvent.obtain(type);
        event.setPackageName(packageName);
        return event;
    }

    /**
     * A demonstration begins with the overlay, then a status bar whose click calls
     * stopRecording(true), then startRecording, then a click on record that starts tracking.
     */
    private void demonstrationStarts(String command) {
        service.showOverlay(0.3f, null);
        service.showStatusBar("Recording " + command, v -> service.stopRecording(true));
        service.startRecording(command);
        service.recordView.findViewById(R.id.record_btn).performClick();
    }

    @Test
    public void overlayAndStatusBarShowChangeFocusAndGoAway() {
        // The overlay and the status bar are two separate windows.
        service.showOverlay(0.5f, null);
        service.showStatusBar("Recording", null);
        assertEquals(2, windows().size());

        // showOverlay with no arguments makes the overlay not focusable, and hideOverlay clears
        // that flag again.
        service.showOverlay();
        assertTrue((service.overlayParams.flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) != 0);
        service.hideOverlay();
        assertEquals(0, service.overlayParams.flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

        service.startRecording("open the map");
        // Dragging from (100, 400) to (150, 520), 50 right and 120 down, leaves the record view
        // with left margin 50 and top margin 420.
        long now = SystemClock.uptimeMillis();
        service.recordView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 400, 0));
        service.recordView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 150, 520, 0));
        assertEquals(50, service.recordParams.leftMargin);
        assertEquals(420, service.recordParams.topMargin);
        service.stopRecording(false);

        // As the focusable overlay window gives it focus, the back key reaches it.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.overlayView.requestFocus());
        // Back acts on key up: after down both windows remain, and after up both are removed.
        service.overlayView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(2, windows().size());
        service.overlayView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(windows().isEmpty());
    }

    @Test
    public void demonstrationIsUploadedAndTheFinishCardShown() throws Exception {
        backend = BackendStandIn.start();
        // The active window's root is a maps FrameLayout, which later appears in the uploaded
        // lastXML.
        AccessibilityNodeInfo root = AccessibilityNodeInfo.obtain();
        root.setPackageName("com.example.maps");
        root.setClassName("android.widget.FrameLayout");
        shadowOf(service).setRootInActiveWindow(root);

        demonstrationStarts("open the map");
        View recordButton = service.recordView.findViewById(R.id.record_btn);
        // The record button is selected once tracking runs, and each click toggles tracking off
        // and then on again.
        assertTrue(recordButton.isSelected());
        recordButton.performClick();
        assertFalse(NITracker.getInstance().isTracking());
        recordButton.performClick();
        assertTrue(NITracker.getInstance().isTracking());

        // The systemui click, the window changes and the event of type 134217731 give no tracked
        // action; only the maps click below does. The global back action is performed once during
        // this sequence.
        service.onAccessibilityEvent(event(AccessibilityEvent.TYPE_VIEW_CLICKED, "com.android.systemui"));
        service.onAccessibilityEvent(event(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, "com.example.maps"));
        service.onAccessibilityEvent(event(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, "com.android.deskclock"));
        service.onAccessibilityEvent(event(134217731, "com.example.maps"));
        AccessibilityNodeInfo target = AccessibilityNodeInfo.obtain();
        target.setText("Map");
        target.setClassName("android.widget.Button");
        target.setBoundsInScreen(new Rect(10, 20, 110, 80));
        AccessibilityEvent click = event(AccessibilityEvent.TYPE_VIEW_CLICKED, "com.example.maps");
        shadowOf(click).setSourceNode(target);
        service.onAccessibilityEvent(click);
        // Clicks become actions asynchronously, so the test waits for the single action.
        waitFor(() -> NITracker.getInstance().actions.size() == 1);
        assertEquals("com.example.maps", CurrentApp.packageName);
        assertEquals(List.of(AccessibilityService.GLOBAL_ACTION_BACK), shadowOf(service).getGlobalActionsPerformed());

        shadowOf(Looper.getMainLooper()).idle();
        ((View) windows().get(1)).performClick();

        waitFor(() -> backend.trackings.size() == 1);
        JsonObject upload = backend.trackings.get(0);
        assertEquals("open the map", upload.get("command").getAsString());
        JsonObject detail = JsonParser.parseString(upload.get("detail").getAsString()).getAsJsonObject();
        JsonObject edge = detail.getAsJsonArray("actions").get(0).getAsJsonObject().getAsJsonObject("mEdge");
        assertEquals("click", edge.get("event").getAsString());
        assertEquals("Map", edge.get("text").getAsString());
        // rx is 110, the right edge of the button's bounds (10, 20, 110, 80).
        assertEquals(110, edge.get("rx").getAsInt());
        assertTrue(detail.get("lastXML").getAsString().contains("<node package=\"com.example.maps\" class=\"android.widget.FrameLayout\""));

        // A successful upload starts NIActivity with the finish_record text and start_listening
        // false, so the card waits for START_NI instead of listening.
        Intent card = shadowOf(service).getNextStartedActivity();
        assertEquals(NIActivity.class.getName(), card.getComponent().getClassName());
        assertEquals(service.getString(R.string.finish_record, "open the map"), card.getStringExtra("card_text"));
        assertFalse(card.getBooleanExtra("start_listening", true));
        assertEquals("success", recordedSession().getAsJsonObject("properties").get("tracker_result").getAsString());
        JsonArray entries = recordedSession().getAsJsonArray("entries");
        // Entries hold the whole session: the third is the global back and the last is the tracked
        // click.
        assertEquals("back", entries.get(2).getAsJsonObject().get("event").getAsString());
        assertEquals("click", entries.get(entries.size() - 1).getAsJsonObject().get("event").getAsString());

        // A second demonstration stopped with false keeps its command on the tracker, starts no
        // card and records failed.
        demonstrationStarts("call mom");
        service.stopRecording(false);
        assertEquals("call mom", NITracker.getInstance().command);
        assertNull(shadowOf(service).getNextStartedActivity());
        assertEquals("failed", recordedSession().getAsJsonObject("properties").get("tracker_result").getAsString());
    }

    /** Settings.System as the system gives it to an app without the right to write settings. */
    @Implements(Settings.System.class)
    public static class SettingsWithoutWriteRight {
        @Implementation
        protected static boolean putStringForUser(ContentResolver resolver, String name, String value, int userHandle) {
            throw new SecurityException("no WRITE_SETTINGS");
        }
    }

    @Test
    @Config(shadows = SettingsWithoutWriteRight.class)
    public void aDemonstrationEndsWithoutTheRightToWriteSettings() throws Exception {
        // Even when writing settings throws, stopping ends the recording and records failed, and
        // no exception escapes stopRecording.
        demonstrationStarts("open the map");
        service.stopRecording(false);
        assertFalse(NIAccessibilityService.recording);
        assertEquals("failed", recordedSession().getAsJsonObject("properties").get("tracker_result").getAsString());
    }

    @Test
    public void screenOffAlarmAndCallEndADemonstration() {
        Context context = service.getApplicationContext();
        demonstrationStarts("open the map");
        // Screen off ends the recording, disables the service and removes its windows, and screen
        // on enables it again. Receivers run on the main looper, so it is idled after each
        // broadcast.
        context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(NIAccessibilityService.recording);
        assertFalse(service.enabled);
        assertTrue(windows().isEmpty());
        context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.enabled);

        demonstrationStarts("open the map");
        // The alarm-alert action ends the recording the same way, without any screen change.
        context.sendBroadcast(new Intent("com.android.deskclock.ALARM_ALERT"));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(NIAccessibilityService.recording);
        assertTrue(windows().isEmpty());

        demonstrationStarts("open the map");
        // A ringing call state from the telephony shadow ends the recording. The windows are
        // removed, but service.overlayView is not cleared.
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_RINGING);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(NIAccessibilityService.recording);
        assertTrue(windows().isEmpty());
        assertNotNull(service.overlayView);
    }
}
