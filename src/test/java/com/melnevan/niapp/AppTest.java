/*
 * Robolectric tests, each standing alone, for several small parts of the app: the assist
 * activity's START_NI local broadcast, the web activity's choice of page and back handling, the
 * alarm receiver that switches which launcher components are enabled, the attribute view's
 * drawing, the loading view's attribute parsing and ApkInfoResponse's JSON parsing. The tests
 * share only the application context. Component states and secure settings written through it are
 * what the code under test reads back.
 */
package com.melnevan.niapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.webkit.WebView;

import org.robolectric.RuntimeEnvironment;

import com.letv.shared.widget.LeLoadingView;
import com.melnevan.niapp.view.AttributeVisualizationView;
import com.pritelor.sdk.upgrade.data.entity.ApkInfoResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * Robolectric's application. Every activity, receiver and view below is built against it, so
     * settings and component states written here are the ones the code under test sees.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void assistActivitySendsStartNiAndFinishes() {
        List<Intent> received = new ArrayList<>();
        // Registered before the activity is created, so the broadcast it sends cannot be missed.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter("com.melnevan.niapp.START_NI"));

        NIAssistActivity activity = Robolectric.buildActivity(NIAssistActivity.class).create().get();
        // LocalBroadcastManager delivers through the main looper, so idling the looper is what
        // runs onReceive; without it, received stays empty.
        shadowOf(Looper.getMainLooper()).idle();

        // Exactly one START_NI broadcast is sent, and the activity finishes itself instead of
        // staying on screen.
        assertEquals(1, received.size());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void webActivityLoadsTheUrlOrTheMarketAndGoesBack() {
        // With a url extra, the activity loads that address unchanged.
        Intent withUrl = new Intent(context, WebActivity.class).putExtra("url", "http://backend.example:32423/help");
        WebActivity given = Robolectric.buildActivity(WebActivity.class, withUrl).setup().get();
        assertEquals("http://backend.example:32423/help", shadowOf(given.webView).getLastLoadedUrl());

        // Without an extra, the market page is loaded with the device id as a query parameter. The
        // ANDROID_ID is written first and the application's onCreate run again, so that this value
        // is the one read.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "5f3c2a9e0d41b7c6");
        RuntimeEnvironment.getApplication().onCreate();
        WebActivity market = Robolectric.buildActivity(WebActivity.class).setup().get();
        assertEquals("http://backend.example:32423/market?deviceid=5f3c2a9e0d41b7c6", shadowOf(market.webView).getLastLoadedUrl());

        WebView webView = market.webView;
        // Returning true means the activity handles the link itself, and the next assertion shows
        // it loaded into the same WebView.
        assertTrue(market.webViewClient.shouldOverrideUrlLoading(webView, "http://backend.example:32423/market/app"));
        assertEquals("http://backend.example:32423/market/app", shadowOf(webView).getLastLoadedUrl());
        // Titles reported by the chrome client become the activity's title.
        market.webChromeClient.onReceivedTitle(webView, "Market");
        assertEquals("Market", market.getTitle());
        // Two history entries let the WebView go back. A full press, down then up, calls goBack
        // exactly once, and the activity does not finish.
        shadowOf(webView).pushEntryToHistory("http://backend.example:32423/market/app");
        shadowOf(webView).pushEntryToHistory("http://backend.example:32423/market/app/detail");
        market.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        market.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertTrue(!market.isFinishing());
    }

    @Test
    public void alarmAfterTheWindowRestoresNiActivityOnlyWhenNewYearWasEnabled() {
        PackageManager pm = context.getPackageManager();
        ComponentName niActivity = new ComponentName(context, "com.melnevan.niapp.NIActivity");
        ComponentName newYear = new ComponentName(context, "com.melnevan.niapp.NewYearActivity");
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // A pending alarm is set first, so the test can see whether the receiver cancels it.
        alarms.set(AlarmManager.RTC, System.currentTimeMillis() + 60000,
                PendingIntent.getBroadcast(context, 0, new Intent(context, AlarmReceiver.class), 0));

        // First run: NewYearActivity is still in its default state, so neither component changes
        // and the scheduled alarm stays.
        new AlarmReceiver().onReceive(context, new Intent());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, pm.getComponentEnabledSetting(niActivity));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, pm.getComponentEnabledSetting(newYear));
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());

        // Second run, with NewYearActivity explicitly enabled: the receiver disables it, enables
        // NIActivity and removes the pending alarm.
        pm.setComponentEnabledSetting(newYear, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        new AlarmReceiver().onReceive(context, new Intent());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(newYear));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(niActivity));
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
    }

    @Test
    public void attributeViewDrawsItsTriangleAndThreeLabels() {
        List<String> texts = new ArrayList<>();
        // A one-element array, because a plain local int cannot be changed from inside the
        // anonymous Canvas.
        int[] paths = {0};
        // Only size, drawPath and drawText are overridden. Paths are counted and texts collected
        // rather than drawn; other calls keep Canvas's own behavior.
        Canvas canvas = new Canvas() {
            @Override
            public int getWidth() {
                return 1000;
            }

            @Override
            public int getHeight() {
                return 600;
            }

            @Override
            public void drawPath(Path path, Paint paint) {
                paths[0]++;
            }

            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                texts.add(text);
            }
        };
        AttributeVisualizationView view = new AttributeVisualizationView(context);
        // The three progress fields are set directly. The test checks only that three paths and
        // three labels are drawn, not their geometry.
        view.leftProgress = 30;
        view.topProgress = 60;
        view.rightProgress = 90;
        view.draw(canvas);

        // Three drawPath calls, and the three profile labels in exactly this order: tracking, map,
        // share.
        assertEquals(3, paths[0]);
        assertEquals(List.of(context.getString(R.string.profile_tracking), context.getString(R.string.profile_map),
                context.getString(R.string.profile_share)), texts);
    }

    @Test
    public void loadingViewTakesLayoutSizesFromItsLayout() {
        // Passes if construction does not throw. The layout sizes are given as the keywords
        // wrap_content and match_parent instead of dimensions.
        new LeLoadingView(context, Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.layout_width, "wrap_content")
                .addAttribute(android.R.attr.layout_height, "match_parent").build());
    }

    @Test
    public void apkInfoResponseParsingRules() {
        // errno 10000 with a data object is the valid case, and the fields of data are lifted onto
        // the response itself.
        ApkInfoResponse ok = ApkInfoResponse.parseFromJsonStr("{\"errno\":10000,\"errmsg\":\"ok\",\"data\":{\"apkVersion\":\"2.1\","
                + "\"fileUrl\":\"http://backend.example/a.apk\",\"description\":\"new\",\"packageName\":\"com.melnevan.niapp\",\"upgradeType\":2}}");
        assertTrue(ok.isValid());
        assertEquals("2.1", ok.apkVersion);
        assertEquals("http://backend.example/a.apk", ok.fileUrl);
        assertEquals(2, ok.upgradeType);

        // Any other errno keeps errno and errmsg but leaves data unread. apkVersion stays null
        // although data holds one, and isValid is false.
        ApkInfoResponse failed = ApkInfoResponse.parseFromJsonStr("{\"errno\":500,\"errmsg\":\"busy\",\"data\":{\"apkVersion\":\"2.1\"}}");
        assertEquals(500, failed.errno);
        assertEquals("busy", failed.errmsg);
        assertNull(failed.apkVersion);
        assertTrue(!failed.isValid());

        // Empty and malformed JSON give null rather than an exception, so callers must check the
        // result for null.
        assertNull(ApkInfoResponse.parseFromJsonStr(""));
        assertNull(ApkInfoResponse.parseFromJsonStr("{errno"));
    }
}
