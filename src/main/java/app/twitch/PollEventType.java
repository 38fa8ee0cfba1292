/*
 * The one TwitchEventType value for poll events.
 */
package app.twitch;

public enum PollEventType implements TwitchEventType {
    INSTANCE
}
