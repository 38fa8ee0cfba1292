/*
 * Action handler for one link: opens the stored link through SettingsFrame.openLink and then
 * refreshes the frame. The name and link are fixed at construction, so each entry needs its own
 * instance.
 */
package app.ui.form;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

final class SettingsFrame$15 implements EventHandler<ActionEvent> {
    private SettingsFrame frame;
    private final String name;
    private final String link;

    SettingsFrame$15(SettingsFrame frame, String name, String link){
        this.frame = frame;
        this.name = name;
        this.link = link;
    }

    @Override
    public final void handle(ActionEvent event) {
        SettingsFrame.openLink(link);
        frame.refresh();
    }
}
