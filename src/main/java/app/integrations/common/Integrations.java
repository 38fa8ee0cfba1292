package app.integrations.common;

import app.twitch.TwitchApi;

import java.util.List;
import java.util.concurrent.CompletableFuture;

/**
 * The program's integrations.
 */
public final class Integrations {
    public static final String TWITCH = "twitch";

    private static final List<Integration> integrations = List.of(new Integration(TWITCH, "Twitch"));

    private static volatile CompletableFuture<Void> opening = CompletableFuture.completedFuture(null);

    public static List<Integration> getIntegrations() {
        return integrations;
    }

    /**
     * Starts the integration's connection with the saved token, off the calling thread.
     */
    public static void open(String id) {
        if (TWITCH.equals(id)) {
            opening = CompletableFuture.runAsync(TwitchApi::connect);
        }
    }

    /**
     * Completes once the last integration that open() started has connected or failed.
     */
    public static CompletableFuture<Void> opening() {
        return opening;
    }
}
