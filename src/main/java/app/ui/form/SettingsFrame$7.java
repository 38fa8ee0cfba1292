/*
 * Action handler for one backup folder: after the user confirms, it hands the restore task for
 * that folder to UiHelper.runTask together with the frame's scene. Declining changes nothing.
 */
package app.ui.form;

import app.core.alerts.Alerts;
import app.frames.Messages;
import app.util.UiHelper;

import java.io.File;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

final class SettingsFrame$7 implements EventHandler<ActionEvent> {
    private SettingsFrame frame;
    private final File folder;

    SettingsFrame$7(SettingsFrame frame, File file) {
        this.frame = frame;
        this.folder = file;
    }

    @Override
    public final void handle(ActionEvent event) {
        if (Alerts.confirm(Messages.getString("SettingsFrame.are_you_sure_to_restore_backup"))) {
            UiHelper.runTask(frame.getScene(), new SettingsFrame$7$1(this, folder));
        }
    }
}
