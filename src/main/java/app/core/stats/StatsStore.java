package app.core.stats;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The stream figures kept while the program runs, each under its stat key.
 */
public final class StatsStore {
    private static final StatsStore instance = new StatsStore();

    private final ConcurrentHashMap<String, String> values = new ConcurrentHashMap<>();

    public static StatsStore getInstance() {
        return instance;
    }

    public void set(String key, String value) {
        values.put(key, value);
    }

    public String get(String key) {
        return values.get(key);
    }
}
