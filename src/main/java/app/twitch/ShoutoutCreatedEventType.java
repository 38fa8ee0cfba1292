/*
 * The one TwitchEventType value for shoutout-created events.
 */
package app.twitch;

public enum ShoutoutCreatedEventType implements TwitchEventType {
    INSTANCE
}
