/*
 * Applies the frame's changes only when isValid reports them valid; otherwise this handler does
 * nothing.
 */
package app.ui.form;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

final class SettingsFrame$21 implements EventHandler<ActionEvent> {
    private SettingsFrame frame;

    SettingsFrame$21(SettingsFrame frame){
        this.frame = frame;
    }

    @Override
    public final void handle(ActionEvent event) {
        if (frame.isValid()) {
            frame.applyChanges();
        }
    }
}
