/*
 * Builds the settings window, a frameless stage whose left tree picks one of the names in sections
 * and whose center pane refresh() rebuilds from scratch for the current path. reload() first
 * recreates the General input fields from the saved preferences and refills the two token text
 * fields, then calls refresh(); setPath() changes the section and also ends in refresh(). Edits
 * flow from the controls into the InputField values and the token fields, and applyChanges()
 * writes them back to the preferences. Button and mouse actions go to the SettingsFrame$N handler
 * objects, and a RefreshPanesEvent from the bus ends in a task queued on the FX thread.
 */
package app.ui.form;

import app.common.Severity;
import app.core.alerts.Notifications;
import app.core.media.config.Defaults;
import app.core.media.player.AudioPlayer;
import app.core.model.CurveOption;
import app.core.model.DataEntry;
import app.core.storage.AppPaths;
import app.core.storage.sync.SyncManager;
import app.core.utilities.Pref;
import app.frames.Messages;
import app.integrations.common.Integration;
import app.integrations.common.Integrations;
import app.plugins.Plugin;
import app.plugins.PluginManager;
import app.twitch.CustomReward;
import app.twitch.TwitchApi;
import app.ui.twitch.events.RefreshPanesEvent;
import app.util.EventBus;
import app.util.UiHelper;

import com.google.common.eventbus.Subscribe;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.StageStyle;

/**
 * The settings window: the sections in a tree on the left, the selected one on the right, a
 * header bar to drag it by, and Apply at the bottom. Its handlers are the SettingsFrame$N classes.
 */
public final class SettingsFrame extends javafx.stage.Stage {
    /**
     * The order sets the tree's rows and the index setPath selects; each name must also match a
     * branch in refresh() and, lowercased, a "SettingsFrame.section_" message key, e.g. "Backups"
     * gives "SettingsFrame.section_backups".
     */
    static final String[] sections = {"General", "Twitch", "Integrations", "Plugins", "Backups", "System"};

    /**
     * The address that the Backups section's hyperlink passes to its handler together with the
     * link text.
     */
    static final String helpLink = "https://www.exampledeck.example/faq.php?faqId=restoring-backups";

    final SettingsFrame stage = this;
    /**
     * Kept across refreshes; the System section replaces its items each time it is shown, so the
     * rows reflect the values at that moment.
     */
    final ListView<DataEntry> dataList = new ListView<>();
    /**
     * Holds the access token; the same node is moved into each new Twitch pane, so text typed here
     * survives switching sections until reload() overwrites it.
     */
    final TextField tokens = new TextField();
    /**
     * Holds the chat token, read from the "twitch.chatToken" preference by reload() and saved
     * back, trimmed, by applyChanges().
     */
    final TextField tokenLinks = new TextField();
    double dragOffsetX;
    double dragOffsetY;

    /**
     * The General section's inputs, rebuilt by reload(); their order is the row order in that
     * pane.
     */
    private final ArrayList<InputField> fields = new ArrayList<>();
    /**
     * The root item is hidden, so the section items appear as top-level rows.
     */
    private final TreeView<String> tree = new TreeView<>(new TreeItem<>(""));
    private final BorderPane root = new BorderPane();
    /**
     * The section refresh() shows; it starts at "General", the first name in sections.
     */
    private String path = sections[0];

