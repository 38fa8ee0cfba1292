/*
 * Builds a window that lists, for each integration, its connection state and four stream figures
 * read from StatsStore, followed by a close button.
 */
package app.integrations.common;

import app.core.stats.StatsStore;
import app.core.stats.keys.FollowerCountStat;
import app.core.stats.keys.LastFollowerStat;
import app.core.stats.keys.SubscriberCountStat;
import app.core.stats.keys.ViewerCountStat;
import app.frames.Messages;
import app.twitch.TwitchApi;

import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

/**
 * Shows the state of each integration.
 */
public final class IntegrationDialog extends Stage {
    public IntegrationDialog() {
        setTitle(Messages.getString("IntegrationDialog.title"));
        VBox box = new VBox(8);
        box.setStyle("-fx-padding: 12;");
        // The texts are read once here, so the window shows the values from when it was built and
        // does not refresh while it stays open.
        for (Integration integration : Integrations.getIntegrations()) {
            // State and login both come from TwitchApi; the login is the one learned by the last
            // successful token check.
            box.getChildren().add(new Label(integration.getName() + ": " + (TwitchApi.isRunning()
                    ? Messages.getString("IntegrationDialog.connected_as") + " " + TwitchApi.getLogin()
                    : Messages.getString("IntegrationDialog.not_connected"))));
            box.getChildren().add(new Label(Messages.getString("IntegrationDialog.viewers") + " " + stat(ViewerCountStat.KEY)));
            box.getChildren().add(new Label(Messages.getString("IntegrationDialog.followers") + " " + stat(FollowerCountStat.KEY)));
            box.getChildren().add(new Label(Messages.getString("IntegrationDialog.last_follower") + " " + stat(LastFollowerStat.KEY)));
            box.getChildren().add(new Label(Messages.getString("IntegrationDialog.subscribers") + " " + stat(SubscriberCountStat.KEY)));
        }
        Button close = new Button(Messages.getString("General.close"));
        close.setOnAction(event -> close());
        box.getChildren().add(close);
        setScene(new Scene(box));
    }

    /**
     * Turns a figure that is not yet stored into a dash, so a session that has never connected
     * shows "-" rather than null.
     */
    private static String stat(String key) {
        String value = StatsStore.getInstance().get(key);
        return value == null ? "-" : value;
    }
}
