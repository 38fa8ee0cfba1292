package app.core.media.config;

/**
 * Holds shared defaults; curve ids unknown to createCurve fade linearly.
 */
public final class Defaults {

    // Fade curve id 2: exponential
    public static int defaultCurve = 2;

}
