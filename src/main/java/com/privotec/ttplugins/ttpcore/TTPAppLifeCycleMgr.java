/*
 * Forwards the host activity's lifecycle calls to the registered listeners in registration order.
 * onResume first asks TTPSessionMgr whether this resume starts a new session, then passes that
 * state to each listener. Each dispatch loops over a copy of the list, so a listener registered
 * during a callback causes no ConcurrentModificationException and is first reached on the next
 * call. There is no removal and no duplicate check, so a listener registered twice is called
 * twice.
 */
package com.privotec.ttplugins.ttpcore;

import android.content.Intent;

import com.privotec.ttplugins.ttpcore.interfaces.delegates.AppLifeCycleOptionalListener;

import java.util.ArrayList;
import java.util.List;

// The host forwards its activity's lifecycle here; each call reaches every registered listener.
public class TTPAppLifeCycleMgr {
    private final List<AppLifeCycleOptionalListener> mListeners = new ArrayList<>();
    private final TTPSessionMgr mSessionMgr;

    public TTPAppLifeCycleMgr(TTPSessionMgr sessionMgr) {
        mSessionMgr = sessionMgr;
    }

    public void register(AppLifeCycleOptionalListener listener) {
        mListeners.add(listener);
    }

    public void onStart() {
        for (AppLifeCycleOptionalListener listener : new ArrayList<>(mListeners)) {
            listener.onStart();
        }
    }

    public void onResume() {
        // Computed once, before the loop, so all listeners see the same state. It runs even with
        // no listeners, so the session count still advances.
        TTPSessionMgr.SessionState state = mSessionMgr.onResume();
        for (AppLifeCycleOptionalListener listener : new ArrayList<>(mListeners)) {
            listener.onResume(state);
        }
    }

    public void onPause() {
        for (AppLifeCycleOptionalListener listener : new ArrayList<>(mListeners)) {
            listener.onPaused();
        }
    }

    public void onStop() {
        for (AppLifeCycleOptionalListener listener : new ArrayList<>(mListeners)) {
            listener.onStop();
        }
    }

    public void onDestroy() {
        for (AppLifeCycleOptionalListener listener : new ArrayList<>(mListeners)) {
            listener.onDestroy();
        }
    }

    // false when a listener consumed the back press; true lets the host go on with its own.
    public boolean onBackPressed() {
        boolean goOn = true;
        for (AppLifeCycleOptionalListener listener : new ArrayList<>(mListeners)) {
            // &= does not short-circuit, so every listener is called even after one returns false.
            // Returns true, false, true give false, and with no listeners the result is true.
            goOn &= listener.onBackPressed();
        }
        return goOn;
    }

    // true when a listener handled the result.
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean handled = false;
        for (AppLifeCycleOptionalListener listener : new ArrayList<>(mListeners)) {
            // |= also calls every listener. Returns false, true give true, and with no listeners
            // the result is false.
            handled |= listener.onActivityResult(requestCode, resultCode, data);
        }
        return handled;
    }
}
