// Stand-in for the DeltaDNA Android SDK (not served by any registry): its settings.
package com.deltadna.android.sdk;

public class Settings {
    private boolean mDebugMode;
    private int mBackgroundEventUploadRepeatRateSeconds = 60;

    public void setDebugMode(boolean debugMode) {
        mDebugMode = debugMode;
    }

    public void setBackgroundEventUploadRepeatRateSeconds(int seconds) {
        mBackgroundEventUploadRepeatRateSeconds = seconds;
    }
}
