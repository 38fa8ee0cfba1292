/*
 * Shows a dialog built from DialogPresets with the localized message that the plugin needs pro,
 * and opens a ProUpgradeDialog over the frame's stage only when DialogManager returns RESULT_OK.
 * Any other result ends the action without further steps.
 */
package app.ui.form;

import app.dialogs.DialogManager;
import app.dialogs.presets.DialogPresets;
import app.frames.Messages;
import app.plugins.upgrade.ProUpgradeDialog;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

final class SettingsFrame$2 implements EventHandler<ActionEvent> {
    private SettingsFrame frame;

    SettingsFrame$2(SettingsFrame frame){
        this.frame = frame;
    }

    @Override
    public final void handle(ActionEvent event) {
        var options = DialogPresets.create(-1);
        options.message = Messages.getString("ProUpgrade.msg_use_plugin_needs_pro");

        if (DialogManager.show(2, options, true, true) == DialogManager.RESULT_OK) {
            ProUpgradeDialog dialog = new ProUpgradeDialog(frame.stage);
            dialog.show();
        }
    }
}
