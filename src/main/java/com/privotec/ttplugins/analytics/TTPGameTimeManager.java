/*
 * Measures, in whole seconds, the time since the app's first recorded run and the time since the
 * current session began. The first-run time is stored once under "firstRunTime" in local storage
 * and read back on later runs. The session start is set at construction and reset whenever the
 * lifecycle manager reports a NEW_SESSION resume.
 */
package com.privotec.ttplugins.analytics;

import com.privotec.ttplugins.ttpcore.TTPAppLifeCycleMgr;
import com.privotec.ttplugins.ttpcore.TTPSessionMgr;
import com.privotec.ttplugins.ttpcore.common.TTPLocalStorage;
import com.privotec.ttplugins.ttpcore.interfaces.delegates.AppLifeCycleOptionalListener;

// Time since the first run, and since the current session started.
public class TTPGameTimeManager {
    private static final String FIRST_RUN_TIME_KEY = "firstRunTime";

    private final long mFirstRunTime;
    private long mSessionStartTime;

    public TTPGameTimeManager(TTPLocalStorage localStorage, TTPAppLifeCycleMgr appLifeCycleMgr) {
        mSessionStartTime = System.currentTimeMillis();
        String firstRunTime = localStorage.getString(FIRST_RUN_TIME_KEY);
        // On the first run ever, the current time is saved, so total game time counts from this
        // construction.
        if (firstRunTime == null) {
            firstRunTime = String.valueOf(mSessionStartTime);
            localStorage.setString(FIRST_RUN_TIME_KEY, firstRunTime);
        }
        // A stored value that is not a number would throw NumberFormatException here.
        mFirstRunTime = Long.parseLong(firstRunTime);
        appLifeCycleMgr.register(new AppLifeCycleOptionalListener() {
            @Override
            public void onResume(TTPSessionMgr.SessionState sessionState) {
                if (sessionState == TTPSessionMgr.SessionState.NEW_SESSION) {
                    // SAME_SESSION resumes leave the start time unchanged, so session time keeps
                    // growing across pauses.
                    mSessionStartTime = System.currentTimeMillis();
                }
            }
        });
    }

    public long getTotalGameTimeInSecs() {
        // Integer division truncates, so 1999 ms gives 1 second. A clock set back before
        // mFirstRunTime gives a negative value.
        return (System.currentTimeMillis() - mFirstRunTime) / 1000;
    }

    public long getTotalSessionTimeInSecs() {
        return (System.currentTimeMillis() - mSessionStartTime) / 1000;
    }
}
