/*
 * A mutable carrier whose name, type and data can all be replaced after creation; the final
 * accessors keep subclasses from changing how they are read.
 */
package app.services.twitch.events;

import app.core.data.EventData;
import app.twitch.TwitchEventType;

/**
 * A Twitch event on the EventBus: its name, its type and its data.
 */
public class EventWrapper {
    private String eventName;
    private TwitchEventType type;
    private EventData data;

    public EventWrapper(String eventName, TwitchEventType type, EventData data) {
        this.eventName = eventName;
        this.type = type;
        this.data = data;
    }

    /**
     * Leaves the type null for events that have none.
     */
    public EventWrapper(String eventName, EventData data) {
        this(eventName, null, data);
    }

    public final String getEventName() {
        return eventName;
    }

    public final void setEventName(String eventName) {
        this.eventName = eventName;
    }

    public final TwitchEventType getType() {
        return type;
    }

    public final void setType(TwitchEventType type) {
        this.type = type;
    }

    public final EventData getData() {
        return data;
    }

    public final void setData(EventData data) {
        this.data = data;
    }
}
