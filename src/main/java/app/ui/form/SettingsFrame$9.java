/*
 * Copies the frame's data list to the system clipboard as plain text: a fixed header and a blank
 * line, then one line per entry in list order.
 */
package app.ui.form;

import app.core.model.DataEntry;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

final class SettingsFrame$9 implements EventHandler<ActionEvent> {
    private SettingsFrame frame;

    SettingsFrame$9(SettingsFrame frame){
        this.frame = frame;
    }

    @Override
    public final void handle(ActionEvent event) {
        String data = "Example Deck desktop data: \n\n";

        // Each entry adds "key: value\n". For example, key "os" with value "x" adds "os: x\n".
        for (DataEntry entry : frame.dataList.getItems()) {
            data = data + entry.getKey() + ": " + entry.getValue() + "\n";
        }

        var selection = new StringSelection(data);
        Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
        // The selection is also passed as the clipboard owner, since StringSelection implements
        // ClipboardOwner; an empty list still copies the header.
        clipboard.setContents(selection, selection);
    }
}
