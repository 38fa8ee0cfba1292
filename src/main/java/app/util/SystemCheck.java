package app.util;

import java.awt.EventQueue;

import javafx.application.Platform;

public final class SystemCheck {
    /**
     * Set with -Dapp.audio.disabled=true.
     */
    public static boolean isAudioDisabled() {
        return Boolean.getBoolean("app.audio.disabled");
    }

    /**
     * The JavaFX application thread, or AWT's event dispatch thread.
     */
    public static boolean isEventThread() {
        return Platform.isFxApplicationThread() || EventQueue.isDispatchThread();
    }
}
