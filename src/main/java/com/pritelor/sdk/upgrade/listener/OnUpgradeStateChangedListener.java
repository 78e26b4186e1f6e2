package com.pritelor.sdk.upgrade.listener;

/**
 * 下载状态变化接口
 *
 */

public interface OnUpgradeStateChangedListener {

    /**
     * 下载开始
     */
    void onDownloadStart();

    /**
     * 下载进度变化
     * @param max 进度最大值
     * @param progress 当前进度
     */
    void onProgressUpdate(int max, int progress);

    /**
     * 下载完成
     */
    void onFinish();

    /**
     * 下载异常
     */
    void onDownloadFailure(int errorCode, String msg);

}
