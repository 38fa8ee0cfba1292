package app.services.twitch.events;

/**
 * Posted when the EventSub connection closed without being stopped.
 */
public final class TwitchDisconnectedEvent {
}
