package app.ui.form;

import app.core.model.DataEntry;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.util.Iterator;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

final class SettingsFrame$9 implements javafx.event.EventHandler<ActionEvent> {
    private SettingsFrame frame;

    SettingsFrame$9(SettingsFrame frame){
        this.frame = frame;
    }

    @Override
    public final void handle(ActionEvent event) {
        var self = this;
        String data = "Example Deck desktop data: \n\n";

        DataEntry entry;

        // The loop's update step appends after each body, so each entry adds "key: value\n". For
        // example, key "os" with value "x" adds "os: x\n".
        for(Iterator iterator = self.frame.dataList.getItems().iterator(); iterator.hasNext(); data = data + entry.getKey() + ": " + entry.getValue() + "\n") {
            entry = (DataEntry)iterator.next();
        }

        var selection = new StringSelection(data);
        Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
        // The selection is also passed as clipboard owner.
        clipboard.setContents(selection, selection);
    }
}
