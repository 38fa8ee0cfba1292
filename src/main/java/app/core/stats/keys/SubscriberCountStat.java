/*
 * The StatsStore key for the Twitch subscriber count.
 */
package app.core.stats.keys;

public final class SubscriberCountStat {
    public static final String KEY = "twitch_subscriber_count";
}
