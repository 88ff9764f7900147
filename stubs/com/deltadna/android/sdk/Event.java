// Stand-in for the DeltaDNA Android SDK (not served by any registry): an event to record.
package com.deltadna.android.sdk;

public class Event {
    final String name;
    final Params params;

    public Event(String name) {
        this(name, new Params());
    }

    public Event(String name, Params params) {
        this.name = name;
        this.params = params;
    }

    public Event putParam(String key, Object value) {
        params.put(key, value);
        return this;
    }
}
