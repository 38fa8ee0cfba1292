/*
 * Opens a WebSocket chat session from its constructor, then logs in and joins the channel once the
 * session opens. It answers server PINGs, logs every incoming line, and schedules a PingTask each
 * minute on a daemon timer. After close or onClose the timer is cancelled for good, so a new
 * connection needs a new ChatClient.
 */
package app.twitch;

import app.core.logging.Log;

import java.io.IOException;
import java.net.URI;
import java.util.Timer;

import javax.websocket.ClientEndpoint;
import javax.websocket.CloseReason;
import javax.websocket.ContainerProvider;
import javax.websocket.OnClose;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.Session;

/**
 * The lasting chat connection: logs in with the chat token, joins the broadcaster's channel and
 * logs each chat message.
 */
@ClientEndpoint
public final class ChatClient {
    private final String token;
    /**
     * A daemon timer, so it never keeps the program from exiting.
     */
    private final Timer timer = new Timer(true);
    private Session session;

    public ChatClient(String token) {
        this.token = token;
        try {
            // A failure is only logged; the session then stays null and send silently drops lines.
            ContainerProvider.getWebSocketContainer().connectToServer(this, new URI(TwitchApi.chatAddress()));
        } catch (Exception e) {
            Log.getInstance().error("Twitch", "Connecting Twitch chat: " + e.getMessage());
        }
    }

    @OnOpen
    public void onOpen(Session session) {
        this.session = session;
        send("CAP REQ :twitch.tv/tags twitch.tv/commands");
        // Strips one leading oauth: prefix, so "oauth:abc" and "abc" both send PASS oauth:abc.
        send("PASS oauth:" + token.replaceFirst("^oauth:", ""));
        send("NICK " + TwitchApi.getLogin());
        send("JOIN #" + TwitchApi.getLogin());
        timer.schedule(new PingTask(this), 60000L, 60000L);
    }

    @OnMessage
    public void onMessage(String message) {
        // One frame may hold several CRLF-separated lines; "PING :x" is answered with "PONG :x".
        for (String line : message.split("\r\n")) {
            if (line.startsWith("PING :")) {
                send("PONG :" + line.substring(6));
            } else if (line.contains(" PRIVMSG #")) {
                ChatMessage chat = ChatMessage.parse(line);
                if (chat != null) {
                    Log.getInstance().info("Twitch", "Chat " + chat.getUser() + ": " + chat.getMessage());
                }
            } else {
                Log.getInstance().info("Twitch", "Twitch Chat: " + line);
            }
        }
    }

    @OnClose
    public void onClose(Session session, CloseReason reason) {
        Log.getInstance().info("Twitch", "Twitch chat closed: " + reason.getReasonPhrase());
        timer.cancel();
        this.session = null;
    }

    public void send(String line) {
        // The field is read once into a local, so an onClose that nulls it between the check and
        // the send cannot cause a null dereference.
        Session current = session;
        if (current != null) {
            current.getAsyncRemote().sendText(line);
        }
    }

    void close() {
        timer.cancel();
        try {
            if (session != null) {
                session.close();
            }
        } catch (IOException e) {
            // closed already
        }
    }
}
