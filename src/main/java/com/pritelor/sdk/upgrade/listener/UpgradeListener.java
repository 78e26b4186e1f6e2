package com.pritelor.sdk.upgrade.listener;

import com.pritelor.sdk.upgrade.data.entity.AppInfo;

/**
 * 升级状态变更回调
 *
 */

public interface UpgradeListener {

    /**
     * Error codes and ACTION_DOWNLOAD_COMPLETE share one number range, so read a value by the
     * callback that delivered it.
     */
    int ERROR_CODE_UNEXPECTED_ERROR = -1; //未知异常
    int ERROR_CODE_TASK_RUNNING = 1000; //已经有升级进程
    int ERROR_CODE_BAD_NETWORK = 1001;  //网络异常
    int ERROR_CODE_DOWNLOAD_ERROR = 1002; //下载异常
    /**
     * Passed as the action to onAction, not as an error.
     */
    int ACTION_DOWNLOAD_COMPLETE = 1003; //下载完成后执行安装动作

    /**
     * 统一升级类型
     */
    int TYPE_OPTIONAL = 1; // 可选升级 用户可取消
    /**
     * Upgrade types rise in strictness from 1 to 3.
     */
    int TYPE_RECOMMEND = 2; // 推荐升级
    int TYPE_FORCE = 3; // 强制升级 用户必须升级

    /**
     * 用户执行操作，例如下载，升级
     * @param packageName
     * @param action
     * @param path
     */
    void onAction(String packageName, int action, String path);

    /**
     * 需关闭应用程序
     * @param packageName 包名
     */
    void onExitApp(String packageName);

    /**
     * 版本是最新的
     * @param packageName
     * @return true 接受此回调，并自定义处理方式，false 则使用SDK兜底行为
     */
    boolean onVersionIsLatest(String packageName);

    /**
     * 版本已过期，需要用户操作
     * @param packageName
     * @param info 当前版本信息
     * @return true 接受此回调，并自定义处理方式，false 则使用SDK兜底行为
     */
    boolean onVersionExpire(String packageName, AppInfo info);

}
