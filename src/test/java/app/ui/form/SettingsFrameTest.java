/*
 * Opens the settings window under Xvfb and drives each section through its buttons, fields and
 * events on the FX thread, checking the preferences, files, logs and dialogs that result. Every
 * test gets a freshly opened SettingsFrame. pick switches sections through a tree click, press
 * fires a button and waits for it, and pressLater fires a button without waiting, so the test
 * thread can answer the dialog that the handler opens. Files written into the data folder and
 * preferences set here persist across tests.
 */
package app.ui.form;

import static app.TestSupport.answer;
import static app.TestSupport.find;
import static app.TestSupport.fx;
import static app.TestSupport.labeled;
import static app.TestSupport.log;
import static app.TestSupport.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.TestSupport;
import app.core.media.config.Defaults;
import app.core.media.player.AudioPlayer;
import app.core.model.CurveOption;
import app.core.storage.AppPaths;
import app.core.utilities.Pref;
import app.integrations.common.IntegrationDialog;
import app.twitch.TwitchApi;
import app.ui.twitch.events.RefreshPanesEvent;
import app.util.EventBus;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.io.File;
import java.nio.file.Files;

import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.PickResult;
import javafx.scene.layout.BorderPane;
import javafx.stage.Window;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The settings window under Xvfb, driven through its handlers, on the data folder of the tests.
 */
class SettingsFrameTest {
    /**
     * The same folder the program uses. Tests write notes, plugins and prefs into it.
     */
    final File data = new File(AppPaths.getDataFolder());
    SettingsFrame frame;

    @BeforeEach
    void open() throws Exception {
        frame = fx(() -> {
            SettingsFrame opened = new SettingsFrame();
            opened.show();
            return opened;
        });
        // An empty round on the FX thread, so work queued while showing runs before a test looks
        // at the window.
        fx(() -> { });
    }

    BorderPane root() {
        return (BorderPane) frame.getScene().getRoot();
    }

    Parent section() {
        return (Parent) root().getCenter();
    }

    /**
     * Builds a primary-button click that is still since its press and carries a PickResult for the
     * given node, so handlers that read the target or the scene and screen coordinates see these
     * values.
     */
    static MouseEvent mouse(javafx.event.EventType<MouseEvent> type, double sceneX, double sceneY, double screenX, double screenY, Node picked) {
        return new MouseEvent(type, sceneX, sceneY, screenX, screenY, MouseButton.PRIMARY, 1, false, false, false, false,
                true, false, false, false, false, true, new PickResult(picked, sceneX, sceneY));
    }

    /** Clicks the section's name in the tree. */
    void pick(String name) throws Exception {
        fx(() -> {
            TreeView<String> tree = (TreeView<String>) root().getLeft();
            tree.getRoot().getChildren().stream().filter(item -> item.getValue().equals(name)).forEach(item -> tree.getSelectionModel().select(item));
            // findFirst().get() throws when no visible cell has that text, and the test then fails
            // inside fx.
            TreeCell<?> cell = (TreeCell<?>) tree.lookupAll(".tree-cell").stream().filter(node -> name.equals(((TreeCell<?>) node).getText())).findFirst().get();
            Event.fireEvent(tree, mouse(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, cell));
        });
        assertEquals(name, title());
    }

    String title() throws Exception {
        // A section's title is the first Label found in the center pane.
        return fx(() -> find(section(), Label.class).get(0).getText());
    }

    void press(String text) throws Exception {
        fx(() -> labeled(root(), Button.class, text).fire());
    }

    /** Presses it without waiting: its handler waits for an answer. */
    void pressLater(String text) throws Exception {
        // The button is looked up on the FX thread but fired later with runLater. Firing it inside
        // fx would block until the dialog it opens is answered.
        Button button = fx(() -> labeled(root(), Button.class, text));
        javafx.application.Platform.runLater(button::fire);
    }

    @Test
    void opensLoadsDragsHidesOnEscapeAndClosesUnregistered() throws Exception {
        assertTrue(frame.isShowing());
        assertEquals("General", title());
        fx(() -> {
            Node header = root().getTop();
            // The press is at scene (20, 10) and screen (200, 200), and the drag reaches screen
            // (500, 300). The window follows the pointer minus the press offset: 500-20=480 and
            // 300-10=290.
            Event.fireEvent(header, mouse(MouseEvent.MOUSE_PRESSED, 20, 10, 200, 200, header));
            Event.fireEvent(header, mouse(MouseEvent.MOUSE_DRAGGED, 0, 0, 500, 300, header));
        });
        assertEquals(480, frame.getX());
        assertEquals(290, frame.getY());

        // An ordinary key leaves the window open, and only ESCAPE hides it.
        KeyEvent letter = new KeyEvent(KeyEvent.KEY_PRESSED, "a", "a", KeyCode.A, false, false, false, false);
        fx(() -> Event.fireEvent(root(), letter));
        assertTrue(frame.isShowing());
        fx(() -> Event.fireEvent(root(), new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ESCAPE, false, false, false, false)));
        assertFalse(frame.isShowing());

