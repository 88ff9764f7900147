/*
 * Writes each breadcrumb as a debug log line tagged TTPBreadCrumbs and keeps nothing.
 */
package com.privotec.ttplugins.ttpcore.common;

import android.util.Log;

public class TTPBreadCrumbs {
    private static final String TAG = "TTPBreadCrumbs";

    public static void writeBreadCrumb(String breadCrumb) {
        Log.d(TAG, breadCrumb);
    }
}
