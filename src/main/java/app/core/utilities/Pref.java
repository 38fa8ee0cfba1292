/*
 * Holds the preferences in one lazily created Properties object, which loads the file when first
 * requested. After that, get, set and remove change only memory, and save writes everything back,
 * creating the data folder if needed. Plugin flags live under keys of the form
 * plugin.<id>.enabled.
 */
package app.core.utilities;

import app.core.logging.Log;
import app.core.storage.AppPaths;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.Properties;

/**
 * The saved preferences: prefs.properties in the data folder.
 */
public final class Pref {
    private static Pref instance;

    private final Properties values = new Properties();

    /**
     * A missing file leaves the preferences empty; a read error is logged and start-up continues
     * with whatever was loaded.
     */
    private Pref() {
        File file = getFile();
        if (file.isFile()) {
            try (Reader reader = new FileReader(file)) {
                values.load(reader);
            } catch (IOException e) {
                Log.getInstance().error("Preferences", "Cannot read " + file + ": " + e.getMessage());
            }
        }
    }

    /**
     * Synchronized so that two threads asking at the same moment cannot each build and load their
     * own copy.
     */
    public static synchronized Pref getInstance() {
        if (instance == null) {
            instance = new Pref();
        }
        return instance;
    }

    private static File getFile() {
        return new File(AppPaths.getDataFolder(), "prefs.properties");
    }

    public String get(String key, String defaultValue) {
        return values.getProperty(key, defaultValue);
    }

    public void set(String key, String value) {
        values.setProperty(key, value);
    }

    public void remove(String key) {
        values.remove(key);
    }

    /**
     * A missing key, or any value other than true in any letter case, reads as false: "TRUE" is
     * enabled, "yes" is not.
     */
    public boolean isPluginEnabled(String id) {
        return Boolean.parseBoolean(get("plugin." + id + ".enabled", "false"));
    }

    public void setPluginEnabled(String id, boolean enabled) {
        set("plugin." + id + ".enabled", String.valueOf(enabled));
    }

    public void removePlugin(String id) {
        remove("plugin." + id + ".enabled");
    }

    /**
     * Writes the preferences to the data folder.
     */
    public synchronized void save() throws IOException {
        File file = getFile();
        file.getParentFile().mkdirs();
        try (Writer writer = new FileWriter(file)) {
            values.store(writer, null);
        }
    }
}