        fx(() -> frame.show());
        fx(() -> labeled(root(), Button.class, "Close").fire());
        assertFalse(frame.isShowing());
        // Guava's unregister throws IllegalArgumentException for an object that is not registered,
        // so the exception shows that Close unregistered the frame.
        assertThrows(IllegalArgumentException.class, () -> EventBus.getInstance().unregister(frame));
    }

    @Test
    void showsTheSectionPickedInTheTree() throws Exception {
        pick("Backups");
        pick("General");
    }

    @Test
    void appliesTheGeneralSettingsAndRefusesAnUnknownDevice() throws Exception {
        String device = AudioPlayer.listMixerNames().get(0);
        fx(() -> {
            ComboBox<String> devices = find(section(), ComboBox.class).get(0);
            ComboBox<CurveOption> curves = find(section(), ComboBox.class).get(1);
            assertTrue(devices.getButtonCell() instanceof SettingsFrame$17 && curves.getButtonCell() instanceof SettingsFrame$18);
            devices.setValue(device);
            // Choosing the first curve item stores curve 1, both in Defaults and in
            // prefs.properties.
            curves.setValue(curves.getItems().get(0));
        });
        press("Apply");
        assertEquals(device, Pref.getInstance().get("audio.device", null));
        assertEquals(1, Defaults.defaultCurve);
        assertTrue(Files.readString(new File(data, "prefs.properties").toPath()).contains("audio.curve=1"));

        fx(() -> ((ComboBox<String>) find(section(), ComboBox.class).get(0)).setValue("No such device"));
        // An unknown device name brings up the error dialog, and the stored device stays the one
        // applied before.
        pressLater("Apply");
        assertEquals("There is no audio output device of that name.", answer(ButtonType.OK));
        assertEquals(device, Pref.getInstance().get("audio.device", null));
    }

    @Test
    void savesTheTwitchTokensClearsThemForNewOnesAndListsTheRewards() throws Exception {
        // TestSupport.twitch() is called so that the Twitch calls in this section get answers.
        TestSupport.twitch();
        pick("Twitch");
        fx(() -> {
            // tokens holds the main token and tokenLinks the chat token, and Apply stores each of
            // them.
            frame.tokens.setText("streamer-token");
            frame.tokenLinks.setText("oauth:streamer-chat-only-token");
        });
        press("Apply");
        assertEquals("streamer-token", TwitchApi.getAccessToken());
        assertEquals("oauth:streamer-chat-only-token", Pref.getInstance().get("twitch.chatToken", null));

        press("Get token");
        assertTrue(log().contains("Opening " + TwitchApi.getToken()));
        press("Get chat token");
        // Get chat token leaves both token fields empty so new tokens can be pasted in.
        assertTrue(frame.tokens.getText().isEmpty() && frame.tokenLinks.getText().isEmpty());

        assertTrue(TwitchApi.checkConnection());
        // Fetches the rewards and posts RefreshPanesEvent when that succeeds. The Twitch section
        // answers the event by listing each reward with its cost.
        TwitchApi.fetchCustomRewards(new app.core.action.base.ResultCallback() {
            @Override
            public void onSuccess() {
                EventBus.getInstance().post(new RefreshPanesEvent(false));
            }

            @Override
            public void onError(int errorCode, String reason, Object userData) {
            }
        });
        // The lookup runs on the FX thread, and a failed lookup counts as not yet, so waitFor
        // tries again.
        waitFor("the rewards listed", () -> {
            try {
                return fx(() -> find(section(), Label.class).stream().anyMatch(label -> label.getText().equals("Hydrate (100)")));
            } catch (Exception e) {
                return false;
            }
        });
        // An active reward's status label is drawn in green.
        assertEquals("-fx-text-fill: #228900;", fx(() -> labeled(section(), Label.class, "Active").getStyle()));
    }

    @Test
    void copiesTheDataAboutThisInstallation() throws Exception {
        pick("System");
        press("Copy");
        // Copy puts the installation text on the system clipboard. It starts with a header line,
        // and one of its lines names the data folder.
        String copied = (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
        assertTrue(copied.startsWith("Example Deck desktop data: \n\nJava: "));
        assertTrue(copied.contains("\nData folder: " + data.getPath() + "\n"));
    }

    @Test
    void opensAnIntegrationAndShowsItsState() throws Exception {
        TestSupport.twitch();
        Pref.getInstance().set("twitch.token", "streamer-token");
        pick("Integrations");
        // Open hides the settings window and connects with the token set just above.
        press("Open");
        assertFalse(frame.isShowing());
        waitFor("the connection", TwitchApi::isRunning);

        fx(() -> frame.show());
        press("Show integrations");
        // Looks among all windows for the IntegrationDialog that is showing. Its first label
        // reports the connection together with the login.
        IntegrationDialog dialog = fx(() -> (IntegrationDialog) Window.getWindows().stream().filter(window -> window instanceof IntegrationDialog && window.isShowing()).findFirst().get());
        assertEquals("Twitch: connected as streamer", fx(() -> find(dialog.getScene().getRoot(), Label.class).get(0).getText()));
        fx(() -> dialog.close());
    }

    @Test
    void startsStopsAndRemovesAPluginAndOffersPro() throws Exception {
        File folder = new File(data, "plugins/sleeper");
        folder.mkdirs();
        // A plugin is a folder holding plugin.properties with a name and a command. Here the
        // command is sleep 60, which is easy to find among child processes.
        Files.writeString(new File(folder, "plugin.properties").toPath(), "name=Sleeper\ncommand=sleep 60\n");
        pick("Plugins");
        pressLater("Start");
        answer(ButtonType.OK);
        // A running plugin is a child process of this JVM whose command ends in sleep, and
        // starting it stores enabled=true.
        waitFor("the plugin running", () -> ProcessHandle.current().children().anyMatch(process -> process.info().command().orElse("").endsWith("sleep")));
        assertTrue(Pref.getInstance().get("plugin.sleeper.enabled", "").equals("true"));

        pressLater("Stop");
        answer(ButtonType.OK);
        waitFor("the plugin ended", () -> ProcessHandle.current().children().noneMatch(process -> process.info().command().orElse("").endsWith("sleep")));

        pressLater("Remove");
        answer(ButtonType.OK);
        waitFor("the plugin removed", () -> !folder.exists());
        // Remove deletes both the plugin folder and its enabled preference.
        assertEquals(null, Pref.getInstance().get("plugin.sleeper.enabled", null));

        pressLater("Upgrade to Pro");
        // The upgrade question is answered with OK and then followed by a second dialog, which is
        // also answered.
        assertEquals("Plugins need the Pro version. Do you want to see the upgrade?", answer(ButtonType.OK));
        assertEquals("Purchases are not available in this build. Pro stays locked.", answer(ButtonType.OK));
    }

    @Test
    void backsUpRestoresAndDeletesABackup() throws Exception {
        File backups = new File(AppPaths.getBackupFolder());
        // The backup folder is emptied first, so Create backup leaves exactly one entry in it.
        FileUtils.deleteDirectory(backups);
        File notes = new File(data, "notes.txt");
        FileUtils.writeStringToFile(notes, "before", "UTF-8");
        pick("Backups");
        press("Create backup");
        File[] made = backups.listFiles();
        assertEquals(1, made.length);
        assertEquals("before", FileUtils.readFileToString(new File(made[0], "notes.txt"), "UTF-8"));
        waitFor("the backup's size", () -> {
            try {
                // The size label shows a number followed by B or KB, such as 12.5 KB.
                return fx(() -> find(section(), Label.class).stream().anyMatch(label -> label.getText().matches("[0-9.]+ (B|KB)")));
            } catch (Exception e) {
                return false;
            }
        });

        // Open folder hands the folder to the desktop's handler for folders, and the window
        // keeps answering
        File xdg = new File(System.getenv("XDG_DATA_HOME"));
        File opened = new File(xdg, "opened.txt");
        opened.delete();
        // The script writes the path it receives to a .new file and then moves that file into
        // place, so waitFor never reads a half-written file.
        FileUtils.writeStringToFile(new File(xdg, "open-folder"), "#!/bin/sh\necho \"$1\" > " + opened + ".new && mv " + opened + ".new " + opened + "\n", "UTF-8");
        new File(xdg, "open-folder").setExecutable(true);
        FileUtils.writeStringToFile(new File(xdg, "applications/open-folder.desktop"), "[Desktop Entry]\nType=Application\nName=Open folder\nExec="
                + new File(xdg, "open-folder") + " %f\nMimeType=inode/directory;\n", "UTF-8");
        // mimeapps.list makes the desktop entry the default handler for folders, so Open folder
        // runs the script with the backup's path.
        FileUtils.writeStringToFile(new File(xdg, "mimeapps.list"), "[Default Applications]\ninode/directory=open-folder.desktop\n", "UTF-8");
        pressLater("Open folder");
        answer(ButtonType.OK);
        waitFor("the folder opened", opened::isFile);
        assertEquals(made[0].getPath() + "\n", FileUtils.readFileToString(opened, "UTF-8"));

        // The note is changed after the backup was taken, so the restore has to bring back before.
        FileUtils.writeStringToFile(notes, "after", "UTF-8");
        pressLater("Restore");
        answer(ButtonType.OK);
        assertEquals("The backup is restored. Please restart the program.", answer(ButtonType.OK));
        assertEquals("before", FileUtils.readFileToString(notes, "UTF-8"));

        // The hyperlink only logs the address it opens, which the check below reads.
        fx(() -> labeled(section(), Hyperlink.class, "How to restore a backup by hand").fire());
        assertTrue(log().contains("Opening https://www.exampledeck.example/faq.php?faqId=restoring-backups"));

        pressLater("Remove");
        answer(ButtonType.OK);
        waitFor("the backup deleted", () -> !made[0].exists());

        // a backup that is gone by the time it is restored is reported as failed
        press("Create backup");
        // The new backup's folder is deleted behind the window's back, so the Restore below finds
        // nothing to restore and reports a failure.
        FileUtils.deleteDirectory(backups.listFiles()[0]);
        pressLater("Restore");
        answer(ButtonType.OK);
        assertTrue(answer(ButtonType.OK).startsWith("Restoring the backup failed."));
    }
}
