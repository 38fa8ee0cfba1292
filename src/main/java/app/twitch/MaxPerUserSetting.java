/*
 * Mutable holder for a per-user, per-stream redemption limit. It is disabled with a limit of 0
 * until fromJson or a caller sets it.
 */
package app.twitch;

public final class MaxPerUserSetting {
	private Boolean enabled = Boolean.FALSE;
	private int maxPerUser;

	public final Boolean getEnabled() {
		return enabled;
	}

	public final void setEnabled(Boolean enabled) {
		this.enabled = enabled;
	}

	public final int getMaxPerUser() {
		return maxPerUser;
	}

	public final void setMaxPerUser(int maxPerUser) {
		this.maxPerUser = maxPerUser;
	}
	
}
