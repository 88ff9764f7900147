/*
 * An enum with a single source kind, TTP_INTERSTITIAL.
 */
package com.privotec.ttplugins.ttpcore.enums;

public enum TTPsourceType {
    TTP_INTERSTITIAL
}
