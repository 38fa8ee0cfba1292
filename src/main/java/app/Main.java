package app;

import app.core.media.config.Defaults;
import app.core.utilities.Pref;
import app.integrations.common.Integrations;
import app.plugins.PluginManager;
import app.twitch.TwitchApi;
import app.ui.form.SettingsFrame;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.stage.Stage;

/**
 * The start: preferences, plugins, the Twitch connection, then the settings window.
 */
public final class Main extends Application {
    public static void main(String[] args) {
        launch(args);
    }

    @Override
    public void start(Stage primaryStage) {
        Defaults.defaultCurve = Integer.parseInt(Pref.getInstance().get("audio.curve", String.valueOf(Defaults.defaultCurve)));
        PluginManager.getInstance().startEnabled();
        if (!TwitchApi.getAccessToken().isEmpty()) {
            Integrations.open(Integrations.TWITCH);
        }

        // Closing the window ends the program unless the Twitch connection runs, once the one
        // being opened has connected or failed.
        Platform.setImplicitExit(false);
        SettingsFrame frame = new SettingsFrame();
        frame.setOnHidden(event -> Integrations.opening().thenRun(() -> {
            if (!TwitchApi.isRunning()) {
                Platform.exit();
            }
        }));
        frame.show();
    }

    @Override
    public void stop() {
        PluginManager.getInstance().stopAll();
        PluginManager.getInstance().forceCloseAll();
    }
}
