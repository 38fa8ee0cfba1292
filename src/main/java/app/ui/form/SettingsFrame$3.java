/*
 * List cell that shows each string as is on a dark background; empty cells and null items drop
 * both text and style, since cells are reused for other rows.
 */
package app.ui.form;

import javafx.scene.control.ListCell;

final class SettingsFrame$3 extends ListCell<String> {
    SettingsFrame$3(SettingsFrame frame){}

    @Override
    protected final void updateItem(String item, boolean empty) {
        super.updateItem(item, empty);
        if (empty || item == null) {
            setText(null);
            setStyle(null);
        }
        else {
            setText(item);
            setStyle("-fx-background-color: #333333;");
        }
    }
}
