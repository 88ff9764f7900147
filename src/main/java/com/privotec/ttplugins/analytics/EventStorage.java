package com.privotec.ttplugins.analytics;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

// An agent's events, in order, kept while the agent is in stored-events mode.
public class EventStorage {
    static class StoredEvent {
        final String mName;
        final JSONObject mParams;

        StoredEvent(String name, JSONObject params) {
            mName = name;
            mParams = params;
        }
    }

    private final List<StoredEvent> mEvents = new ArrayList<>();

    synchronized void add(String name, JSONObject params) {
        mEvents.add(new StoredEvent(name, params));
    }

    // the stored events, which leave the storage.
    synchronized List<StoredEvent> takeAll() {
        List<StoredEvent> events = new ArrayList<>(mEvents);
        mEvents.clear();
        return events;
    }
}
