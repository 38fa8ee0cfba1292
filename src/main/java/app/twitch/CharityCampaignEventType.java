/*
 * The one TwitchEventType value for charity campaign events.
 */
package app.twitch;

public enum CharityCampaignEventType implements TwitchEventType {
    INSTANCE
}
