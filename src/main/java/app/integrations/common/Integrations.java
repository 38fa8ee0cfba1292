package app.integrations.common;

import app.twitch.TwitchApi;

import java.util.List;

/**
 * The program's integrations.
 */
public final class Integrations {
    public static final String TWITCH = "twitch";

    private static final List<Integration> integrations = List.of(new Integration(TWITCH, "Twitch"));

    public static List<Integration> getIntegrations() {
        return integrations;
    }

    /**
     * Starts the integration's connection with the saved token, off the calling thread.
     */
    public static void open(String id) {
        if (TWITCH.equals(id)) {
            new Thread(TwitchApi::connect).start();
        }
    }
}
