/*
 * The one TwitchEventType value for shout-out events.
 */
package app.twitch;

public enum ShoutOutEventType implements TwitchEventType {
    INSTANCE
}
