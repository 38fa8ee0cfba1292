/*
 * Closes the frame: it first unregisters the frame from the EventBus so it no longer receives
 * events, then hides its stage.
 */
package app.ui.form;

import app.util.EventBus;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

final class SettingsFrame$20 implements EventHandler<ActionEvent> {
    private SettingsFrame frame;

    SettingsFrame$20(SettingsFrame frame){
        this.frame = frame;
    }

    @Override
    public final void handle(ActionEvent event) {
        EventBus.getInstance().unregister(frame);
        frame.stage.hide();
    }
}
