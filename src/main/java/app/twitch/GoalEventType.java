/*
 * The one TwitchEventType value for goal events.
 */
package app.twitch;

public enum GoalEventType implements TwitchEventType {
    INSTANCE
}
