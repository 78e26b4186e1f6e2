/*
 * Shows one full-screen WebView with JavaScript, DOM storage and database storage turned on and
 * caching turned off. It loads the "url" intent extra or, when that extra is missing or empty, a
 * default page whose query carries the device id from AppState. A back press steps back through
 * the page history while there is history; otherwise it goes to the activity's normal handling.
 */
package com.melnevan.niapp;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class WebActivity extends android.support.v7.a.m {
	WebView webView;
	WebViewClient webViewClient;
	WebChromeClient webChromeClient;
	String url;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		url = getIntent().getStringExtra("url");
		// TextUtils.isEmpty is true for both null and "", so either case falls back to the default
		// page, with %s replaced by the device id.
		url = TextUtils.isEmpty(url) ? String.format("http://backend.example:32423/market?deviceid=%s", AppState.Holder.getInstance().deviceId) : url;
        webView = new WebView(this);

		webView.setFocusable(true);
		webView.setFocusableInTouchMode(true);

		/*** WebSettings **/
		WebSettings webSettings = webView.getSettings();
		//支持Js
		webSettings.setJavaScriptEnabled(true);
		//提高渲染的优先级
		webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);

		//不缓存
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		webView.getSettings().setDomStorageEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setAppCacheEnabled(true);
		//滚动条显示在右边
		webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

		webViewClient = new WebPageClient(this);
		webChromeClient = new WebPageChromeClient(this);
		webView.setWebViewClient(webViewClient);
		webView.setWebChromeClient(webChromeClient);
		setContentView(webView);
        webView.loadUrl(url);
    }
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Tracking starts only when there is history to go back to, and that is what lets onKeyUp
		// see isTracking() for the same press.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			event.startTracking();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.isTracking()
				&& webView.canGoBack()) {
			// Returning true consumes the key, so the activity stays open while history remains.
			webView.goBack();
			return true;
		} else {
			return super.onKeyUp(keyCode, event);
		}
	}

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
