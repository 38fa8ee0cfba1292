/*
 * The one TwitchEventType value for ad break events.
 */
package app.twitch;

public enum AdBreakEventType implements TwitchEventType {
    INSTANCE
}
