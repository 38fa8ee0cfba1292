/*
 * Holds one Guava EventBus behind a static instance; register scans a listener for @Subscribe
 * methods, and post calls the matching ones on the posting thread.
 */
package app.util;

/**
 * The program's one event bus, over Guava's EventBus.
 */
public final class EventBus {
    private static final EventBus instance = new EventBus();

    private final com.google.common.eventbus.EventBus bus = new com.google.common.eventbus.EventBus();

    private EventBus() {
    }

    public static EventBus getInstance() {
        return instance;
    }

    public void post(Object event) {
        bus.post(event);
    }

    public void register(Object listener) {
        bus.register(listener);
    }

    public void unregister(Object listener) {
        bus.unregister(listener);
    }
}
