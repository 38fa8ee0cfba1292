/*
 * Defines an event action that fires when a stream event reports the media request widget being
 * shown or hidden. The constructor registers the action's display properties and a default state
 * setting of show. describe and buildEditPane read that setting, and the edit pane's choice writes
 * it back. matchEvent compares an incoming event's name and on/off state with the stored setting,
 * returning 1 for a match and 2 otherwise.
 */
package app.melnolor;

import app.core.action.EditPane;
import app.core.action.base.BaseAction;
import app.core.media.model.NamedTarget;
import app.core.dispatch.source.DispatchSource;
import app.core.model.ContextType;
import app.core.model.CurveOption;
import app.core.data.EventData;
import app.core.stream.EventSubTarget;
import app.frames.Messages;

import java.util.ArrayList;
import java.util.HashSet;

import javafx.scene.layout.Pane;

public class MelnoLorMediaRequestWidgetEvent extends BaseAction {

	/**
	 * Holds exactly the values 0, 1 and 3, filled once by the static block below.
	 */
	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();
	public static String eventTypeId = "STREAM_ELEMENTS_ON_MEDIA_REQUEST_WIDGET_EVENT";

	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(3);
	}

	public MelnoLorMediaRequestWidgetEvent() {

		this.setProperty("kActionType", eventTypeId);
		this.setProperty("kName", "MelnoLor - Media Request Widget Show / Hide Event");

		this.setProperty("kMN", Messages.getString("TouchObjectFrame.MenuItem_melnolor_on_media_request_widget_showhide_event"));

		this.setProperty("kCI", 18);
		this.setProperty("kColorIndex", 0);

		this.setProperty("kIsEvent", Boolean.TRUE);
		this.setProperty("kIsEdit", Boolean.FALSE);
		this.setProperty("kIsOnHoldReady", Boolean.FALSE);

		// 1 = show, 2 = hide
		this.setDefaultSetting(STATE_OPTION, 1);

	}

	/**
	 * Key for the chosen state, 1 or 2. As a static constant it is ready before the constructor
	 * uses it.
	 */
	static final String STATE_OPTION = "kO";

	@Override
	public final String describe(int actionIndex) {
		int stateOption = (int) getSetting(STATE_OPTION);
		// optionFor maps any value other than 1 to hide, so an unexpected stored value still
		// yields a name.
		String stateName = optionFor(stateOption).getName();
		return "When SE.Live Media Requests widget change to " + stateName;
	}

	@Override
	public final void applySettings(EventData eventData) {
	}

	@Override
	public final int matchEvent(NamedTarget target, ContextType contextType, int triggerEventTag, int triggerExtraData, EventData eventData, DispatchSource source) {
		if (target instanceof EventSubTarget) {
			EventSubTarget eventSubTarget = (EventSubTarget) target;
			String eventState = eventSubTarget.getState();
			// A target without a state can never match.
			if (eventState == null) {
				return 2;
			}

			// Get the step from this event, and the step provided by trigger
			int currentStep = (int) getSetting(STATE_OPTION);
			String melnoLorEventName = eventSubTarget.getName();

			// Any state other than a case-insensitive "On" counts as hide: "off" gives 2 and "ON"
			// gives 1.
			int webhookStepSent = 2;
			if (eventState.equalsIgnoreCase("On")) {
				webhookStepSent = 1;
			}

			// Both the state and the exact event name must agree. With the setting at 2, a hide
			// state carrying this event name returns 1.
			if (webhookStepSent == currentStep && melnoLorEventName.equalsIgnoreCase("com.melnolor.obslive.media-request-show-on-stream")) {
				return 1;
			}
		}

		return 2;
	}

	private static CurveOption optionFor(int triggerStepId) {
		switch (triggerStepId) {
			case 1:
				return new CurveOption(1, Messages.getString("General.show"));
			default:
				return new CurveOption(2, Messages.getString("General.hide"));
		}
	}

	@Override
	public final Pane buildEditPane(int paneWidth, int paneHeight, int editRequesterActionType, int onHoldToggle, int currentIndex) {
		final ArrayList<CurveOption> options = new ArrayList<>();
		options.add(new CurveOption(1, Messages.getString("General.show")));
		options.add(new CurveOption(2, Messages.getString("General.hide")));

		final EditPane editPane = new EditPane(this);

		editPane.addLabel(1, Messages.getString("MelnoLorOnMediaRequestWidgetShowHideEvent.prefix"));

		// Preselects the stored choice, so reopening the pane shows the current setting.
		CurveOption prevOption = optionFor((int) getSetting(STATE_OPTION));

		editPane.addChoice(3, prevOption, options,
				o -> setSetting(STATE_OPTION, ((CurveOption) o).getValue()));

		return editPane;
	}

}
