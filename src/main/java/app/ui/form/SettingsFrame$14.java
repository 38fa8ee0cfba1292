/*
 * Passes a fixed address to UiHelper.openUrl and, once that call returns, clears the frame's
 * tokenLinks collection each time the action runs.
 */
package app.ui.form;

import app.util.UiHelper;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

final class SettingsFrame$14 implements EventHandler<ActionEvent> {
    private SettingsFrame frame;

    SettingsFrame$14(SettingsFrame frame){
        this.frame = frame;
    }

    @Override
    public final void handle(ActionEvent event) {
        UiHelper.openUrl("https://twitchapps.com/tmi/");
        frame.tokenLinks.clear();
    }
}
