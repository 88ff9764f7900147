/*
 * Counts sessions across app runs. The count is read from local storage at construction, then
 * incremented and saved on this instance's first onResume. Later resumes of the same instance
 * report SAME_SESSION.
 */
package com.privotec.ttplugins.ttpcore;

import android.content.Context;

import com.privotec.ttplugins.ttpcore.common.TTPLocalStorage;

public class TTPSessionMgr {
    private static final String SESSION_NUMBER_KEY = "sessionNumber";

    public enum SessionState {NEW_SESSION, SAME_SESSION}

    private final TTPLocalStorage mLocalStorage;
    private int mSessionNumber;
    private boolean mSessionStarted;

    public TTPSessionMgr(Context context) {
        mLocalStorage = new TTPLocalStorage(context);
        String stored = mLocalStorage.getString(SESSION_NUMBER_KEY);
        // A missing value gives 0, so the first session ever is numbered 1. A non-numeric stored
        // value throws NumberFormatException.
        mSessionNumber = stored == null ? 0 : Integer.parseInt(stored);
    }

    public int getSessionNumber() {
        return mSessionNumber;
    }

    // the first resume of an app run starts a new session.
    SessionState onResume() {
        // mSessionStarted is only ever set to true, so each instance reports NEW_SESSION exactly
        // once.
        if (mSessionStarted) {
            return SessionState.SAME_SESSION;
        }
        mSessionStarted = true;
        mSessionNumber++;
        // Saved as soon as the session starts, so the next run continues from this number.
        mLocalStorage.setString(SESSION_NUMBER_KEY, String.valueOf(mSessionNumber));
        return SessionState.NEW_SESSION;
    }
}