    public SettingsFrame() {
        // Without a system title bar, the header built below carries the title, the close button
        // and the mouse press and drag handlers.
        initStyle(StageStyle.UNDECORATED);
        setTitle(Messages.getString("SettingsFrame.title"));

        for (String section : sections) {
            tree.getRoot().getChildren().add(new TreeItem<>(section));
        }
        tree.setShowRoot(false);
        tree.setPrefWidth(160);
        // Row 0 is "General", matching the initial path.
        tree.getSelectionModel().select(0);
        tree.setOnMouseClicked(new SettingsFrame$22(this, tree));

        Label title = new Label(Messages.getString("SettingsFrame.title"));
        Region gap = new Region();
        HBox.setHgrow(gap, Priority.ALWAYS);
        Button close = new Button(Messages.getString("General.close"));
        close.setOnAction(new SettingsFrame$20(this));
        HBox header = new HBox(8, title, gap, close);
        header.setStyle("-fx-padding: 6; -fx-background-color: #222222;");
        header.setOnMousePressed(new SettingsFrame$12(this));
        header.setOnMouseDragged(new SettingsFrame$19(this));

        Button apply = new Button(Messages.getString("SettingsFrame.apply"));
        apply.setOnAction(new SettingsFrame$21(this));
        HBox bottom = new HBox(apply);
        bottom.setStyle("-fx-padding: 6; -fx-alignment: center-right;");

        // dark, as the list cells of the combo boxes are
        root.setStyle("-fx-base: #3c3f41; -fx-background: #2b2b2b; -fx-control-inner-background: #333333;");
        root.setTop(header);
        root.setLeft(tree);
        root.setBottom(bottom);

        Scene scene = new Scene(root, 760, 480);
        scene.setOnKeyPressed(new SettingsFrame$1(this));
        setScene(scene);

        // Registers this window so the bus calls onRefreshPanes for each posted RefreshPanesEvent.
        EventBus.getInstance().register(this);
        // The SettingsFrame$23 task runs on the FX thread after the constructor returns and after
        // any tasks queued before it.
        Platform.runLater(new SettingsFrame$23(this));
    }

    @Subscribe
    public void onRefreshPanes(RefreshPanesEvent event) {
        // Guava delivers events on the posting thread, which need not be the FX thread, so the
        // work is queued with Platform.runLater.
        Platform.runLater(new SettingsFrame$16(this));
    }

    /**
     * Hands the link to UiHelper.openUrl, which opens it on its own thread so the caller does not
     * wait for the browser.
     */
    static void openLink(String link) {
        UiHelper.openUrl(link);
    }

    /**
     * Shows the section picked in the tree.
     */
    void selectPath(String section) {
        setPath(section);
    }

    /**
     * Shows the named section; an empty path shows the current one again.
     */
    void setPath(String section) {
        // A name missing from sections still becomes the path; indexOf then gives -1 and refresh()
        // matches no branch, showing only the heading label.
        if (!section.isEmpty()) {
            path = section;
        }
        tree.getSelectionModel().select(Arrays.asList(sections).indexOf(path));
        refresh();
    }

    /**
     * Reads the saved settings anew, then shows the current section.
     */
    void reload() {
        // Clearing first keeps repeated reloads from adding a second copy of each field.
        fields.clear();
        fields.add(new InputFieldBuilder().setType(InputType.TYPE_COMBOBOX)
                .setTitle(Messages.getString("SettingsFrame.audio_device"))
                .setItems(AudioPlayer.listMixerNames())
                .setValue(Pref.getInstance().get("audio.device", ""))
                .setValidator(value -> "".equals(value) || AudioPlayer.listMixerNames().contains(value) ? 0 : 1)
                .setOnError(code -> Notifications.show(Severity.ERROR, Messages.getString("SettingsFrame.msg_no_such_device")))
                .setOnAccept(value -> Pref.getInstance().set("audio.device", (String) value))
                .build());
        // Starts from the first curve, so fadeCurves must not be empty; the loop then takes the
        // last option whose value equals Defaults.defaultCurve, e.g. with the default at 5 the
        // option whose value is 5.
        CurveOption curve = AudioPlayer.fadeCurves.get(0);
        for (CurveOption option : AudioPlayer.fadeCurves) {
            if (option.getValue() == Defaults.defaultCurve) {
                curve = option;
            }
        }
        fields.add(new InputFieldBuilder().setType(InputType.TYPE_CURVE_COMBOBOX)
                .setTitle(Messages.getString("SettingsFrame.default_curve"))
                .setItems2(AudioPlayer.fadeCurves)
                .setValue(curve)
                .setOnAccept(value -> {
                    // Updates the in-memory default as well as the preference, so code reading
                    // Defaults.defaultCurve sees the change without a reload.
                    Defaults.defaultCurve = ((CurveOption) value).getValue();
                    Pref.getInstance().set("audio.curve", String.valueOf(Defaults.defaultCurve));
                })
                .build());
        // Refills both token fields from their current sources, discarding any unapplied edits in
        // them.
        tokens.setText(TwitchApi.getAccessToken());
        tokenLinks.setText(Pref.getInstance().get("twitch.chatToken", ""));
        refresh();
    }

