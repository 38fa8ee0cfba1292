package app.ui.form;

import app.util.ByteFormat;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javafx.application.Platform;
import javafx.scene.control.Label;

final class SettingsFrame$5 implements Runnable {
    private final File folder;
    private final javafx.scene.control.Label label;

    SettingsFrame$5(SettingsFrame frame, File file, javafx.scene.control.Label label){
        this.folder = file;
        this.label = label;
    }

    @Override
    public final void run() {
        var self = this;
        long size = 0L;

        try (var paths = Files.walk(self.folder.toPath())) {
            // Sum up the size of all files in the folder
            size = paths.map(path -> {return path.toFile();}).filter(file -> {return file.isFile();}).mapToLong(file -> {return file.length();}).sum();
        }
        catch (IOException exception) {
            IOException e = exception;
            e.printStackTrace();
        }

        // Copied into a final local so the lambda can capture it.
        final long finalSize = size;
        // The label is updated on the FX thread, since this may run elsewhere.
        Platform.runLater(() -> { self.label.setText(ByteFormat.format(finalSize));});
    }
}
