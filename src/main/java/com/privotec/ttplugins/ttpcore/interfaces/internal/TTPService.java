/*
 * Lets a service report its version as a string.
 */
package com.privotec.ttplugins.ttpcore.interfaces.internal;

public interface TTPService {
    String getServiceVersion();
}
