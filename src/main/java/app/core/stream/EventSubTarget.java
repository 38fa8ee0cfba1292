package app.core.stream;

import app.core.media.model.NamedTarget;

/**
 * An event that arrived from a stream service: its name and the state it reports.
 */
public final class EventSubTarget extends NamedTarget {
    private final String name;
    private final String state;

    public EventSubTarget(String name, String state) {
        this.name = name;
        this.state = state;
    }

    public String getName() {
        return name;
    }

    public String getState() {
        return state;
    }
}
