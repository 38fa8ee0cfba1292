package app.ui.form;

import javafx.event.EventHandler;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.input.MouseEvent;
import javafx.scene.text.Text;

final class SettingsFrame$22 implements javafx.event.EventHandler<MouseEvent> {
    private SettingsFrame frame;
    private final javafx.scene.control.TreeView treeView;

    SettingsFrame$22(SettingsFrame frame, javafx.scene.control.TreeView treeView){
        this.frame = frame;
        this.treeView = treeView;
    }

    @Override
    public final void handle(MouseEvent mouseEvent) {
        var self = this;
        // Reacts to single clicks only.
        if (mouseEvent.getClickCount() == 1) {
            var it = mouseEvent.getPickResult().getIntersectedNode();

            // && binds tighter than ||, so any Text hit passes, while a TreeCell passes only when
            // it has text. That skips empty rows.
            if ((it instanceof Text) || (it instanceof TreeCell) && ((TreeCell<String>)it).getText() != null) {
                // The selected item's value is used as a String path.
                TreeItem selectedItem = (TreeItem) self.treeView.getSelectionModel().getSelectedItem();

                if (selectedItem != null) {
                    self.frame.selectPath((String) selectedItem.getValue());
                }
            }
        }
    }
}
