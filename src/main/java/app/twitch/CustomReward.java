/*
 * Models a channel custom reward read from a JSON object, plus a status text and color for
 * display. fromJson builds an instance field by field. Required keys are read with getString,
 * getInt and getBoolean, while the optional limit and cooldown sections become setting objects
 * only when present and non-null. The getters and setters expose and change the stored values.
 * getStatusText and getStatusColor derive a display state from the enabled and paused flags.
 */
package app.twitch;

import app.frames.Messages;

import org.json.JSONObject;

public class CustomReward {
		// Reward unique id
		private String rewardId;

		// Reward details
		private String title;
		private String prompt;
		/**
		 * Boxed, so an instance made without fromJson leaves cost null.
		 */
		private Integer cost;
		private String backgroundColor;

		// Whether the reward is enabled
		private Boolean enabled = Boolean.TRUE;
		
		// Whether the reward asks the viewer for input
		private Boolean userInputRequired = Boolean.FALSE;

		// Limit for max redemptions per stream
		private MaxPerStreamSetting maxPerStreamSetting;
		
		// Limit for max redemptions per user per stream
		private MaxPerUserSetting maxPerUserSetting;
		
		// Global Cooldown settings
		private CooldownSetting globalCooldownSetting;

		// Whether the reward is paused
		private Boolean paused = Boolean.FALSE;

		// Whether redemptions skip the request queue
		private Boolean skipRequestQueue = Boolean.FALSE;
		
		/**
		 * Builds a reward from one JSON object. A missing required key, or a value of the wrong
		 * type, makes the org.json getters throw JSONException, which propagates to the caller.
		 */
		public static CustomReward fromJson(JSONObject json) {
			final CustomReward reward = new CustomReward();
			// These three keys must be present, or getString throws.
			final String broadcasterId = json.getString("broadcaster_id");
			final String broadcasterLogin = json.getString("broadcaster_login");
			final String broadcasterName = json.getString("broadcaster_name");
			reward.rewardId = json.getString("id");
			reward.title = json.getString("title");
			reward.prompt = json.getString("prompt");
			reward.cost = json.getInt("cost");
			reward.backgroundColor = json.getString("background_color");
			// The stored flags come straight from the JSON booleans and replace the field
			// defaults.
			reward.enabled = json.getBoolean("is_enabled");
			reward.userInputRequired = json.getBoolean("is_user_input_required");
			reward.paused = json.getBoolean("is_paused");
			// is_in_stock is required too, because getBoolean throws when it is absent.
			final Boolean inStock = json.getBoolean("is_in_stock");
			reward.skipRequestQueue = json.getBoolean("should_redemptions_skip_request_queue");
			// isNull is true both for an absent key and for an explicit JSON null, so either one
			// skips the block. A present image object must carry all three URL keys.
			final JSONObject imageSetJson = json.isNull("image") ? null : json.getJSONObject("image");
			if (imageSetJson != null) {
				final ImageSet imageSet = new ImageSet();
				final String url1x = imageSetJson.getString("url_1x");
				final String url2x = imageSetJson.getString("url_2x");
				final String url4x = imageSetJson.getString("url_4x");
			}
			final JSONObject defaultImageSetJson = json.isNull("default_image") ? null : json.getJSONObject("default_image");
			if (defaultImageSetJson != null) {
				final ImageSet imageSet = new ImageSet();
				final String url1x = defaultImageSetJson.getString("url_1x");
				final String url2x = defaultImageSetJson.getString("url_2x");
				final String url4x = defaultImageSetJson.getString("url_4x");
			}
			// Each limit section becomes its setting object only when present, and otherwise the
			// reward's field stays null. A present section must have both of its keys.
			final JSONObject maxPerStreamJsonObj = json.isNull("max_per_stream_setting") ? null : json.getJSONObject("max_per_stream_setting");
			if (maxPerStreamJsonObj != null) {
				final MaxPerStreamSetting maxPerStreamSetting = new MaxPerStreamSetting();
				maxPerStreamSetting.setEnabled(maxPerStreamJsonObj.getBoolean("is_enabled"));
				maxPerStreamSetting.setMaxPerStream(maxPerStreamJsonObj.getInt("max_per_stream"));
				reward.maxPerStreamSetting = maxPerStreamSetting;
			}
			final JSONObject maxPerUserStreamJsonObj = json.isNull("max_per_user_per_stream_setting") ? null : json.getJSONObject("max_per_user_per_stream_setting");
			if (maxPerUserStreamJsonObj != null) {
				final MaxPerUserSetting maxPerUserSetting = new MaxPerUserSetting();
				maxPerUserSetting.setEnabled(maxPerUserStreamJsonObj.getBoolean("is_enabled"));
				maxPerUserSetting.setMaxPerUser(maxPerUserStreamJsonObj.getInt("max_per_user_per_stream"));
				reward.maxPerUserSetting = maxPerUserSetting;
			}
			final JSONObject globalCooldownSettingJsonObj = json.isNull("global_cooldown_setting") ? null : json.getJSONObject("global_cooldown_setting");
			if (globalCooldownSettingJsonObj != null) {
				final CooldownSetting globalCooldownSetting = new CooldownSetting();
				globalCooldownSetting.setEnabled(globalCooldownSettingJsonObj.getBoolean("is_enabled"));
				globalCooldownSetting.setSeconds(globalCooldownSettingJsonObj.getInt("global_cooldown_seconds"));
				reward.globalCooldownSetting = globalCooldownSetting;
			}

			// optInt and optString fall back to defaults, so these two keys may be absent without
			// an exception.
			final Integer redeemedCountToday = json.optInt("redemptions_redeemed_current_stream", -1);
			final String cooldownExpiresAt = json.optString("cooldown_expires_at", "");

			return reward;
		}


