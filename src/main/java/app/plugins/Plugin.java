/*
 * Wraps one plugin folder. Its descriptor is read once at construction, and its enabled flag lives
 * in Pref under the folder name. Each object tracks at most one child process. The expected order
 * is start, then stop to ask the process to end, then forceClose to wait and, if needed, kill it.
 */
package app.plugins;

import app.core.logging.Log;
import app.core.utilities.Pref;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;

/**
 * A plugin: a folder under the data folder's plugins/ whose plugin.properties gives its name and
 * the command that runs it in that folder.
 */
public final class Plugin {
    private final File folder;
    private final Properties descriptor = new Properties();
    private Process process;

    Plugin(File folder) {
        this.folder = folder;
        // A missing or unreadable descriptor is logged and left empty, so the name falls back to
        // the folder name and the command is empty.
        try (Reader reader = new FileReader(new File(folder, "plugin.properties"))) {
            descriptor.load(reader);
        } catch (IOException e) {
            Log.getInstance().error("Plugins", "Cannot read the plugin in " + folder + ": " + e.getMessage());
        }
    }

    public String getId() {
        return folder.getName();
    }

    public String getName() {
        return descriptor.getProperty("name", getId());
    }

    public boolean isEnabled() {
        return Pref.getInstance().isPluginEnabled(getId());
    }

    /**
     * This changes only memory; the flag reaches disk when the preferences are saved.
     */
    public void setEnabled(boolean enabled) {
        Pref.getInstance().setPluginEnabled(getId(), enabled);
    }

    public synchronized void start() {
        // A second start while the process is alive does nothing; once it has exited, a new
        // process replaces it.
        if (process != null && process.isAlive()) {
            return;
        }
        try {
            // The command is split on runs of whitespace with no quoting, so "java -jar p.jar"
            // runs java with two arguments; the process starts in the plugin folder and shares
            // this program's console streams.
            process = new ProcessBuilder(descriptor.getProperty("command", "").trim().split("\\s+")).directory(folder).inheritIO().start();
            Log.getInstance().info("Plugins", "Started " + getName());
        } catch (IOException e) {
            Log.getInstance().error("Plugins", "Cannot start " + getName() + ": " + e.getMessage());
        }
    }

    public synchronized void stop() {
        if (process != null) {
            process.destroy();
        }
    }

    /**
     * Kills the process if it has not ended within two seconds of stop.
     */
    synchronized void forceClose() {
        try {
            // Waits up to two seconds for stop to take effect before killing the process; if
            // interrupted while waiting, it kills at once.
            if (process != null && !process.waitFor(2, TimeUnit.SECONDS)) {
                process.destroyForcibly();
            }
        } catch (InterruptedException e) {
            process.destroyForcibly();
        }
    }

    public void uninstall() {
        try {
            FileUtils.deleteDirectory(folder);
        } catch (IOException e) {
            Log.getInstance().error("Plugins", "Cannot remove " + folder + ": " + e.getMessage());
        }
    }
}
