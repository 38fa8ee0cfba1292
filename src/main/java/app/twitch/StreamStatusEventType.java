/*
 * The one TwitchEventType value for stream status events.
 */
package app.twitch;

public enum StreamStatusEventType implements TwitchEventType {
    INSTANCE
}
