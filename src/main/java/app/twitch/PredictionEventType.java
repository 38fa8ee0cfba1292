/*
 * The one TwitchEventType value for prediction events.
 */
package app.twitch;

public enum PredictionEventType implements TwitchEventType {
    INSTANCE
}
