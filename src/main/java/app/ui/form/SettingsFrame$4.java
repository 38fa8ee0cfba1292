/*
 * Creates a backup through UiHelper using the frame's stage, then reloads the frame once
 * createBackup has returned.
 */
package app.ui.form;

import app.util.UiHelper;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

final class SettingsFrame$4 implements EventHandler<ActionEvent> {
    private SettingsFrame frame;

    SettingsFrame$4(SettingsFrame frame){
        this.frame = frame;
    }

    @Override
    public final void handle(ActionEvent event) {
        UiHelper.createBackup(frame.stage);
        frame.reload();
    }
}
