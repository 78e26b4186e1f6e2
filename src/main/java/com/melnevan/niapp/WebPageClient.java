/*
 * Makes a WebView load each clicked link itself instead of handing the link to another app.
 */
package com.melnevan.niapp;

import android.app.Activity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Keeps link navigation inside the activity's WebView.
 */
public class WebPageClient extends WebViewClient {
    public WebPageClient(Activity activity) {
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Returning true after loadUrl tells the WebView that this client has already handled the
        // load.
        view.loadUrl(url);
        return true;
    }
}
