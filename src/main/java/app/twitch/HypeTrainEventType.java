/*
 * The one TwitchEventType value for hype train events.
 */
package app.twitch;

public enum HypeTrainEventType implements TwitchEventType {
    INSTANCE
}
