/*
 * Toggles one plugin and relabels the button that controls it. An enabled plugin, after
 * confirmation, is marked disabled, stopped and given the allow label; a disabled one, after
 * confirmation, is marked enabled, started and given the revoke label. Declining either prompt
 * changes nothing.
 */
package app.ui.form;

import app.core.alerts.Alerts;
import app.core.storage.sync.SyncManager;
import app.frames.Messages;
import app.plugins.Plugin;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.Button;

final class SettingsFrame$24 implements EventHandler<ActionEvent> {
    private final Plugin plugin;
    private final Button button;

    SettingsFrame$24(SettingsFrame frame, Plugin plugin, Button button){
        this.plugin = plugin;
        this.button = button;
    }

    @Override
    public final void handle(ActionEvent event) {

        if (plugin.isEnabled()) {
            if (Alerts.confirm(Messages.getString("SettingsFrame.msg_sure_to_stop_plugin"))) {
                // The enabled flag changes before stop or start runs, and SyncManager updates only
                // after the button already shows the new state.
                plugin.setEnabled(false);
                plugin.stop();
                button.setText(Messages.getString("SettingsFrame.plugin_allow_btn"));
                SyncManager.getInstance().update();
            }
        }
        else if (Alerts.confirm(Messages.getString("SettingsFrame.msg_sure_to_start_plugin"))) {
            plugin.setEnabled(true);
            plugin.start();
            button.setText(Messages.getString("SettingsFrame.plugin_revoke_btn"));
            SyncManager.getInstance().update();
        }
    }
}
