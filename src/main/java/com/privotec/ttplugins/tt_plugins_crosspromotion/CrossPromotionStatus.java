/*
 * Four states of a cross-promotion ad: not cached, caching, cached, showing.
 */
package com.privotec.ttplugins.tt_plugins_crosspromotion;

public enum CrossPromotionStatus {
    NotCached, Caching, Cached, Showing
}
