/*
 * Moves the frame's stage with the mouse. The new window position is the pointer's screen position
 * minus the recorded scene offset: screen x 500 with offset 40 gives window x 460.
 */
package app.ui.form;

import javafx.event.EventHandler;
import javafx.scene.input.MouseEvent;

final class SettingsFrame$19 implements EventHandler<MouseEvent> {
    private SettingsFrame frame;

    SettingsFrame$19(SettingsFrame frame){
        this.frame = frame;
    }

    @Override
    public final void handle(MouseEvent mouseEvent) {
        frame.stage.setX(mouseEvent.getScreenX() - frame.dragOffsetX);
        frame.stage.setY(mouseEvent.getScreenY() - frame.dragOffsetY);
    }
}
