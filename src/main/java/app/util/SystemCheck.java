package app.util;

import java.awt.EventQueue;

public final class SystemCheck {
    /**
     * Set with -Dapp.audio.disabled=true.
     */
    public static boolean isAudioDisabled() {
        return Boolean.getBoolean("app.audio.disabled");
    }

    public static boolean isEventThread() {
        return EventQueue.isDispatchThread();
    }
}
