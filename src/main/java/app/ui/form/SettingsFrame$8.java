/*
 * Deletes one backup folder after confirmation, then reloads the frame.
 */
package app.ui.form;

import app.core.alerts.Alerts;
import app.core.logging.Log;
import app.frames.Messages;

import java.io.File;
import java.io.IOException;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

import org.apache.commons.io.FileUtils;

final class SettingsFrame$8 implements EventHandler<ActionEvent> {
    private SettingsFrame frame;
    private final File folder;

    SettingsFrame$8(SettingsFrame frame, File folder) {
        this.frame = frame;
        this.folder = folder;
    }

    @Override
    public final void handle(ActionEvent event) {
        if (Alerts.confirm(Messages.getString("SettingsFrame.are_you_sure_to_delete_backup"))) {
            try {
                // reload runs only when deleteDirectory succeeds; on an IOException it is skipped
                // and an error entry with the folder's absolute path is logged instead.
                FileUtils.deleteDirectory(folder);
                frame.reload();
            }
            catch (IOException exception) {
                Log.getInstance().error("Icon Pack", "Cannot remove the icon pack from " + folder.getAbsolutePath());
            }
        }
    }
}
