/*
 * Restores a backup folder over the application's data folder. It stops all plugins, force closes
 * those still running and stops the services, then deletes the data folder and copies the backup
 * into its place, logging each step. On success the user is told that the restore is done. A
 * failed delete or copy ends in the outer handler, which logs an error and shows an error
 * notification.
 */
package app.ui.form;

import app.common.Severity;
import app.core.alerts.Alerts;
import app.core.alerts.Notifications;
import app.core.logging.Log;
import app.core.storage.AppPaths;
import app.frames.Messages;
import app.plugins.PluginManager;
import app.util.ServiceManager;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

final class SettingsFrame$7$1 implements Runnable {
    private final File backupFolder;

    SettingsFrame$7$1(SettingsFrame$7 handler, File file) {
        this.backupFolder = file;
    }

    @Override
    public final void run() {
        File folder = new File(AppPaths.getDataFolder());

        try {
            Log.getInstance().info("Auto-Backup", "Stopping plugins...");
            // Everything is halted before the data folder is deleted, and no later step here
            // restarts any of it, even when the restore fails.
            PluginManager.getInstance().stopAll();
            Log.getInstance().info("Auto-Backup", "Force close not stopped plugins...");
            PluginManager.getInstance().forceCloseAll();
            ServiceManager.getInstance().stopAll();
            Log.getInstance().info("Auto-Backup", "Delete current data folder...");
            // If this throws, the copy is never tried and the data folder may already be partly
            // removed.
            FileUtils.deleteDirectory(folder);
            Log.getInstance().info("Auto-Backup", "Restore backup to data folder...");

            try {
                FileUtils.copyDirectory(backupFolder, folder);
            }
            catch (Exception e) {
                Log.getInstance().info("Auto-Backup", "Restore backup failed: " + e.getMessage());
                Log.getInstance().info("Auto-Backup", "Restore backup failed: Try to restore the backup manually, more information check https://www.exampledeck.example/faq.php?faqId=restoring-backups");
                // Wrapping keeps the cause and sends every copy failure, checked or unchecked, to
                // the outer IOException handler, after the manual-restore hint has been logged.
                throw new IOException(e.getMessage(), e);
            }

            // The user is told that the restore finished and a restart is needed; a failed copy
            // is reported below instead.
            Alerts.inform(Messages.getString("SettingsFrame.backup_is_restored_tp_will_be_closed_please_restart"));
        }
        catch (IOException e) {
            Log.getInstance().error("Auto-Backup", "Backup failed: " + e.getMessage());
            Notifications.show(Severity.ERROR, "Restoring the backup failed. Please try again. If it fails again, visit our websites FAQ for a guide to restore the backup manually.");
        }
    }
}
