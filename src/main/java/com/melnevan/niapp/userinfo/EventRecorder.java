/*
 * Static recorder for one demonstration session; the class lock keeps calls from different threads
 * from interleaving. start resets the properties and entries and opens the session. record and
 * recordBack add entries only while the session is open, and stop closes it without writing. flush
 * writes the properties and entries as one JSON object to a file in the files directory of the
 * context given to start. Each recorded event also becomes an ActionRecord holding an XML dump of
 * the screen, which goes to NITracker when its Edge names an action.
 */
package com.melnevan.niapp.userinfo;

import android.content.Context;
import android.graphics.Rect;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.melnevan.niapp.action.NITracker;
import com.melnevan.niapp.util.ActionRecord;
import com.melnevan.niapp.util.Edge;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Records one demonstration session: its properties and the edges of its events, written to a
 * JSON file in the app's files dir by flush().
 */
public final class EventRecorder {
    public static final String FILE_NAME = "event_record.json";

    public static JsonObject properties;
    private static JsonArray entries;
    /**
     * Set only by start, as are properties and entries, so flush relies on start having run at
     * least once.
     */
    private static Context context;
    private static boolean open;

    public static synchronized void start(Context context) {
        EventRecorder.context = context;
        properties = new JsonObject();
        entries = new JsonArray();
        open = true;
    }

    /**
     * While the session is open, an XML dump is taken for every event. It becomes NITracker's
     * lastXML even when the event yields no action.
     */
    public static synchronized void record(AccessibilityEvent event, AccessibilityNodeInfo root, List<AccessibilityWindowInfo> windows) {
        if (!open) {
            return;
        }
        ActionRecord action = new ActionRecord();
        action.mEdge = new Edge(event);
        action.mCurrentXml = dumpXml(root, windows);
        action.mPkgName = event.getPackageName() == null ? null : event.getPackageName().toString();
        // An event of a type that Edge names no action for is no action of the demonstration.
        if (action.mEdge.event != null) {
            NITracker.getInstance().addAction(action);
        }
        NITracker.getInstance().lastXML = action.mCurrentXml;
        // The edge joins the session entries whether or not it named an action; Gson serializes
        // its fields by reflection.
        entries.add(new Gson().toJsonTree(action.mEdge));
    }

    public static synchronized void recordBack() {
        if (open) {
            JsonObject back = new JsonObject();
            back.addProperty("event", "back");
            entries.add(back);
        }
    }

    /**
     * Leaves the collected entries in place, so a flush after stop still writes them; only the
     * next start discards them.
     */
    public static synchronized void stop() {
        open = false;
    }

    public static synchronized void flush() {
        JsonObject session = new JsonObject();
        session.add("properties", properties);
        session.add("entries", entries);
        // Each flush overwrites the same file with the whole session so far; a write failure is
        // only logged.
        try (FileOutputStream out = new FileOutputStream(new File(context.getFilesDir(), FILE_NAME))) {
            out.write(session.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            Log.e("EventRecorder", "can't write the session", e);
        }
    }

    /** The window in the form of NITracker's init action; the windows' roots when there is no root. */
    static String dumpXml(AccessibilityNodeInfo root, List<AccessibilityWindowInfo> windows) {
        StringBuilder xml = new StringBuilder("<?xml version='1.0' encoding='UTF-8' standalone='yes' ?><hierarchy>");
        if (root != null) {
            appendNode(root, xml);
        } else if (windows != null) {
            for (AccessibilityWindowInfo window : windows) {
                AccessibilityNodeInfo windowRoot = window.getRoot();
                if (windowRoot != null) {
                    appendNode(windowRoot, xml);
                }
            }
        }
        return xml.append("</hierarchy>").toString();
    }

    /**
     * Walks the tree recursively in pre-order. Each node opens with its package, class, text,
     * content description and screen bounds (written like [0,0][1080,210]), then its children
     * follow, then it closes. Null children are skipped.
     */
    private static void appendNode(AccessibilityNodeInfo node, StringBuilder xml) {
        Rect bounds = new Rect();
        node.getBoundsInScreen(bounds);
        xml.append("<node package=\"").append(escape(node.getPackageName()))
                .append("\" class=\"").append(escape(node.getClassName()))
                .append("\" text=\"").append(escape(node.getText()))
                .append("\" content-desc=\"").append(escape(node.getContentDescription()))
                .append("\" bounds=\"[").append(bounds.left).append(',').append(bounds.top)
                .append("][").append(bounds.right).append(',').append(bounds.bottom).append("]\">");
        for (int i = 0; i < node.getChildCount(); i++) {
            AccessibilityNodeInfo child = node.getChild(i);
            if (child != null) {
                appendNode(child, xml);
            }
        }
        xml.append("</node>");
    }

    private static String escape(CharSequence text) {
        if (text == null) {
            return "";
        }
        // & is replaced first so that the entities added by the later replacements are not escaped
        // twice: a "b" & c becomes a &quot;b&quot; &amp; c.
        return text.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
