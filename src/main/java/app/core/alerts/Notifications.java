package app.core.alerts;

import app.common.Severity;
import app.core.logging.Log;

import javafx.application.Platform;
import javafx.scene.control.Alert;

/**
 * A notice that does not wait for the user, from any thread; it is logged too.
 */
public final class Notifications {
    public static void show(Severity severity, String message) {
        if (severity == Severity.ERROR) {
            Log.getInstance().error("Notification", message);
        } else {
            Log.getInstance().info("Notification", message);
        }
        Alert.AlertType type = severity == Severity.ERROR ? Alert.AlertType.ERROR
                : severity == Severity.WARNING ? Alert.AlertType.WARNING : Alert.AlertType.INFORMATION;
        Platform.runLater(() -> new Alert(type, message).show());
    }
}
