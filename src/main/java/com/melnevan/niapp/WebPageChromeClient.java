/*
 * Copies each title the WebView reports onto the given activity's title, so the title follows
 * navigation.
 */
package com.melnevan.niapp;

import android.app.Activity;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * Shows the page's title as the activity's title.
 */
public class WebPageChromeClient extends WebChromeClient {
    private final Activity activity;

    public WebPageChromeClient(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
        activity.setTitle(title);
    }
}
