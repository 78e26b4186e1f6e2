package com.pritelor.sdk.upgrade;

import android.app.Activity;
import android.util.Log;

import com.pritelor.sdk.a.b.c_2;
import com.pritelor.sdk.upgrade.listener.UpgradeListener;

/**
 * App升级插件，提供服务端获取升级apk信息，并按照类型选择是否升级，支持交互代理相关回调
 * 使用范例：
 * 1. 普通升级 {@link #check(Activity, String...)}
 * AppUpgradeAgent.check(mActivity,"com.pritelor.sportslife"); 根据包名进行升级
 * 2. 封装调用 {@link #check(Activity, UpgradeListener, String...)}
 *  监听用户对升级窗口的点击/取消/版本最新/apk已经下载等回调，可根据状态在Activity中进行相应处理
 * 3. 是否Debug模式 {@link #setDebug(boolean)}
 */
public class AppUpgradeAgent {

    public static final String TAG = "AppUpgradeAgent";
    public static boolean IsDebugMode = false;

    /**
     * 更新入口2，自定义交互相关的监听器
     *
     * @param activity 应用运行时的activity
     * @param listener 交互事件监听代理
     * @param names    可变的参数组，支持同时请求多个app的版本信息
     */
    public static void check(final Activity activity, UpgradeListener listener, String... names) {
        Log.i(TAG, "aar version = v0.1.7 debug = " + IsDebugMode);
        AppUpgradeManager manager = AppUpgradeManager.getInstance();
        for (String name : names) {
            AppUpgradeInfo appUpgrade = new AppUpgradeInfo
                    (activity, name, c_2.a(activity.getApplicationContext(), name));
            Log.i(TAG, "appUpgrade = " + appUpgrade.toString());
            manager.request(appUpgrade, listener);
        }
    }

    /**
     * 更新入口1,
     *
     * @param activity 应用运行时的activity
     * @param names    可变的参数组，支持同时请求多个app的版本信息
     */
    public static void check(final Activity activity, String... names) {
        check(activity, null, names);
    }

    /**
     * 设置是否为debug模式，默认不是（debug为false）
     *
     * @param debug True：Debug模式
     *              False：非Debug模式
     */
    public static void setDebug(boolean debug) {
        IsDebugMode = debug;
    }

}
