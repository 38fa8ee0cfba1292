/*
 * List cell that shows a CurveOption by its getName on a dark background; empty cells and null
 * items drop both text and style, since cells are reused for other rows.
 */
package app.ui.form;

import app.core.model.CurveOption;

import javafx.scene.control.ListCell;

final class SettingsFrame$18 extends ListCell<CurveOption> {
    SettingsFrame$18(SettingsFrame frame){}

    @Override
    protected final void updateItem(CurveOption item, boolean empty) {
        super.updateItem(item, empty);
        if (empty || item == null) {
            setText(null);
            setStyle(null);
        }
        else {
            setText(item.getName());
            setStyle("-fx-background-color: #333333;");
        }
    }
}