    /**
     * Shows the current section as it stands.
     */
    void refresh() {
        // A fresh pane every time, so nothing from the previous section is left over; its controls
        // are rebuilt from the current field values, unsaved edits included.
        VBox pane = new VBox(8);
        pane.setStyle("-fx-padding: 12;");
        pane.getChildren().add(new Label(Messages.getString("SettingsFrame.section_" + path.toLowerCase())));
        if (path.equals("General")) {
            for (InputField field : fields) {
                // Each row's control comes from buildInput, which writes edits back into its
                // field.
                pane.getChildren().add(new HBox(8, new Label(field.getTitle()), buildInput(field)));
            }
        } else if (path.equals("Twitch")) {
            Button authorize = new Button(Messages.getString("SettingsFrame.get_token"));
            authorize.setOnAction(new SettingsFrame$13(this));
            Button chatToken = new Button(Messages.getString("SettingsFrame.get_chat_token"));
            chatToken.setOnAction(new SettingsFrame$14(this));
            pane.getChildren().addAll(new Label(Messages.getString("SettingsFrame.access_token")), new HBox(8, tokens, authorize),
                    new Label(Messages.getString("SettingsFrame.chat_token")), new HBox(8, tokenLinks, chatToken),
                    new Label(Messages.getString("SettingsFrame.custom_rewards")));
            // Each reward shows as its title with the cost in parentheses, e.g. "Hydrate (500)",
            // followed by a status label whose getStatusColor() value becomes its -fx-text-fill.
            for (CustomReward reward : TwitchApi.getCustomRewards()) {
                Label status = new Label(reward.getStatusText());
                status.setStyle("-fx-text-fill: " + reward.getStatusColor() + ";");
                pane.getChildren().add(new HBox(8, new Label(reward.getTitle() + " (" + reward.getCost() + ")"), status));
            }
        } else if (path.equals("Integrations")) {
            for (Integration integration : Integrations.getIntegrations()) {
                Button open = new Button(Messages.getString("SettingsFrame.open"));
                open.setOnAction(new SettingsFrame$10(this, integration));
                pane.getChildren().add(new HBox(8, new Label(integration.getName()), open));
            }
            Button state = new Button(Messages.getString("SettingsFrame.show_integrations"));
            state.setOnAction(new SettingsFrame$11(this));
            pane.getChildren().add(state);
        } else if (path.equals("Plugins")) {
            for (Plugin plugin : PluginManager.getInstance().getPlugins()) {
                Button toggle = new Button(Messages.getString(plugin.isEnabled() ? "SettingsFrame.plugin_revoke_btn" : "SettingsFrame.plugin_allow_btn"));
                toggle.setOnAction(new SettingsFrame$24(this, plugin, toggle));
                Button remove = new Button(Messages.getString("SettingsFrame.remove"));
                remove.setOnAction(new SettingsFrame$25(this, plugin));
                pane.getChildren().add(new HBox(8, new Label(plugin.getName()), toggle, remove));
            }
            Button upgrade = new Button(Messages.getString("SettingsFrame.pro_upgrade"));
            upgrade.setOnAction(new SettingsFrame$2(this));
            pane.getChildren().add(upgrade);
        } else if (path.equals("Backups")) {
            Button create = new Button(Messages.getString("SettingsFrame.create_backup"));
            create.setOnAction(new SettingsFrame$4(this));
            pane.getChildren().add(create);
            // listFiles gives null when the backup folder is missing or cannot be read, and then
            // no backup rows are added; plain files in the folder are left out.
            File[] backups = new File(AppPaths.getBackupFolder()).listFiles(File::isDirectory);
            if (backups != null) {
                // File sorts by path name; folders named by UiHelper.createBackup carry a
                // year-first timestamp, so they come out oldest first.
                Arrays.sort(backups);
                for (File backup : backups) {
                    // Starts as "..."; the folder and this label go to a SettingsFrame$5 task on
                    // its own thread, one per backup, so building the pane does not wait on it.
                    Label size = new Label("...");
                    new Thread(new SettingsFrame$5(this, backup, size)).start();
                    Button open = new Button(Messages.getString("SettingsFrame.open_folder"));
                    open.setOnAction(new SettingsFrame$6(this, backup));
                    Button restore = new Button(Messages.getString("SettingsFrame.restore"));
                    restore.setOnAction(new SettingsFrame$7(this, backup));
                    Button delete = new Button(Messages.getString("SettingsFrame.remove"));
                    delete.setOnAction(new SettingsFrame$8(this, backup));
                    pane.getChildren().add(new HBox(8, new Label(backup.getName()), size, open, restore, delete));
                }
            }
            Hyperlink help = new Hyperlink(Messages.getString("SettingsFrame.restore_manually"));
            help.setOnAction(new SettingsFrame$15(this, help.getText(), helpLink));
            pane.getChildren().add(help);
        } else if (path.equals("System")) {
            // setAll replaces the previous rows; the OS row joins name, version and architecture
            // with spaces, and the audio row lists the mixer names separated by commas.
            dataList.getItems().setAll(new DataEntry("Java", System.getProperty("java.version")),
                    new DataEntry("JavaFX", System.getProperty("javafx.runtime.version")),
                    new DataEntry("OS", System.getProperty("os.name") + " " + System.getProperty("os.version") + " " + System.getProperty("os.arch")),
                    new DataEntry("Data folder", AppPaths.getDataFolder()),
                    new DataEntry("Backup folder", AppPaths.getBackupFolder()),
                    new DataEntry("Audio devices", String.join(", ", AudioPlayer.listMixerNames())));
            Button copy = new Button(Messages.getString("SettingsFrame.copy"));
            copy.setOnAction(new SettingsFrame$9(this));
            pane.getChildren().addAll(dataList, copy);
        }
        root.setCenter(pane);
    }

