/*
 * Mutable holder for a global cooldown. enabled defaults to false and seconds to 0 until set, as
 * CustomReward.fromJson does.
 */
package app.twitch;

public final class CooldownSetting {
	private Boolean enabled = Boolean.FALSE;
	private int seconds;
	
	public final Boolean getEnabled() {
		return enabled;
	}
	public final void setEnabled(Boolean enabled) {
		this.enabled = enabled;
	}
	public final int getSeconds() {
		return seconds;
	}
	public final void setSeconds(int seconds) {
		this.seconds = seconds;
	}
}
