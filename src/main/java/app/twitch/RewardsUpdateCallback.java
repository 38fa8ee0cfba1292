/*
 * Result callback that only logs: an info line on success, and an error line carrying the reason
 * on failure.
 */
package app.twitch;

import app.core.action.base.ResultCallback;
import app.core.logging.Log;

final class RewardsUpdateCallback implements ResultCallback {
	@Override
	public final void onSuccess() {
		Log.getInstance().info("Twitch", "Custom Rewards List updated.");

	}

	@Override
	public final void onError(int errorCode, String reason, Object userData) {
		Log.getInstance().error("Twitch", "Could not load Custom Rewards information. Error:" + reason);
	}
}
