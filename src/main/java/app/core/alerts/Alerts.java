/*
 * Shows blocking JavaFX alerts and hands the answer back to whichever thread asked, by running the
 * dialog through a FutureTask on the FX thread.
 */
package app.core.alerts;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;

/**
 * Modal questions and messages; each waits for the user's answer, from any thread.
 */
public final class Alerts {
    public static boolean confirm(String message) {
        // A dialog closed without pressing a button counts as Cancel and gives false.
        return onFxThread(() -> new Alert(Alert.AlertType.CONFIRMATION, message).showAndWait().orElse(ButtonType.CANCEL) == ButtonType.OK);
    }

    public static void inform(String message) {
        onFxThread(() -> new Alert(Alert.AlertType.INFORMATION, message).showAndWait());
    }

    private static <T> T onFxThread(Callable<T> task) {
        FutureTask<T> future = new FutureTask<>(task);
        // On the FX thread the task runs in place, because posting it and then waiting would block
        // that thread forever.
        if (Platform.isFxApplicationThread()) {
            future.run();
        } else {
            Platform.runLater(future);
        }
        try {
            return future.get();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