    /**
     * Picks the control by field type: a combo box of strings, a combo box of CurveOption values,
     * or otherwise a text field; each listener copies every change into the field.
     */
    private Node buildInput(InputField field) {
        if (field.getType() == InputType.TYPE_COMBOBOX) {
            ComboBox<String> box = new ComboBox<>();
            // The raw ArrayList cast reinterprets the field's item list as strings without a check
            // at this point.
            box.getItems().addAll((ArrayList<String>) (ArrayList) field.getItems());
            box.setCellFactory(list -> new SettingsFrame$3(this));
            box.setButtonCell(new SettingsFrame$17(this));
            box.setValue((String) field.getValue());
            box.valueProperty().addListener((observable, oldValue, newValue) -> field.setValue(newValue));
            return box;
        }
        if (field.getType() == InputType.TYPE_CURVE_COMBOBOX) {
            ComboBox<CurveOption> box = new ComboBox<>();
            box.getItems().addAll((ArrayList<CurveOption>) (ArrayList) field.getItems());
            box.setCellFactory(list -> new SettingsFrame$18(this));
            // The same cell class renders both the list rows and the closed box, so a curve looks
            // alike in both.
            box.setButtonCell(new SettingsFrame$18(this));
            box.setValue((CurveOption) field.getValue());
            box.valueProperty().addListener((observable, oldValue, newValue) -> field.setValue(newValue));
            return box;
        }
        // String.valueOf turns a null value into the text "null".
        TextField text = new TextField(String.valueOf(field.getValue()));
        text.textProperty().addListener((observable, oldValue, newValue) -> field.setValue(newValue));
        return text;
    }

    /**
     * A field whose value is empty cannot be compared or saved.
     */
    boolean isValid() {
        // Returns false at the first field with a null value; with no fields it returns true.
        for (InputField field : fields) {
            if (field.getValue() == null) {
                return false;
            }
        }
        return true;
    }

    /**
     * Commits each changed field, saves the tokens and writes the preferences.
     */
    void applyChanges() {
        for (InputField field : fields) {
            // Only fields reporting a change are committed, so accept actions do not run for
            // untouched values.
            if (field.isModified()) {
                field.commit();
            }
        }
        // Both tokens are trimmed before saving, e.g. " abc " is stored as "abc"; this method does
        // not call isValid() itself.
        Pref.getInstance().set("twitch.token", tokens.getText().trim());
        Pref.getInstance().set("twitch.chatToken", tokenLinks.getText().trim());
        // Called last, once all the preference writes above are done.
        SyncManager.getInstance().update();
    }
}
