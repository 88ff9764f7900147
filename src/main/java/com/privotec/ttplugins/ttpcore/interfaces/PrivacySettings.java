/*
 * Gives the user's consent type and a version string for privacy settings.
 */
package com.privotec.ttplugins.ttpcore.interfaces;

import com.privotec.ttplugins.ttpcore.enums.ConsentType;

public interface PrivacySettings {
    ConsentType getConsent();

    String getVersion();
}
