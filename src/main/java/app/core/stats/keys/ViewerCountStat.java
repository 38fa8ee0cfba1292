/*
 * The StatsStore key for the Twitch viewer count.
 */
package app.core.stats.keys;

public final class ViewerCountStat {
    public static final String KEY = "twitch_viewer_count";
}
