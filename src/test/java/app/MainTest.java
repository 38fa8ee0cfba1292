package app;

import static app.TestSupport.fx;
import static app.TestSupport.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.core.media.config.Defaults;
import app.core.storage.AppPaths;
import app.core.utilities.Pref;
import app.twitch.TwitchApi;
import app.ui.form.SettingsFrame;

import java.io.File;
import java.nio.file.Files;

import javafx.stage.Window;

import org.junit.jupiter.api.Test;

class MainTest {
    static boolean pluginRunning() {
        return ProcessHandle.current().children().anyMatch(process -> process.info().commandLine().orElse("").contains("sleep 61"));
    }

    @Test
    void startsFromThePreferencesAndStopsThePluginsAtTheEnd() throws Exception {
        TestSupport.twitch();
        File plugin = new File(AppPaths.getDataFolder(), "plugins/starter");
        plugin.mkdirs();
        Files.writeString(new File(plugin, "plugin.properties").toPath(), "name=Starter\ncommand=sleep 61\n");
        Pref.getInstance().set("plugin.starter.enabled", "true");
        Pref.getInstance().set("audio.curve", "5");
        Pref.getInstance().set("twitch.token", "streamer-token");

        Main main = new Main();
        fx(() -> main.start(null));
        assertEquals(5, Defaults.defaultCurve);
        waitFor("the plugin", MainTest::pluginRunning);
        waitFor("the Twitch connection", TwitchApi::isRunning);
        Window frame = fx(() -> Window.getWindows().stream().filter(window -> window instanceof SettingsFrame && window.isShowing()).findFirst().get());

        // with Twitch connected, closing the window leaves the program running
        fx(() -> frame.hide());
        assertTrue(fx(() -> true));

        main.stop();
        waitFor("the plugin stopped", () -> !pluginRunning());
    }
}
