package app.ui.form;

import app.core.alerts.Alerts;
import app.frames.Messages;
import app.util.SystemCheck;

import java.awt.Desktop;
import java.awt.EventQueue;
import java.io.File;
import java.io.IOException;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

final class SettingsFrame$6 implements EventHandler<ActionEvent> {
    private final File folder;

    SettingsFrame$6(SettingsFrame frame, File file){
        this.folder = file;
    }

    @Override
    public final void handle(ActionEvent event) {
        if (Alerts.confirm(Messages.getString("SettingsFrame.do_you_want_to_open_backup_folder"))) {
            // On an event thread (JavaFX's or AWT's), opening is deferred to AWT's event queue
            // with invokeLater. On any other thread it happens directly. Failures are only printed
            // in both cases.
            if (SystemCheck.isEventThread()) {
                EventQueue.invokeLater(() -> {
                    try {
                        Desktop.getDesktop().open(folder);
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                    }
                });
            }
            else {
                try {
                    Desktop.getDesktop().open(folder);
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
