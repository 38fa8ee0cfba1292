/*
 * Gathers three UI chores. createBackup copies the data folder into a timestamped subfolder of the
 * backup folder on the calling thread, reporting failure through the log and a notification.
 * runTask moves a job onto a new thread and shows a wait cursor on the scene until the job ends.
 * openUrl logs the address and hands it to the system browser from a new thread, logging any error
 * instead of throwing.
 */
package app.util;

import app.common.Severity;
import app.core.alerts.Notifications;
import app.core.logging.Log;
import app.core.storage.AppPaths;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import javafx.application.Platform;
import javafx.scene.Cursor;
import javafx.scene.Scene;
import javafx.stage.Window;

import org.apache.commons.io.FileUtils;

public final class UiHelper {
    /**
     * Copies the data folder into a new dated folder of the backup folder.
     */
    public static void createBackup(Window owner) {
        // The folder name is "backup-" plus the time as yyyy-MM-dd_HH-mm-ss, to the second and
        // year first, so names sort by time.
        File target = new File(AppPaths.getBackupFolder(), "backup-" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss")));
        try {
            // Creating the data folder first means a missing one is copied as an empty folder
            // rather than making copyDirectory fail.
            FileUtils.forceMkdir(new File(AppPaths.getDataFolder()));
            FileUtils.copyDirectory(new File(AppPaths.getDataFolder()), target);
            Log.getInstance().info("Backup", "Backup created in " + target);
        } catch (IOException e) {
            Log.getInstance().error("Backup", "Backup failed: " + e.getMessage());
            Notifications.show(Severity.ERROR, "Creating the backup failed: " + e.getMessage());
        }
    }

    /**
     * Runs the task off the FX thread, with a wait cursor on the scene meanwhile.
     */
    public static void runTask(Scene scene, Runnable task) {
        scene.setCursor(Cursor.WAIT);
        new Thread(() -> {
            try {
                task.run();
            } finally {
                // In finally so the cursor comes back even when the task throws, and through
                // runLater because the scene belongs to the FX thread.
                Platform.runLater(() -> scene.setCursor(Cursor.DEFAULT));
            }
        }).start();
    }

    /**
     * Opens the address in the system browser.
     */
    public static void openUrl(String url) {
        Log.getInstance().info("Browser", "Opening " + url);
        new Thread(() -> {
            try {
                // Any failure, a malformed address included, is logged rather than thrown, since
                // this runs on its own thread.
                Desktop.getDesktop().browse(new URI(url));
            } catch (Exception e) {
                Log.getInstance().error("Browser", "Cannot open " + url + ": " + e.getMessage());
            }
        }).start();
    }
}
