/*
 * The StatsStore key for the last Twitch follower.
 */
package app.core.stats.keys;

public final class LastFollowerStat {
    public static final String KEY = "twitch_last_follower";
}
