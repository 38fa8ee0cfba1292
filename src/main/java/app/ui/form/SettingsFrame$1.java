/*
 * Key handler for the settings frame: Escape hides the frame's stage. Every key event, Escape or
 * not, is consumed so that it does not travel on.
 */
package app.ui.form;

import javafx.event.EventHandler;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

final class SettingsFrame$1 implements EventHandler<KeyEvent> {
    private SettingsFrame frame;

    SettingsFrame$1(SettingsFrame frame){
        this.frame = frame;
    }

    @Override
    public final void handle(KeyEvent keyEvent) {

        if (keyEvent.getCode() == KeyCode.ESCAPE) {
            frame.stage.hide();
        }

        keyEvent.consume();
    }
}
