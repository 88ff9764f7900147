/*
 * Shows a cross-promotion ad at a named location and reports readiness.
 */
package com.privotec.ttplugins.ttpcore.interfaces;

public interface CrossPromotion {
    boolean show(String location);

    boolean isReady();
}
