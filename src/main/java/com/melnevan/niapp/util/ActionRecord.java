package com.melnevan.niapp.util;

/**
 * One recorded action: its edge, the window's XML dump when it happened and the app's package.
 */
public class ActionRecord {
    public Edge mEdge = new Edge();
    public String mCurrentXml;
    public String mPkgName;
}