		public final String getRewardId() {
			return rewardId;
		}


		public final String getTitle() {
			return title;
		}


		public final void setTitle(String title) {
			this.title = title;
		}


		public final String getPrompt() {
			return prompt;
		}


		public final void setPrompt(String prompt) {
			this.prompt = prompt;
		}


		public final Integer getCost() {
			return cost;
		}


		public final void setCost(Integer cost) {
			this.cost = cost;
		}


		public final String getBackgroundColor() {
			return backgroundColor;
		}


		public final void setBackgroundColor(String backgroundColor) {
			this.backgroundColor = backgroundColor;
		}


		public final Boolean getEnabled() {
			return enabled;
		}


		public final void setEnabled(Boolean enabled) {
			this.enabled = enabled;
		}


		public final Boolean getUserInputRequired() {
			return userInputRequired;
		}


		public final void setUserInputRequired(Boolean userInputRequired) {
			this.userInputRequired = userInputRequired;
		}


		public final MaxPerStreamSetting getMaxPerStreamSetting() {
			return maxPerStreamSetting;
		}


		public final void setMaxPerStreamSetting(MaxPerStreamSetting maxPerStreamSetting) {
			this.maxPerStreamSetting = maxPerStreamSetting;
		}


		public final MaxPerUserSetting getMaxPerUserSetting() {
			return maxPerUserSetting;
		}


		public final void setMaxPerUserSetting(MaxPerUserSetting maxPerUserSetting) {
			this.maxPerUserSetting = maxPerUserSetting;
		}


		public final CooldownSetting getGlobalCooldownSetting() {
			return globalCooldownSetting;
		}


		public final void setGlobalCooldownSetting(CooldownSetting globalCooldownSetting) {
			this.globalCooldownSetting = globalCooldownSetting;
		}


		public final Boolean getPaused() {
			return paused;
		}


		public final void setPaused(Boolean paused) {
			this.paused = paused;
		}


		public final Boolean getSkipRequestQueue() {
			return skipRequestQueue;
		}


		public final void setSkipRequestQueue(Boolean skipRequestQueue) {
			this.skipRequestQueue = skipRequestQueue;
		}

		/**
		 * Disabled takes priority over paused, so a reward that is both disabled and paused
		 * reports disabled.
		 */
		public final String getStatusText() {
			String msg;
            if (!this.enabled) {
                msg = Messages.getString("Generic.disabled");
            } else if (paused) {
                msg = Messages.getString("General.paused");
            } else {
                msg = Messages.getString("Generic.active");
            }
			return msg;
		}

		/**
		 * Follows the same precedence as getStatusText. The starting value equals the disabled
		 * color, so the disabled branch leaves it unchanged.
		 */
		public final String getStatusColor() {
			String color = "#999999";
            if (!this.enabled) {
            	color = "#999999";
            } else if (paused) {
            	 color = "#AE002B";
            } else {
                color = "#228900";
            }
			return color;
		}

}
