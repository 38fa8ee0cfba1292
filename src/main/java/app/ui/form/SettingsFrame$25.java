/*
 * Removes one plugin after confirmation. It is disabled and stopped first, then its id is removed
 * from the preferences, and finally it is uninstalled.
 */
package app.ui.form;

import app.core.alerts.Alerts;
import app.core.storage.sync.SyncManager;
import app.core.utilities.Pref;
import app.frames.Messages;
import app.plugins.Plugin;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;

final class SettingsFrame$25 implements EventHandler<ActionEvent> {
    private SettingsFrame frame;
    private final Plugin plugin;

    SettingsFrame$25(SettingsFrame frame, Plugin plugin){
        this.frame = frame;
        this.plugin = plugin;
    }

    @Override
    public final void handle(ActionEvent event) {
        if (Alerts.confirm(Messages.getString("SettingsFrame.msg_sure_to_remove_plugin"))) {
            plugin.setEnabled(false);
            plugin.stop();
            Pref.getInstance().removePlugin(plugin.getId());
            plugin.uninstall();
            // The path reset is queued to run on the JavaFX thread after this handler returns,
            // while SyncManager.update below runs right away.
            Platform.runLater(() -> { frame.setPath("");});
            SyncManager.getInstance().update();
        }
    }
}
