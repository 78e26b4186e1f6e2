/*
 * Describes an accessibility node as seen from another node, labelled with the given relation, and
 * dumps it to JSON with Gson. The constructor turns null class name, description and text into
 * empty strings but keeps resource_id as returned. walk, both lists and target_node are left null
 * for the caller to set.
 */
package com.melnevan.niapp.util;

import android.view.accessibility.AccessibilityNodeInfo;

import com.google.gson.Gson;

public class NIRelationNode {
    public String walk;
    public String layout_type;
    public String content_desc;
    public String text;
    public String resource_id;
    public String relation;
    public String[] text_list;
    public String[] rid_list;
    public NIRelationNode target_node;
    public NIRelationNode(AccessibilityNodeInfo node, String relation){
        this.layout_type = node.getClassName() == null ? "" : node.getClassName().toString();
        this.content_desc = node.getContentDescription() == null ? "" : node.getContentDescription().toString();
        this.text = node.getText() == null ? "" : node.getText().toString();
        this.resource_id = node.getViewIdResourceName();
        this.relation = relation;
    }
    //Dump the objects as string
    public String toString(){
        return new Gson().toJson(this);
    }
}
