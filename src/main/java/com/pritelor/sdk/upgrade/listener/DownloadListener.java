package com.pritelor.sdk.upgrade.listener;

/**
 * @Title 后台下载回调接口
 */

public interface DownloadListener {

    /**
     * 开始下载
     * @param packageName 包名
     */
    void onStart(String packageName);

    /**
     * 下载停止
     * @param packageName 包名
     */
    void onStop(String packageName);

    /**
     * 下载异常
     * @param packageName 包名
     * @param errorCode 错误码
     * @param msg 错误信息
     */
    void onError(String packageName, int errorCode, String msg);
}
