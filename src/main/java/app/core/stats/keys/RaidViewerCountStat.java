/*
 * The StatsStore key for a Twitch raid's viewer count.
 */
package app.core.stats.keys;

public final class RaidViewerCountStat {
    public static final String KEY = "twitch_raid_viewer_count";
}
