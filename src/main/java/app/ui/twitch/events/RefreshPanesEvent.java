package app.ui.twitch.events;

/**
 * Asks the panes that show Twitch data to reload.
 */
public final class RefreshPanesEvent {
    private final boolean full;

    public RefreshPanesEvent(boolean full) {
        this.full = full;
    }
}
