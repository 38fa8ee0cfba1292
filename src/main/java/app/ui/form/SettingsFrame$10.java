/*
 * Action handler bound to one integration: it opens that integration through Integrations by its
 * id, then closes the settings frame, so each button needs its own instance.
 */
package app.ui.form;

import app.integrations.common.Integration;
import app.integrations.common.Integrations;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

final class SettingsFrame$10 implements EventHandler<ActionEvent> {
    private SettingsFrame frame;
    private final Integration source;

    SettingsFrame$10(SettingsFrame frame, Integration source){
        this.frame = frame;
        this.source = source;
    }

    @Override
    public final void handle(ActionEvent event) {
        Integrations.open(source.getId());
        frame.close();
    }
}
