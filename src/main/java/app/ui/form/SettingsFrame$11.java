/*
 * Opens an IntegrationDialog owned by the settings frame and application-modal, so other windows
 * of the application take no input while it is open; show returns at once.
 */
package app.ui.form;

import app.integrations.common.IntegrationDialog;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.stage.Modality;

final class SettingsFrame$11 implements EventHandler<ActionEvent> {
    private SettingsFrame frame;

    SettingsFrame$11(SettingsFrame frame){
        this.frame = frame;
    }

    @Override
    public final void handle(ActionEvent event) {
        IntegrationDialog dlg = new IntegrationDialog();
        dlg.initOwner(frame);
        dlg.initModality(Modality.APPLICATION_MODAL);
        dlg.show();
    }
}
