/*
 * The one TwitchEventType value for charity donation events.
 */
package app.twitch;

public enum CharityDonationEventType implements TwitchEventType {
    INSTANCE
}
