/*
 * Mutable holder for what one upload sends: the command, the app's package, version name and
 * version code, plus raw detail bytes that DataRepositoryImpl decodes as UTF-8. Each setter stores
 * exactly what it is given.
 */
package com.melnevan.domain.model;

/**
 * One demonstration for the backend: the command, the demonstrated app and the tracker's JSON
 * message as detail.
 */
public class TrackingData {
    private String command;
    private String packageName;
    private String versionName;
    private int versionCode;
    /**
     * The array is stored and returned as the same reference with no copy, so later writes to the
     * caller's array show up in the upload.
     */
    private byte[] detail;

    public String getCommand() {
        return command;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public byte[] getDetail() {
        return detail;
    }

    public void setDetail(byte[] detail) {
        this.detail = detail;
    }
}
