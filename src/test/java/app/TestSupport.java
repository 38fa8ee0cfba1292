/*
 * Shared helpers for the JavaFX tests, set up once per JVM by the static block, which copies
 * stdout and stderr into an in-memory log and starts the FX toolkit, keeping it alive after
 * windows close. twitch() starts the Twitch stub once on free local ports and points the program's
 * Twitch URLs at it through system properties, so it must run before the program reads them. The
 * remaining helpers drive the UI from the test thread: fx() runs work on the FX thread and waits,
 * waitFor() polls, and the dialog and node searches build on both.
 */
package app;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Labeled;
import javafx.stage.Window;

import twitch.TwitchStub;

/**
 * The FX toolkit, dialogs, the log, and the Twitch stand-in, for the tests.
 */
public final class TestSupport {
    /**
     * Written from any thread through tee, so every access locks on it.
     */
    private static final ByteArrayOutputStream log = new ByteArrayOutputStream();
    private static TwitchStub stub;

    static {
        // Both streams are replaced once, so later output goes to the console and into the log
        // buffer.
        System.setOut(tee(System.out));
        System.setErr(tee(System.err));
        try {
            // startup throws IllegalStateException when the toolkit is already running, which is
            // treated as success.
            Platform.startup(() -> { });
        } catch (IllegalStateException started) {
            // started by another test class
        }
        // Without this, hiding the last window would end the FX platform and break later tests,
        // such as MainTest hiding the settings window.
        Platform.setImplicitExit(false);
    }

    /**
     * Each byte is appended to the buffer and passed on to the original stream; the true argument
     * makes the wrapper flush on println.
     */
    private static PrintStream tee(PrintStream stream) {
        return new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                synchronized (log) {
                    log.write(b);
                }
                stream.write(b);
            }
        }, true);
    }

    /** What the program has logged so far. */
    public static String log() {
        synchronized (log) {
            return log.toString();
        }
    }

    /** The Twitch stand-in on free ports of this machine, with the program pointed at it. */
    public static synchronized TwitchStub twitch() throws Exception {
        // Starts the stub only once per JVM; later calls return the same instance and leave the
        // properties as set.
        if (stub == null) {
            int http = freePort();
            int websocket = freePort();
            stub = TwitchStub.start(http, websocket, new File("stubs/twitch/twitch-data.json"));
            // The four properties send auth and Helix calls to the HTTP port and EventSub and chat
            // to the websocket port, all on 127.0.0.1.
            System.setProperty("twitch.auth", "http://127.0.0.1:" + http + "/oauth2");
            System.setProperty("twitch.api", "http://127.0.0.1:" + http + "/helix");
            System.setProperty("twitch.eventsub", "ws://127.0.0.1:" + websocket + "/ws");
            System.setProperty("twitch.chat", "ws://127.0.0.1:" + websocket + "/chat");
        }
        return stub;
    }

    private static int freePort() throws Exception {
        // Binding port 0 lets the system pick a free port; the socket closes at once and only the
        // number is kept.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * Queues the task on the FX thread and waits up to 20 seconds; an exception in the task comes
     * back wrapped in an ExecutionException, and called from the FX thread itself it would wait on
     * its own queued task until the timeout.
     */
    public static <T> T fx(Callable<T> task) throws Exception {
        FutureTask<T> future = new FutureTask<>(task);
        Platform.runLater(future);
        return future.get(20, TimeUnit.SECONDS);
    }

    public static void fx(Runnable task) throws Exception {
        fx(() -> {
            task.run();
            return null;
        });
    }

    public static void waitFor(String what, BooleanSupplier condition) throws Exception {
        // 200 checks 50 ms apart give about 10 seconds before the test fails.
        for (int i = 0; i < 200; i++) {
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(50);
        }
        fail("Timed out waiting for " + what);
    }

    /** Waits for the newest open dialog with that button, presses it, and gives the dialog's text. */
    public static String answer(ButtonType type) throws Exception {
        DialogPane[] found = new DialogPane[1];
        waitFor("a dialog", () -> {
            try {
                found[0] = fx(() -> {
                    DialogPane newest = null;
                    for (Window window : Window.getWindows()) {
                        // Keeps the last showing dialog in Window.getWindows() order that has the
                        // button.
                        if (window.isShowing() && window.getScene().getRoot() instanceof DialogPane && ((DialogPane) window.getScene().getRoot()).lookupButton(type) != null) {
                            newest = (DialogPane) window.getScene().getRoot();
                        }
                    }
                    return newest;
                });
            } catch (Exception e) {
                // A failed or timed-out lookup counts as not found yet, so polling goes on.
                return false;
            }
            return found[0] != null;
        });
        // The text is read before the press, while the dialog is still open.
        String text = found[0].getContentText();
        fx(() -> ((Button) found[0].lookupButton(type)).fire());
        return text;
    }

    /** The nodes of that type under the root, in order. */
    public static <T extends Node> List<T> find(Parent root, Class<T> type) {
        List<T> found = new ArrayList<>();
        // Depth-first, so a node is listed before its descendants; a Control's children here are
        // its skin's nodes.
        for (Node node : root.getChildrenUnmodifiable()) {
            if (type.isInstance(node)) {
                found.add(type.cast(node));
            }
            if (node instanceof Parent) {
                found.addAll(find((Parent) node, type));
            }
        }
        return found;
    }

    public static <T extends Labeled> T labeled(Parent root, Class<T> type, String text) {
        for (T node : find(root, type)) {
            if (text.equals(node.getText())) {
                return node;
            }
        }
        // fail always throws, so its generic return only satisfies the method's return type.
        return fail("No " + type.getSimpleName() + " '" + text + "'");
    }
}
