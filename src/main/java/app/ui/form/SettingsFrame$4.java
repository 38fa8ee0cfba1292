package app.ui.form;

import app.util.UiHelper;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

final class SettingsFrame$4 implements javafx.event.EventHandler<ActionEvent> {
    private SettingsFrame frame;

    SettingsFrame$4(SettingsFrame frame){
        this.frame = frame;
    }

    @Override
    public final void handle(ActionEvent event) {
        var self = this;
        // reload runs after createBackup returns, so the frame reflects the new state.
        UiHelper.createBackup(self.frame.stage);
        self.frame.reload();
    }
}
