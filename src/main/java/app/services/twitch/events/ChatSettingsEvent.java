/*
 * Carries a single subscriber-mode flag, fixed when the event is created.
 */
package app.services.twitch.events;

public final class ChatSettingsEvent {
    private final boolean subscriberMode;

    public ChatSettingsEvent(boolean subscriberMode) {
        this.subscriberMode = subscriberMode;
    }

    public boolean isSubscriberMode() {
        return subscriberMode;
    }
}
