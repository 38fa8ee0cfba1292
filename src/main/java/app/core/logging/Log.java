package app.core.logging;

/**
 * The program's log: one line a call with level and tag; errors go to stderr.
 */
public final class Log {
    private static final Log instance = new Log();

    public static Log getInstance() {
        return instance;
    }

    public void info(String tag, String message) {
        System.out.println("INFO  [" + tag + "] " + message);
    }

    public void warn(String tag, String message) {
        System.out.println("WARN  [" + tag + "] " + message);
    }

    public void error(String tag, String message) {
        System.err.println("ERROR [" + tag + "] " + message);
    }
}
