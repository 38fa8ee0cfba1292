/*
 * Tracks plugins by folder name in a map that only grows. Each scan adds new entries or reuses
 * existing ones, so stopAll and forceCloseAll also reach plugins whose folders have since been
 * removed.
 */
package app.plugins;

import app.core.storage.AppPaths;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

public final class PluginManager {
    private static final PluginManager instance = new PluginManager();

    private final LinkedHashMap<String, Plugin> plugins = new LinkedHashMap<>();

    public static PluginManager getInstance() {
        return instance;
    }

    /**
     * The plugins installed in the data folder, each the same object for as long as it stays.
     */
    public synchronized List<Plugin> getPlugins() {
        // Keeps only entries that hold a plugin.properties file; listFiles gives null when the
        // plugins folder is missing, which yields an empty list.
        File[] folders = new File(AppPaths.getDataFolder(), "plugins").listFiles(folder -> new File(folder, "plugin.properties").isFile());
        LinkedHashMap<String, Plugin> found = new LinkedHashMap<>();
        if (folders != null) {
            // Sorted by path, so plugins are listed and started in file-path order.
            Arrays.sort(folders);
            for (File folder : folders) {
                // Reusing the known object keeps its process reference, so a plugin that was
                // started can still be stopped.
                found.put(folder.getName(), plugins.containsKey(folder.getName()) ? plugins.get(folder.getName()) : new Plugin(folder));
            }
        }
        plugins.putAll(found);
        return new ArrayList<>(found.values());
    }

    public void startEnabled() {
        for (Plugin plugin : getPlugins()) {
            if (plugin.isEnabled()) {
                plugin.start();
            }
        }
    }

    public synchronized void stopAll() {
        for (Plugin plugin : plugins.values()) {
            plugin.stop();
        }
    }

    /**
     * Each plugin waits up to two seconds in turn, so three plugins that ignore stop can delay the
     * exit by six seconds.
     */
    public synchronized void forceCloseAll() {
        for (Plugin plugin : plugins.values()) {
            plugin.forceClose();
        }
    }
}
