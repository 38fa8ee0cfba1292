/*
 * Passes the address returned by TwitchApi.getToken to UiHelper.openUrl, and once that call
 * returns, clears the frame's tokens collection each time the action runs.
 */
package app.ui.form;

import app.twitch.TwitchApi;
import app.util.UiHelper;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

final class SettingsFrame$13 implements EventHandler<ActionEvent> {
    private SettingsFrame frame;

    SettingsFrame$13(SettingsFrame frame){
        this.frame = frame;
    }

    @Override
    public final void handle(ActionEvent event) {
        UiHelper.openUrl(TwitchApi.getToken());
        frame.tokens.clear();
    }
}
