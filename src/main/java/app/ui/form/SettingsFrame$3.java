package app.ui.form;

import javafx.scene.control.ListCell;

final class SettingsFrame$3 extends ListCell<String> {
    SettingsFrame$3(SettingsFrame frame){}

    @Override
    protected final void updateItem(String item, boolean empty) {
        var cell = this;
        super.updateItem(item, empty);
        if (empty || item == null) {
            cell.setText(null);
            cell.setStyle(null);
        }
        else {
            // super.updateItem must run first. Cells are reused, so empty cells must clear both
            // text and style.
            cell.setText(item);
            cell.setStyle("-fx-background-color: #333333;");
        }
    }
}
