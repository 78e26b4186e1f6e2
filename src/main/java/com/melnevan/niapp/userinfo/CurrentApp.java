package com.melnevan.niapp.userinfo;

/**
 * The package of the app in the foreground, as the last window state change told it.
 */
public class CurrentApp {
    public static String packageName;
}
