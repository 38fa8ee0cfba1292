/*
 * The one TwitchEventType value for follow events.
 */
package app.twitch;

public enum FollowEventType implements TwitchEventType {
    INSTANCE
}
