/*
 * Result callback that logs whether a reward list refresh succeeded. On success only, it also
 * posts a RefreshPanesEvent on the shared event bus.
 */
package app.twitch;

import app.core.action.base.ResultCallback;
import app.core.logging.Log;
import app.util.EventBus;
import app.ui.twitch.events.RefreshPanesEvent;

final class RewardsRefreshCallback implements ResultCallback {
	

	RewardsRefreshCallback(TwitchEventSubClient eventSubClient) {
	}

	@Override
	public final void onSuccess() {
		Log.getInstance().info("Twitch", "Twitch Sided change in the Custom Rewards. Custom Rewards List updated.");
		
		// refresh the panes
		EventBus.getInstance().post(new RefreshPanesEvent(false));
	}

	@Override
	public final void onError(int errorCode, String reason, Object userData) {
		// Only the reason text is logged; the error code and user data are not.
		Log.getInstance().error("Twitch", "Twitch Sided change in the Custom Rewards. Could not refresh information. Error:\n" + reason);
	}
}
