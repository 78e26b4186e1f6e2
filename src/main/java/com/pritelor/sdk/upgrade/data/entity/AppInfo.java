package com.pritelor.sdk.upgrade.data.entity;

/**
 * The version that the upgrade check offers, filled from a valid ApkInfoResponse.
 */
public class AppInfo {

    public int upgradeType;
    public String apkVersion;
    public String fileUrl;
    public String description;
    public String packageName;
}
