/*
 * The one TwitchEventType value for channel ban events.
 */
package app.twitch;

public enum ChannelBanEventType implements TwitchEventType {
    INSTANCE
}
