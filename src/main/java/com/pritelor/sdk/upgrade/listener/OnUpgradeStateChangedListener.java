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
     * @param progress 当前进度
     * @param totalSize 文件大小
     */
    void onProgressUpdate(int progress, int totalSize);

    /**
     * 下载完成
     */
    void onFinish();

    /**
     * 下载异常
     */
    void onDownloadFailure(int errorCode, String msg);

}
