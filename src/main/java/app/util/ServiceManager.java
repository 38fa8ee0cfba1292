package app.util;

import java.util.ArrayList;

/**
 * The background services that the start set going, each with the task that stops it.
 */
public final class ServiceManager {
    private static final ServiceManager instance = new ServiceManager();

    private final ArrayList<Runnable> stoppers = new ArrayList<>();

    public static ServiceManager getInstance() {
        return instance;
    }

    public synchronized void add(Runnable stopper) {
        stoppers.add(stopper);
    }

    public synchronized void stopAll() {
        for (Runnable stopper : stoppers) {
            stopper.run();
        }
        stoppers.clear();
    }
}
