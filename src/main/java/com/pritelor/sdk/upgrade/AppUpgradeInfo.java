/*
 * Carries an upgrade target: the calling Activity, the package name to check and the version
 * string to report, with equality based on package and version only.
 */
package com.pritelor.sdk.upgrade;

import android.app.Activity;

public class AppUpgradeInfo {
    public final Activity mActivity;
    public final String mPackageName;
    public final String mVersion;

    public AppUpgradeInfo(Activity activity, String pkg, String version) {
        mActivity = activity;
        mPackageName = pkg;
        mVersion = version;
    }

    /**
     * The Activity is ignored, so two targets for the same package and version are equal even from
     * different screens; a null field matches only null.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        AppUpgradeInfo that = (AppUpgradeInfo) o;

        if (mPackageName != null ? !mPackageName.equals(that.mPackageName) : that.mPackageName != null)
            return false;
        return mVersion != null ? mVersion.equals(that.mVersion) : that.mVersion == null;

    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, with null counted as 0, so equal objects hash alike.
        int result = mPackageName != null ? mPackageName.hashCode() : 0;
        result = 31 * result + (mVersion != null ? mVersion.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "AppUpgradeInfo{" +
                "mPackageName='" + mPackageName + '\'' +
                ", mVersion='" + mVersion + '\'' +
                '}';
    }
}
