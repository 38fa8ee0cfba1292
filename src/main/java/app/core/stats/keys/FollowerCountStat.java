/*
 * The StatsStore key under which the Twitch follower count is kept.
 */
package app.core.stats.keys;

public final class FollowerCountStat {
    public static final String KEY = "twitch_follower_count";
}
