/*
 * A single shared instance whose update writes the preferences file through Pref.
 */
package app.core.storage.sync;

import app.core.logging.Log;
import app.core.utilities.Pref;

import java.io.IOException;

public final class SyncManager {
    private static final SyncManager instance = new SyncManager();

    public static SyncManager getInstance() {
        return instance;
    }

    /**
     * Writes the preferences to disk.
     */
    public void update() {
        // A failed write is only logged, so callers get no exception and cannot tell that it
        // failed.
        try {
            Pref.getInstance().save();
        } catch (IOException e) {
            Log.getInstance().error("Preferences", "Cannot save the preferences: " + e.getMessage());
        }
    }
}
