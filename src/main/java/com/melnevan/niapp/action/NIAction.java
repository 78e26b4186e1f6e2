/*
 * Plain action description that can nest: a preaction, arrays of subactions and subcases, and a
 * map of variables. The constructor starts wait_time at -1 rather than 0.
 */
package com.melnevan.niapp.action;

import com.melnevan.niapp.util.NIRelationNode;

import java.util.Map;

public class NIAction
{
    public NIAction(){
        this.wait_time = -1;
    }
    public String event;
    public String args;
    public NIRelationNode path;
    public Boolean is_same_window;
    public Boolean is_same_node;
    public int wait_time;
    public String type;
    public Boolean require_unique;
    public String intent;
    public NIAction preaction;
    public NIAction[] subactions;
    public NIAction[] subcases;
    public Map<String, String> vars;
    public String _id;
}
