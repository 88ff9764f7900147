/*
 * Forwards one message, a method name plus a string payload, per call.
 */
package com.privotec.ttplugins.ttpcore.interfaces.internal;

public interface TTPUnityMessenger {
    void unitySendMessage(String methodName, String message);
}
