/*
 * The StatsStore key for the last Twitch raider.
 */
package app.core.stats.keys;

public final class LastRaiderStat {
    public static final String KEY = "twitch_last_raider";
}
