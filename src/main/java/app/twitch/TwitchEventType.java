package app.twitch;

/**
 * The type of a Twitch event; each kind is a singleton INSTANCE.
 */
public interface TwitchEventType {
}
