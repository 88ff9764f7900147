// Stand-in for the Unity game's messenger (Unity is not rebuilt here): it records what it was sent.
package com.privotec.ttplugins.stubs;

import com.privotec.ttplugins.ttpcore.interfaces.internal.TTPUnityMessenger;

import java.util.ArrayList;
import java.util.List;

public class StubUnityMessenger implements TTPUnityMessenger {
    public final List<String> messages = new ArrayList<>();

    @Override
    public void unitySendMessage(String methodName, String message) {
        messages.add(methodName + ":" + message);
    }
}
