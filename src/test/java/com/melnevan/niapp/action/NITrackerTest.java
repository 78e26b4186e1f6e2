/*
 * Tests NITracker's singleton against a BackendStandIn: how addAction collapses repeated actions,
 * what flush uploads and how Edge compares events. The tracker is one shared instance, so setUp
 * resets its command, actions and skipTracking before each test. A new backend for each test
 * collects uploads in its trackings list, which the flushed helper polls because uploads arrive
 * asynchronously.
 */
package com.melnevan.niapp.action;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.graphics.Rect;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import backend.BackendStandIn;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.melnevan.niapp.userinfo.CurrentApp;
import com.melnevan.niapp.util.ActionRecord;
import com.melnevan.niapp.util.Edge;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class NITrackerTest {
    /**
     * getInstance gives the same object in every test, so without setUp, state left by one test
     * would leak into the next.
     */
    private final NITracker tracker = NITracker.getInstance();
    private BackendStandIn backend;

    @Before
    public void setUp() throws Exception {
        backend = BackendStandIn.start();
        tracker.command = "open the map";
        tracker.actions = new ArrayList<>();
        tracker.skipTracking = false;
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /**
     * Fills in only the event, node id and package; these are the only parts of an action the
     * tests check.
     */
    private static ActionRecord action(String event, long nodeId, String pkgName) {
        ActionRecord action = new ActionRecord();
        action.mEdge.event = event;
        action.mEdge.node_id = nodeId;
        action.mPkgName = pkgName;
        return action;
    }

    /** Flushes the tracker and returns the upload that reached the backend. */
    private JsonObject flushed() throws InterruptedException {
        // flush must return true, meaning there was something to send. The loop then waits up to
        // 200 polls of 50 ms, ten seconds in all, and get(0) throws if nothing arrived.
        assertTrue(tracker.flush());
        for (int i = 0; i < 200 && backend.trackings.isEmpty(); i++) {
            Thread.sleep(50);
        }
        return backend.trackings.get(0);
    }

    @Test
    public void repeatedClicksAreDroppedAndRunsKeptAsTheirLast() throws Exception {
        // Nine actions go in and addAction keeps five. The upload holds four, with node ids 1, 3,
        // 6 and 8: the repeated click on node 1 is dropped, and each run of scrolls or set_texts
        // is reduced to a single record.
        tracker.addAction(action("click", 1, "com.example.maps"));
        tracker.addAction(action("click", 1, "com.example.maps"));
        for (long id = 2; id <= 4; id++) {
            tracker.addAction(action("scroll", id, "com.example.maps"));
        }
        tracker.addAction(action("set_text", 5, "com.example.maps"));
        tracker.addAction(action("set_text", 6, "com.example.maps"));
        tracker.addAction(action("scroll", 7, "com.example.maps"));
        tracker.addAction(action("scroll", 8, "com.example.maps"));
        assertEquals(5, tracker.actions.size());

        // The upload's detail field is itself a JSON string, so it is parsed a second time to
        // reach the actions array.
        JsonArray uploaded = JsonParser.parseString(flushed().get("detail").getAsString())
                .getAsJsonObject().getAsJsonArray("actions");
        long[] ids = new long[uploaded.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = uploaded.get(i).getAsJsonObject().getAsJsonObject("mEdge").get("node_id").getAsLong();
        }
        assertArrayEquals(new long[] {1, 3, 6, 8}, ids);
        // A successful flush clears the command, so a second flush has nothing to send and returns
        // false.
        assertFalse(tracker.hasCommand());
        assertFalse(tracker.flush());
    }

    @Test
    public void edgesOfUnnamedEventTypesCompareByTheirNullEvent() {
        // The same node is the source of two event types. An Edge equals one built from the same
        // event, but window-change and click edges differ, and equals is checked in both
        // directions.
        AccessibilityNodeInfo node = AccessibilityNodeInfo.obtain();
        node.setBoundsInScreen(new Rect(10, 20, 110, 80));
        AccessibilityEvent windowChange = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        shadowOf(windowChange).setSourceNode(node);
        AccessibilityEvent click = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_VIEW_CLICKED);
        shadowOf(click).setSourceNode(node);

        assertTrue(new Edge(windowChange).equals(new Edge(windowChange)));
        assertFalse(new Edge(windowChange).equals(new Edge(click)));
        assertFalse(new Edge(click).equals(new Edge(windowChange)));
    }

    @Test
    public void nothingRecordedGivesAnInitAction() throws Exception {
        // Set directly because packageName is a static field that setUp does not reset. With no
        // actions recorded, flush still uploads a single init action for this package, whose
        // current XML holds a node for it.
        CurrentApp.packageName = "com.example.maps";
        JsonObject detail = JsonParser.parseString(flushed().get("detail").getAsString()).getAsJsonObject();
        JsonObject init = detail.getAsJsonArray("actions").get(0).getAsJsonObject();
        assertEquals("init", init.getAsJsonObject("mEdge").get("event").getAsString());
        assertEquals("com.example.maps", init.get("mPkgName").getAsString());
        assertTrue(init.get("mCurrentXml").getAsString().contains("<node package=\"com.example.maps\">"));
    }

    @Test
    public void theVersionOfTheDemonstratedAppIsAttached() throws Exception {
        // Installed on the tracker's own PackageManager, so the version lookup made during upload
        // finds this package.
        PackageInfo maps = new PackageInfo();
        maps.packageName = "com.example.maps";
        maps.versionName = "3.2";
        maps.versionCode = 32;
        shadowOf(tracker.packageManager).installPackage(maps);
        // Actions in the home package are passed over. The upload names the maps package with its
        // versionName and versionCode, and carries the command set in setUp.
        tracker.homePkgName = "com.example.home";
        tracker.addAction(action("click", 1, "com.example.home"));
        tracker.addAction(action("click", 2, "com.example.maps"));

        JsonObject upload = flushed();
        assertEquals("com.example.maps", upload.get("packageName").getAsString());
        assertEquals("3.2", upload.get("versionName").getAsString());
        assertEquals(32, upload.get("versionCode").getAsInt());
        assertEquals("open the map", upload.get("command").getAsString());
    }
}
