/*
 * Checks a server for newer versions of given packages and drives the resulting upgrade flow,
 * keeping at most one pending request per package name. request records the caller's listener in
 * mUpgradeRequest and starts a CheckVersionTask, which in the background reads the device id,
 * looks up the OTA host and asks NetEngine for the APK info. Back on the main thread the task
 * reports failures, or picks an Optional, Recommend or Force upgrade from the returned type and
 * lets it show its dialog. The map entry is removed when a check ends without a download, or later
 * through the onStop and onError download callbacks, which also notify the stored listener.
 */
package com.pritelor.sdk.upgrade;

import android.content.Context;
import android.os.AsyncTask;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.pritelor.sdk.a.a.b_2;
import com.pritelor.sdk.upgrade.action.BaseUpgrade;
import com.pritelor.sdk.upgrade.action.Force;
import com.pritelor.sdk.upgrade.action.Optional;
import com.pritelor.sdk.upgrade.action.Recommend;
import com.pritelor.sdk.upgrade.data.entity.ApkInfoResponse;
import com.pritelor.sdk.upgrade.data.entity.AppInfo;
import com.pritelor.sdk.upgrade.data.source.NetEngine;
import com.pritelor.sdk.upgrade.listener.ActivityLifecycleAdapter;
import com.pritelor.sdk.upgrade.listener.DownloadListener;
import com.pritelor.sdk.upgrade.listener.UpgradeListener;
import com.pritelor.sdk.upgrade.listener.UpgradeListenerImpl;
import com.pritelor.sdk.upgrade.utils.ReflectUtils;
import com.letv.shared.widget.ai;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

/**
 * 查询指定包名对应app版本
 */
public class AppUpgradeManager implements DownloadListener {

    private final static String TAG = "AppUpgradeAgent";

    /**
     * Maps a package name to the listener given to request; a present key means a check or
     * download for that package is still pending and blocks new requests for it.
     */
    private Map<String, UpgradeListener> mUpgradeRequest;

    private static AppUpgradeManager sInstance = null;

    private AppUpgradeManager() {
        mUpgradeRequest = new HashMap<>();
    }

    /**
     * Lazily creates the single shared instance; the null check is repeated inside the lock so two
     * racing callers do not both construct one.
     */
    public static AppUpgradeManager getInstance() {
        if (sInstance == null) {
            synchronized (AppUpgradeManager.class) {
                if (sInstance == null) {
                    sInstance = new AppUpgradeManager();
                }
            }
        }
        return sInstance;
    }

    /**
     * 发起升级请求
     *
     * @param target   更新目标
     * @param listener 监听代理
     */
    public void request(AppUpgradeInfo target, UpgradeListener listener) {
        // A repeat request for a package already in the map starts nothing and only tells its
        // listener, if any, ERROR_CODE_TASK_RUNNING; the first request's listener stays stored.
        if (!mUpgradeRequest.containsKey(target.mPackageName)) {
            CheckVersionTask task = new CheckVersionTask(target, listener);
            // The entry is stored before execute, so a repeat call made while the task is running
            // is rejected.
            this.addUpgradeRequest(target.mPackageName, listener);
            task.execute();
        } else {
            if (listener != null) {
                listener.onAction(target.mPackageName, UpgradeListener.ERROR_CODE_TASK_RUNNING,
                        "update on-going");
            }
        }
    }

    private void addUpgradeRequest(String packageName, UpgradeListener listener) {
        Log.i(TAG, "new upgrade request, package name is " + packageName);
        mUpgradeRequest.put(packageName, listener);
    }

    /**
     * Returns the stored listener, or null when the package had no entry or was stored with a null
     * listener.
     */
    public UpgradeListener removeUpgradeRequest(String packageName) {
        Log.i(TAG, "remove upgrade request, package name is " + packageName);
        return mUpgradeRequest.remove(packageName);
    }

    @Override
    public void onStart(String packageName) {
        Log.i(TAG, "start download apk [" + packageName + "]");
    }

    @Override
    public void onStop(String packageName) {
        Log.i(TAG, "finish download apk [" + packageName + "]");
        // 安装包下载完成
        UpgradeListener listener = removeUpgradeRequest(packageName);
        if (listener != null) {
            listener.onAction(packageName, UpgradeListener.ACTION_DOWNLOAD_COMPLETE, "下载完成");
        }
    }

    @Override
    public void onError(String packageName, int errno, String errmsg) {
        Log.i(TAG, "error download apk [" + packageName + "], err code " + errno + ", err msg " + errmsg);
        // Passes the download's own error code and message straight to the stored listener.
        UpgradeListener listener = removeUpgradeRequest(packageName);
        if (listener != null) {
            listener.onAction(packageName, errno, errmsg);
        }
    }

    private class CheckVersionTask extends AsyncTask<Void, Void, b_2> {

        /**
         * Passed to the label lookup and used again to read the host out of its result.
         */
        private static final String OTA = "ota";
        private AppUpgradeInfo mTargetAppInfo;
        /**
         * Wraps the caller's listener, which may be null; outcomes of the check go through this
         * wrapper, while download outcomes go to the raw listener kept in mUpgradeRequest.
         */
        private UpgradeListenerImpl mObserver;

        public CheckVersionTask(AppUpgradeInfo appInfo, UpgradeListener listener) {
            mTargetAppInfo = appInfo;
            mObserver = new UpgradeListenerImpl(listener);
        }

