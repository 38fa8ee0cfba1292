/*
 * Starts the program against the Twitch stub after writing a plugin folder and preferences, and
 * checks that the saved curve, the plugin's process and the Twitch connection all come up. It then
 * opens the Twitch integration and hides the settings window in one FX task, and checks that the
 * connection comes back and that the FX thread still runs tasks. Finally it stops the program and
 * waits for the plugin's process to end.
 */
package app;

import static app.TestSupport.fx;
import static app.TestSupport.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.core.media.config.Defaults;
import app.core.storage.AppPaths;
import app.core.utilities.Pref;
import app.integrations.common.Integrations;
import app.twitch.TwitchApi;
import app.ui.form.SettingsFrame;
import app.util.ServiceManager;

import java.io.File;
import java.nio.file.Files;

import javafx.stage.Window;

import org.junit.jupiter.api.Test;

class MainTest {
    static boolean pluginRunning() {
        // The plugin's command is "sleep 61", so a child process with that in its command line
        // means the plugin is running.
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

        // Runs and drops any stop tasks registered by earlier tests before this start.
        ServiceManager.getInstance().stopAll();
        Main main = new Main();
        fx(() -> main.start(null));
        assertEquals(5, Defaults.defaultCurve);
        waitFor("the plugin", MainTest::pluginRunning);
        waitFor("the Twitch connection", TwitchApi::isRunning);
        Window frame = fx(() -> Window.getWindows().stream().filter(window -> window instanceof SettingsFrame && window.isShowing()).findFirst().get());

        // Integrations → Open (SettingsFrame$10) closes the window before connect() can run:
        // once Twitch has connected, the program keeps running
        ServiceManager.getInstance().stopAll();
        // The FX task runs while this thread holds TwitchApi's class lock, so the open and the
        // hide both finish before code waiting on that lock can go on.
        synchronized (TwitchApi.class) {
            fx(() -> {
                Integrations.open(Integrations.TWITCH);
                frame.hide();
            });
        }
        waitFor("the Twitch connection again", TwitchApi::isRunning);
        // fx gives up after 20 seconds if the FX thread is stuck, so this passing shows the FX
        // thread still runs tasks.
        assertTrue(fx(() -> true));

        main.stop();
        waitFor("the plugin stopped", () -> !pluginRunning());
    }
}
