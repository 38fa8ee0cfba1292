/*
 * The one TwitchEventType value for subscription events.
 */
package app.twitch;

public enum SubscriptionEventType implements TwitchEventType {
    INSTANCE
}
