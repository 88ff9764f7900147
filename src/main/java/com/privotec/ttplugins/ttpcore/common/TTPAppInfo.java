/*
 * Holds the host activity and derives app facts from it: the version name through the package
 * manager, and the cache directory path.
 */
package com.privotec.ttplugins.ttpcore.common;

import android.app.Activity;
import android.content.pm.PackageManager;

public class TTPAppInfo {
    private final Activity mActivity;

    public TTPAppInfo(Activity activity) {
        mActivity = activity;
    }

    public Activity getActivity() {
        return mActivity;
    }

    // the app's versionName, null when unknown.
    public String getAppVer() {
        try {
            // Reads the app's own package entry with flags 0. versionName can itself be null when
            // the manifest sets none.
            return mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public String getCacheDir() {
        // The path of the app's cache directory, as a string.
        return mActivity.getCacheDir().getPath();
    }
}
