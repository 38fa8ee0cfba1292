/*
 * The one TwitchEventType value for custom reward events.
 */
package app.twitch;

public enum CustomRewardEventType implements TwitchEventType {
    INSTANCE
}
