/*
 * Runs as a background thread that polls channel statistics in an endless loop, about every five
 * seconds, and writes them to the shared StatsStore. Each pass checks the connection, then reads
 * the viewer count, the follower total with the latest follower name, and the subscriber total
 * from TwitchApi responses. The follower count and name are cached in fields, so the store is
 * written only when they change. Viewers and subscribers are written on every successful read.
 */
package app.twitch;

import app.core.logging.Log;
import app.core.stats.StatsStore;
import app.core.stats.keys.FollowerCountStat;
import app.core.stats.keys.LastFollowerStat;
import app.core.stats.keys.SubscriberCountStat;
import app.core.stats.keys.ViewerCountStat;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StatsPoller extends Thread {
	
	
	private List<String> rawTopChatters = new ArrayList<>();
	/**
	 * Uses -1 as a sentinel, so the first follower total read is stored unless it is also -1.
	 */
	private int followerCount = -1;
	/**
	 * Starts empty, so the first non-blank follower name is stored.
	 */
	private String followerName = "";

	@Override
	public final void run() {

		while (true) {
			// viewers count
			TwitchApi.checkConnection();
			String str = TwitchApi.getStreamInfo();
			// Each section has its own try, so unparsable JSON in one response skips only that
			// statistic for this pass.
			try {
				JSONObject jsonStream = new JSONObject(str);
				if (jsonStream.has("data")) {
					JSONArray dataArray = jsonStream.getJSONArray("data");
					// An empty data array leaves the viewer count as it was, and nothing is
					// logged.
					if (dataArray.length() > 0) {
						JSONObject jsonData = dataArray.getJSONObject(0);

						if (jsonData.has("viewer_count")) {
			                int viewers = jsonData.getInt("viewer_count");

			                StatsStore.getInstance().set(ViewerCountStat.KEY, viewers + "");
			            } else {
			            	Log.getInstance().error("Twitch", "Cannot retrieve the viewer count. Information is not provided by Twitch context.");
			            }
					}
				}
			} catch (JSONException ex) {
			}
			
			// follower count
            str = TwitchApi.getFollowers();
            try {
            	JSONObject jsonData = new JSONObject(str);
            	if (jsonData.has("total")) {
	                int followers = jsonData.getInt("total");

	                if (followers != this.followerCount) {
	                    StatsStore.getInstance().set(FollowerCountStat.KEY, String.valueOf(followers));
	                    this.followerCount = followers;
	                }
            	} else {
	            	Log.getInstance().error("Twitch", "Cannot retrieve the follower count. Information is not provided by Twitch context.");
	            }
            	
				if (jsonData.has("data")) {
					JSONArray dataArray = jsonData.getJSONArray("data");
					if (dataArray.length() > 0) {
						// Only the first entry of data is taken as the last follower.
						JSONObject jsonObject = dataArray.getJSONObject(0);
	
						if (jsonObject != null) {
	                        String newFollower = jsonObject.optString("user_name");
	                        if ((newFollower != null) && (!newFollower.isBlank())) {
	                            // Names are compared ignoring case, so a name that differs only in
	                            // case is not written again.
	                            if (!newFollower.equalsIgnoreCase(this.followerName)) {
	                                StatsStore.getInstance().set(LastFollowerStat.KEY, newFollower);
	                                this.followerName = newFollower;
	                            }
	                        }
	                    }
					}
                }
            } catch (JSONException ex) {
			}

            // subscriber count
            str = TwitchApi.getSubscriptions();
            try {
				JSONObject jsonStream = new JSONObject(str);
				if (jsonStream.has("total")) {
	                int subscribers = jsonStream.getInt("total");
	                StatsStore.getInstance().set(SubscriberCountStat.KEY, String.valueOf(subscribers));
	            } else {
	            	Log.getInstance().error("Twitch", "Cannot retrieve the subscriber count. Information is not provided by Twitch context.");
	            }
            } catch (JSONException ex) {
			}

			// An interrupt during the sleep is swallowed and the loop continues, so interrupting
			// does not stop this thread.
			try {
				Thread.sleep(5000L);
			} catch (InterruptedException ie) {
			}
		}
	}
	
}
