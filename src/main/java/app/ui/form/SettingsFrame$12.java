/*
 * Records the pointer's position within the scene into the frame's drag offsets; the drag handler
 * subtracts them from the screen position so the window does not jump.
 */
package app.ui.form;

import javafx.event.EventHandler;
import javafx.scene.input.MouseEvent;

final class SettingsFrame$12 implements EventHandler<MouseEvent> {
    private SettingsFrame frame;

    SettingsFrame$12(SettingsFrame frame){
        this.frame = frame;
    }

    @Override
    public final void handle(MouseEvent mouseEvent) {
        frame.dragOffsetX = mouseEvent.getSceneX();
        frame.dragOffsetY = mouseEvent.getSceneY();
    }
}
