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

		this.setProperty("kCI", Integer.valueOf(18));
		this.setProperty("kColorIndex", Integer.valueOf(0));

		this.setProperty("kIsEvent", Boolean.TRUE);
		this.setProperty("kIsEdit", Boolean.FALSE);
		this.setProperty("kIsOnHoldReady", Boolean.FALSE);

		// 1 = show, 2 = hide
		this.setDefaultSetting(MelnoLorMediaRequestWidgetEvent.Y_OPTION, Integer.valueOf(1));

	}

	static final String Y_OPTION = "kO";

	@Override
	public final String describe(int actionIndex) {
		int stateOption = (int) getSetting(MelnoLorMediaRequestWidgetEvent.Y_OPTION);
		String stateName = optionFor(stateOption).getName();
		return "When SE.Live Media Requests widget change to " + stateName;
	}

	@Override
	public final void applySettings(EventData dhm) {
	}

	@Override
	public final int matchEvent(NamedTarget ct, ContextType contextType, int triggerEventTag, int triggerExtraData, EventData dhm, DispatchSource source) {
		if (ct instanceof EventSubTarget) {
			EventSubTarget eventSubTarget = (EventSubTarget) ct;
			String eventState = eventSubTarget.getState();
			if (eventState == null) {
				return 2;
			}

			// Get the step from this event, and the step provided by trigger
			int currentStep = (int) getSetting(MelnoLorMediaRequestWidgetEvent.Y_OPTION);
			String melnoLorEventName = eventSubTarget.getName();

			int webhookStepSent = 2;
			if (eventState.equalsIgnoreCase("On")) {
				webhookStepSent = 1;
			}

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
		options.add(new CurveOption(Integer.valueOf(1), Messages.getString("General.show")));
		options.add(new CurveOption(Integer.valueOf(2), Messages.getString("General.hide")));

		final EditPane triggerHotKeysPane = new EditPane(this);

		triggerHotKeysPane.addLabel(1, Messages.getString("MelnoLorOnMediaRequestWidgetShowHideEvent.prefix"));

		CurveOption prevOption = optionFor(((Integer) getSetting(MelnoLorMediaRequestWidgetEvent.Y_OPTION)).intValue());

		triggerHotKeysPane.addChoice(3, prevOption, options,
				o -> setSetting(MelnoLorMediaRequestWidgetEvent.Y_OPTION, Integer.valueOf(((CurveOption) o).getValue())));

		return triggerHotKeysPane;
	}

}
