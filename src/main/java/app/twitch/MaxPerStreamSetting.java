/*
 * Mutable holder for a per-stream redemption limit. It is disabled with a limit of 0 until
 * CustomReward.fromJson or a caller sets it.
 */
package app.twitch;

public final class MaxPerStreamSetting {
	private Boolean enabled = Boolean.FALSE;
	private int maxPerStream;

	public final Boolean getEnabled() {
		return enabled;
	}

	public final void setEnabled(Boolean enabled) {
		this.enabled = enabled;
	}

	public final int getMaxPerStream() {
		return maxPerStream;
	}

	public final void setMaxPerStream(int maxPerStream) {
		this.maxPerStream = maxPerStream;
	}
}
