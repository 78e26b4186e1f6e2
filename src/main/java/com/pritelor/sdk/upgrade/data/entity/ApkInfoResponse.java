/*
 * Turns a JSON body from the upgrade service into a response object. errno and errmsg are always
 * read, but the version, file URL, description, package name and upgrade type are filled in only
 * when errno is 10000, the same code isValid checks.
 */
package com.pritelor.sdk.upgrade.data.entity;

import android.text.TextUtils;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class ApkInfoResponse {

    public int errno;
    public String errmsg;
    public int upgradeType;
    public String apkVersion;
    public String fileUrl;
    public String description;
    public String packageName;

    /**
     * Returns null for an empty string or unparseable JSON; otherwise returns an object even when
     * errno is not 10000, so callers must still check isValid.
     */
    public static ApkInfoResponse parseFromJsonStr(String str){
        ApkInfoResponse response = null;
        if (TextUtils.isEmpty(str)){
            Log.e("AppUpgradeAgent","body is null");
        }else {
            ApkInfoResponse parsed = new ApkInfoResponse();
            try{
                JSONObject root = new JSONObject(str);
                // optInt gives 0 when errno is absent, so such a body parses but is not valid.
                parsed.errno = root.optInt("errno");
                parsed.errmsg = root.optString("errmsg");
                if (parsed.errno == 10000){
                    JSONObject data = root.optJSONObject("data");
                    parsed.apkVersion = data.optString("apkVersion");
                    parsed.fileUrl = data.optString("fileUrl");
                    parsed.description = data.optString("description");
                    parsed.packageName = data.optString("packageName");
                    // Defaults to -1 when the key is missing or not a number, which matches none
                    // of the TYPE constants 1 to 3 in UpgradeListener.
                    parsed.upgradeType = data.optInt("upgradeType", -1);
                }
                response = parsed;
            }catch (JSONException e){
                Log.e("AppUpgradeAgent","json error",e);
            }
        }
        return response;
    }

    public boolean isValid(){
        return (errno == 10000);
    }

    @Override
    public String toString() {
        return "ApkInfoResponse{" +
                "errno=" + errno +
                ", errmsg='" + errmsg + '\'' +
                ", upgradeType=" + upgradeType +
                ", apkVersion='" + apkVersion + '\'' +
                ", fileUrl='" + fileUrl + '\'' +
                ", description='" + description + '\'' +
                ", packageName='" + packageName + '\'' +
                '}';
    }
}
