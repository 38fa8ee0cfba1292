/*
 * Sums the sizes of all regular files under one folder and shows the total in a label, formatted
 * by ByteFormat.
 */
package app.ui.form;

import app.util.ByteFormat;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javafx.application.Platform;
import javafx.scene.control.Label;

final class SettingsFrame$5 implements Runnable {
    private final File folder;
    private final Label label;

    SettingsFrame$5(SettingsFrame frame, File file, Label label){
        this.folder = file;
        this.label = label;
    }

    @Override
    public final void run() {
        long size = 0L;

        // try-with-resources closes the walk's stream; if Files.walk throws IOException, the trace
        // is printed and size stays 0, so the label shows a formatted zero.
        try (var paths = Files.walk(folder.toPath())) {
            // Sum up the size of all files in the folder
            size = paths.map(path -> path.toFile()).filter(file -> file.isFile()).mapToLong(file -> file.length()).sum();
        }
        catch (IOException e) {
            e.printStackTrace();
        }

        final long finalSize = size;
        // The copy in a final local is needed because size is reassigned and so cannot be captured
        // by the lambda; runLater runs the label update on the JavaFX thread.
        Platform.runLater(() -> { label.setText(ByteFormat.format(finalSize));});
    }
}
