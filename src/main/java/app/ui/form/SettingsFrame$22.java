/*
 * Handles single clicks on the settings tree by passing the value of the tree's selected item to
 * frame.selectPath. Double clicks, clicks on cells without text, and clicks made while nothing is
 * selected change nothing.
 */
package app.ui.form;

import javafx.event.EventHandler;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.input.MouseEvent;
import javafx.scene.text.Text;

final class SettingsFrame$22 implements EventHandler<MouseEvent> {
    private SettingsFrame frame;
    private final TreeView<String> treeView;

    SettingsFrame$22(SettingsFrame frame, TreeView<String> treeView){
        this.frame = frame;
        this.treeView = treeView;
    }

    @Override
    public final void handle(MouseEvent mouseEvent) {
        if (mouseEvent.getClickCount() == 1) {
            var node = mouseEvent.getPickResult().getIntersectedNode();

            // && binds tighter than ||, so a hit Text node always passes and a TreeCell passes
            // only when it has text; the path comes from the selection model, not from the clicked
            // node.
            if ((node instanceof Text) || (node instanceof TreeCell) && ((TreeCell<String>)node).getText() != null) {
                TreeItem<String> selectedItem = treeView.getSelectionModel().getSelectedItem();

                if (selectedItem != null) {
                    frame.selectPath(selectedItem.getValue());
                }
            }
        }
    }
}
