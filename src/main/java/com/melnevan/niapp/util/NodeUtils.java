package com.melnevan.niapp.util;

import android.view.accessibility.AccessibilityNodeInfo;

public class NodeUtils {

    /**
     * The node's hidden source node id, read by reflection; 0 when it can't be read.
     */
    public static long getNodeId(AccessibilityNodeInfo node) {
        try {
            return (long) node.getClass().getMethod("getSourceNodeId").invoke(node);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * The texts of the node's descendants, depth first, joined with "|".
     */
    public static String getInnerText(AccessibilityNodeInfo node) {
        StringBuilder texts = new StringBuilder();
        appendTexts(node, texts);
        return texts.length() > 0 ? texts.substring(0, texts.length() - 1) : "";
    }

    private static void appendTexts(AccessibilityNodeInfo node, StringBuilder texts) {
        for (int i = 0; i < node.getChildCount(); i++) {
            AccessibilityNodeInfo child = node.getChild(i);
            if (child == null) {
                continue;
            }
            if (child.getText() != null && child.getText().length() > 0) {
                texts.append(child.getText()).append('|');
            }
            appendTexts(child, texts);
        }
    }
}