        @Override
        protected b_2 doInBackground(Void... params) {
            final Context context = mTargetAppInfo.mActivity;
            // A null or empty device id ends the check with null, which onPostExecute reports as
            // ERROR_CODE_BAD_NETWORK.
            String imei = ReflectUtils.getLEUIDeviceId((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
            if (TextUtils.isEmpty(imei)) {
                Log.w(TAG, "Invalid imei :" + imei);
                return null;
            } else {
                com.letv.a.a.b_2 labelProvider = new com.letv.a.a.b_2(context.getContentResolver());
                String httpMeta;
                try {
                    // The version server host is the value stored under "ota" for this device; a
                    // lookup exception or an empty value also returns null.
                    httpMeta = (String) labelProvider.a(imei, OTA).get(OTA);
                } catch (IOException | InterruptedException e) {
                    Log.w(TAG, "Error get ota host, maybe no internet.", e);
                    return null;
                }
                if (TextUtils.isEmpty(httpMeta)) {
                    Log.w(TAG, "Error get ota host, maybe no such label named " + OTA + ".");
                    return null;
                }
                // Whatever NetEngine returns is handed to onPostExecute on the main thread.
                NetEngine engine = new NetEngine(context, httpMeta);
                return engine.requestApkInfo(
                        mTargetAppInfo.mActivity,
                        mTargetAppInfo.mPackageName,
                        mTargetAppInfo.mVersion);
            }
        }

        @Override
        protected void onPostExecute(b_2 ret) {
            if (ret != null) {
                if (ret.a != HttpURLConnection.HTTP_OK) {  // 只有状态码为200时才继续检测
                    Log.e(TAG, "请求失败，error code " + ret.a);
                    mObserver.onAction(mTargetAppInfo.mPackageName, UpgradeListener.ERROR_CODE_BAD_NETWORK, "bad notwork");
                    removeUpgradeRequest(mTargetAppInfo.mPackageName);
                } else {
                    ApkInfoResponse response = ApkInfoResponse.parseFromJsonStr(ret.b);//ret.b 为响应json
                    if (response != null) {
                        // An invalid response passes the server's own errno and errmsg to the
                        // observer rather than a local error code.
                        if(response.isValid()) {
                            // Only these five response fields are copied into the AppInfo that the
                            // upgrade actions receive.
                            AppInfo appInfo = new AppInfo();
                            appInfo.upgradeType = response.upgradeType;
                            appInfo.apkVersion = response.apkVersion;
                            appInfo.fileUrl = response.fileUrl;
                            appInfo.description = response.description;
                            appInfo.packageName = response.packageName;
                            doUpgradeProcess(appInfo);
                        }else {
                            mObserver.onAction(mTargetAppInfo.mPackageName, response.errno,response.errmsg);
                            removeUpgradeRequest(mTargetAppInfo.mPackageName);
                            Log.w(TAG,response.toString());
                        }

                    } else {
                        Log.e(TAG, "json 解析出错, json = " + ret.b);
                        mObserver.onAction(mTargetAppInfo.mPackageName, UpgradeListener.ERROR_CODE_UNEXPECTED_ERROR, "parse json error");
                        removeUpgradeRequest(mTargetAppInfo.mPackageName);
                    }
                }
            } else {  // no device id, or no OTA host
                mObserver.onAction(mTargetAppInfo.mPackageName, UpgradeListener.ERROR_CODE_BAD_NETWORK, "bad notwork");
                removeUpgradeRequest(mTargetAppInfo.mPackageName);
            }
        }

        private void doUpgradeProcess(AppInfo app) {
            // 升级类型,0已经是最新版本，不需要升级，1可选升级，2推荐升级, 3强制升级
            if (app.upgradeType == 0) {
                // The already-latest string is passed to ai only when onVersionIsLatest returns
                // true; the request entry is removed either way.
                if (mObserver.onVersionIsLatest(mTargetAppInfo.mPackageName)) {
                    ai.a(mTargetAppInfo.mActivity, 2000,
                            mTargetAppInfo.mActivity.getString(R.string.le_toast_already_latest_version)).a();
                }
                removeUpgradeRequest(mTargetAppInfo.mPackageName);
            } else {
                BaseUpgrade upgrade;
                // A type outside the three cases throws UnsupportedOperationException from
                // onPostExecute, before any lifecycle callback is registered.
                switch (app.upgradeType) {
                    case UpgradeListener.TYPE_OPTIONAL:
                        upgrade = new Optional(mTargetAppInfo.mActivity, app, mObserver);
                        break;
                    case UpgradeListener.TYPE_RECOMMEND:
                        upgrade = new Recommend(mTargetAppInfo.mActivity, app, mObserver);
                        break;
                    case UpgradeListener.TYPE_FORCE:
                        upgrade = new Force(mTargetAppInfo.mActivity, app, mObserver);
                        break;
                    default:
                        throw new UnsupportedOperationException("不支持的升级类型:" + app.upgradeType);
                }
                // The adapter is registered with the application whether or not an upgrade
                // follows, and gets this Activity together with the chosen upgrade.
                mTargetAppInfo.mActivity.getApplication()
                        .registerActivityLifecycleCallbacks(
                                //注册生命周期回调
                                new ActivityLifecycleAdapter(mTargetAppInfo.mActivity, upgrade));//(context,upgrade当前升级类型)
                if (upgrade.shouldUpgrade()) {
                    if (upgrade.shouldShowDialog()) {
                        // Registering this manager as the download listener keeps the map entry
                        // until onStop or onError removes it, so the package stays blocked for new
                        // requests while the dialog and download are active.
                        upgrade.registerDownloadListener(AppUpgradeManager.this);
                        upgrade.showUpgradeDialog();
                    } else {
                        // On this path the manager is not registered as a download listener, so
                        // the entry is freed at once; the same holds below when shouldUpgrade
                        // declines.
                        removeUpgradeRequest(mTargetAppInfo.mPackageName);
                    }
                } else {
                    removeUpgradeRequest(mTargetAppInfo.mPackageName);
                }
            }
        }
    }
}
