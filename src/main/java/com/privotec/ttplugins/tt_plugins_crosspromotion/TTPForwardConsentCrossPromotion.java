/*
 * Keeps one process-wide instance, reached through sharedInstance. setConsent logs the consent
 * values it receives and maps paConsent onto Chartboost's personal-data consent for the given
 * activity.
 */
package com.privotec.ttplugins.tt_plugins_crosspromotion;

import android.app.Activity;
import android.util.Log;

import com.chartboost.sdk.Chartboost;
import com.privotec.ttplugins.ttpcore.interfaces.Analytics;

// Passes the user's consent to Chartboost: behavioural data use only with PA consent.
public class TTPForwardConsentCrossPromotion {
    private static final String TAG = "TTPForwardConsentCP";
    /**
     * Created eagerly when the class loads, so every sharedInstance call returns the same object.
     */
    private static final TTPForwardConsentCrossPromotion sInstance = new TTPForwardConsentCrossPromotion();

    public static TTPForwardConsentCrossPromotion sharedInstance() {
        return sInstance;
    }

    public void setConsent(Activity activity, boolean cgConsent, boolean paConsent, String consentJson, boolean latConsent, Analytics analytics) {
        Log.d(TAG, "setConsent: pa=" + paConsent + " cg=" + cgConsent + " lat=" + latConsent + " version=" + consentJson);
        // true gives YES_BEHAVIORAL and false gives NO_BEHAVIORAL, and each call sets the value
        // again.
        Chartboost.setPIDataUseConsent(activity, paConsent ? Chartboost.CBPIDataUseConsent.YES_BEHAVIORAL : Chartboost.CBPIDataUseConsent.NO_BEHAVIORAL);
    }
}
