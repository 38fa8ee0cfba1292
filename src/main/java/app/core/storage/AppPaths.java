package app.core.storage;

import java.io.File;

public final class AppPaths {
    /**
     * The data folder: -Dapp.data, or ExampleDeck/data under the user's home.
     */
    public static String getDataFolder() {
        return System.getProperty("app.data", System.getProperty("user.home") + File.separator + "ExampleDeck" + File.separator + "data");
    }

    /**
     * Beside the data folder, never inside it, since a restore deletes the data folder.
     */
    public static String getBackupFolder() {
        return getDataFolder() + "-backups";
    }
}
