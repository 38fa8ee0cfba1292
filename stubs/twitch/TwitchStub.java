/*
 * Imitates the Twitch OAuth validate endpoint, a few Helix endpoints, the EventSub websocket and
 * the IRC chat websocket on local ports. Its state is one JSON object, read from a file at start
 * and changed by its calls and by its /stub/ trigger endpoints.
 */
package twitch;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.glassfish.grizzly.http.server.HttpServer;
import org.glassfish.grizzly.http.server.NetworkListener;
import org.glassfish.grizzly.websockets.DataFrame;
import org.glassfish.grizzly.websockets.WebSocket;
import org.glassfish.grizzly.websockets.WebSocketAddOn;
import org.glassfish.grizzly.websockets.WebSocketApplication;
import org.glassfish.grizzly.websockets.WebSocketEngine;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * STAND-IN for Twitch, listening on 127.0.0.1 only. It serves the calls that the program makes:
 * OAuth token validation, the Helix streams, followers, subscriptions, custom rewards and EventSub
 * subscriptions, the EventSub websocket (/ws) and the chat websocket (/chat). Its state is read from
 * twitch-data.json and changes through its calls; its own /stub/ endpoints trigger what Twitch would
 * send on its own (notifications, revocations, a closed connection).
 *
 * Start: TwitchStub [httpPort [websocketPort [dataFile]]], by default 17080, 17081 and
 * stubs/twitch/twitch-data.json.
 */
public final class TwitchStub {
    final JSONObject state;
    /** EventSub websocket sessions by session id. */
    final Map<String, WebSocket> eventSubSessions = new ConcurrentHashMap<>();
    /** EventSub subscriptions, each with its transport's session id. */
    final CopyOnWriteArrayList<JSONObject> subscriptions = new CopyOnWriteArrayList<>();
    /** Chat connections, and who has said something in which channel. */
    final Map<WebSocket, ChatConnection> chatConnections = new ConcurrentHashMap<>();
    final Set<String> chatters = ConcurrentHashMap.newKeySet();

    private final com.sun.net.httpserver.HttpServer http;
    private final HttpServer websockets = new HttpServer();
    private final EventSubApplication eventSub = new EventSubApplication();
    private final ChatApplication chat = new ChatApplication();

    private TwitchStub(int httpPort, int websocketPort, File data) throws Exception {
        state = new JSONObject(Files.readString(data.toPath()));
        http = com.sun.net.httpserver.HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
        http.createContext("/", this::handle);
        http.start();
        NetworkListener listener = new NetworkListener("twitch", "127.0.0.1", websocketPort);
        listener.registerAddOn(new WebSocketAddOn());
        websockets.addListener(listener);
        WebSocketEngine.getEngine().register("", "/ws", eventSub);
        WebSocketEngine.getEngine().register("", "/chat", chat);
        websockets.start();
    }

    public static TwitchStub start(int httpPort, int websocketPort, File data) throws Exception {
        return new TwitchStub(httpPort, websocketPort, data);
    }

    public void stop() {
        WebSocketEngine.getEngine().unregister(eventSub);
        WebSocketEngine.getEngine().unregister(chat);
        websockets.shutdownNow();
        http.stop(0);
    }

    public static void main(String[] args) throws Exception {
        int httpPort = args.length > 0 ? Integer.parseInt(args[0]) : 17080;
        int websocketPort = args.length > 1 ? Integer.parseInt(args[1]) : 17081;
        TwitchStub stub = start(httpPort, websocketPort, new File(args.length > 2 ? args[2] : "stubs/twitch/twitch-data.json"));
        System.out.println("Twitch stand-in on 127.0.0.1. Start the program with:\n  -Dtwitch.auth=http://127.0.0.1:" + httpPort + "/oauth2"
                + " -Dtwitch.api=http://127.0.0.1:" + httpPort + "/helix -Dtwitch.eventsub=ws://127.0.0.1:" + websocketPort + "/ws"
                + " -Dtwitch.chat=ws://127.0.0.1:" + websocketPort + "/chat -Dtwitch.clientId=" + stub.state.getString("client_id"));
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------- state

    JSONObject token(String token) {
        return token == null ? null : state.getJSONObject("tokens").optJSONObject(token);
    }

    JSONObject user(String id) {
        for (Object user : state.getJSONArray("users")) {
            if (((JSONObject) user).getString("id").equals(id)) {
                return (JSONObject) user;
            }
        }
        return null;
    }

    JSONObject userByLogin(String login) {
        for (Object user : state.getJSONArray("users")) {
            if (((JSONObject) user).getString("login").equalsIgnoreCase(login)) {
                return (JSONObject) user;
            }
        }
        return null;
    }

    static boolean hasScope(JSONObject token, String scope) {
        return scope == null || token.getJSONArray("scopes").toList().contains(scope);
    }

    /** The scope that a subscription type needs: the one of the longest prefix that it starts with. */
    String scopeFor(String type) {
        String found = null;
        for (String prefix : state.getJSONObject("type_scopes").keySet()) {
            if (type.startsWith(prefix) && (found == null || prefix.length() > found.length())) {
                found = prefix;
            }
        }
        return found == null ? null : state.getJSONObject("type_scopes").getString(found);
    }

    JSONArray list(String name, String broadcasterId) {
        JSONObject lists = state.getJSONObject(name);
        if (!lists.has(broadcasterId)) {
            lists.put(broadcasterId, new JSONArray());
        }
        return lists.getJSONArray(broadcasterId);
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = new HashMap<>();
            String raw = exchange.getRequestURI().getRawQuery();
            for (String pair : raw == null ? new String[0] : raw.split("&")) {
                String[] parts = pair.split("=", 2);
                query.put(parts[0], parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
            }
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            if (path.equals("/oauth2/validate")) {
                JSONObject token = authorization == null ? null : token(authorization.replaceFirst("^OAuth ", ""));
                if (token == null) {
                    reply(exchange, 401, new JSONObject().put("status", 401).put("message", "invalid access token"));
                    return;
                }
                // The expires_in value is fixed at 5000000 here, whereas Twitch reports the
                // seconds the token actually has left.
                reply(exchange, 200, new JSONObject().put("client_id", state.getString("client_id"))
                        .put("login", user(token.getString("user_id")).getString("login")).put("user_id", token.getString("user_id"))
                        .put("scopes", token.getJSONArray("scopes")).put("expires_in", 5000000));
            } else if (path.startsWith("/helix/")) {
                JSONObject token = authorization == null ? null : token(authorization.replaceFirst("^Bearer ", ""));
                if (token == null || !state.getString("client_id").equals(exchange.getRequestHeaders().getFirst("Client-Id"))) {
                    reply(exchange, 401, error(401, "Unauthorized", "Invalid OAuth token"));
                    return;
                }
                helix(exchange, path.substring(6), query, body, token);
            } else if (path.startsWith("/stub/")) {
                String type = query.getOrDefault("type", "");
                int sent = path.equals("/stub/notify") ? notify(type, body.isBlank() ? new JSONObject() : new JSONObject(body))
                        : path.equals("/stub/revoke") ? revoke(type) : closeEventSub();
                reply(exchange, 200, new JSONObject().put("sessions", sent));
            } else {
                reply(exchange, 404, error(404, "Not Found", path));
            }
        } catch (Exception e) {
            reply(exchange, 400, error(400, "Bad Request", String.valueOf(e.getMessage())));
        }
    }

    private void helix(HttpExchange exchange, String path, Map<String, String> query, String body, JSONObject token) throws IOException {
        String userId = token.getString("user_id");
        if (path.equals("/streams")) {
            JSONObject stream = state.getJSONObject("streams").optJSONObject(query.getOrDefault("user_id", ""));
            reply(exchange, 200, new JSONObject().put("data", stream == null ? new JSONArray() : new JSONArray().put(stream)));
        } else if (path.equals("/channels/followers")) {
            JSONArray followers = list("followers", query.getOrDefault("broadcaster_id", ""));
            boolean allowed = hasScope(token, "moderator:read:followers");
            reply(exchange, 200, new JSONObject().put("total", followers.length()).put("data", allowed ? followers : new JSONArray()));
        } else if (path.equals("/subscriptions") || path.equals("/channel_points/custom_rewards")) {
            String broadcasterId = query.getOrDefault("broadcaster_id", "");
            boolean subscriptions = path.equals("/subscriptions");
            if (!broadcasterId.equals(userId) || !hasScope(token, subscriptions ? "channel:read:subscriptions" : "channel:read:redemptions")) {
                reply(exchange, 401, error(401, "Unauthorized", "Missing scope or not the broadcaster's token"));
                return;
            }
            JSONArray data = list(subscriptions ? "subscriptions" : "rewards", broadcasterId);
            reply(exchange, 200, new JSONObject().put("data", data).put("total", data.length()));
        } else if (path.equals("/eventsub/subscriptions") && exchange.getRequestMethod().equals("POST")) {
            JSONObject request = new JSONObject(body);
            String type = request.getString("type");
            String sessionId = request.getJSONObject("transport").optString("session_id");
            if (!eventSubSessions.containsKey(sessionId)) {
                reply(exchange, 400, error(400, "Bad Request", "websocket transport session does not exist or has already disconnected"));
                return;
            }
            String broadcasterId = request.getJSONObject("condition").optString("broadcaster_user_id", userId);
            if (!hasScope(token, scopeFor(type)) || !broadcasterId.equals(userId)) {
                reply(exchange, 403, error(403, "Forbidden", "subscription missing proper authorization"));
                return;
            }
            JSONObject subscription = new JSONObject().put("id", UUID.randomUUID().toString()).put("status", "enabled")
                    .put("type", type).put("version", request.getString("version")).put("condition", request.getJSONObject("condition"))
                    .put("created_at", Instant.now().toString()).put("transport", request.getJSONObject("transport")).put("cost", 0);
            // Repeated requests for the same type, condition and session are all accepted and
            // stored here, whereas Twitch refuses such a duplicate subscription with 409 Conflict.
            subscriptions.add(subscription);
            // This reply carries only data and total, whereas the Twitch reply also carries
            // total_cost and max_total_cost.
            reply(exchange, 202, new JSONObject().put("data", new JSONArray().put(subscription)).put("total", subscriptions.size()));
        } else {
            reply(exchange, 404, error(404, "Not Found", path));
        }
    }

    static JSONObject error(int status, String error, String message) {
        return new JSONObject().put("error", error).put("status", status).put("message", message);
    }

    private static void reply(HttpExchange exchange, int status, JSONObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    // ---------------------------------------------------------------- EventSub

    static JSONObject message(String type, String subscriptionType) {
        JSONObject metadata = new JSONObject().put("message_id", UUID.randomUUID().toString()).put("message_type", type)
                .put("message_timestamp", Instant.now().toString());
        if (subscriptionType != null) {
            metadata.put("subscription_type", subscriptionType);
        }
        return new JSONObject().put("metadata", metadata);
    }

    /**
     * Applies the event to the state where Twitch's state would change, then sends it to every
     * session subscribed to its type. Gives the number of sessions sent to.
     */
    public synchronized int notify(String type, JSONObject event) {
        String broadcasterId = event.optString("broadcaster_user_id", "");
        if (type.equals("channel.follow")) {
            JSONArray followers = list("followers", broadcasterId);
            for (int i = followers.length(); i > 0; i--) {
                followers.put(i, followers.get(i - 1));
            }
            followers.put(0, new JSONObject().put("user_id", event.optString("user_id"))
                    .put("user_login", event.optString("user_login")).put("user_name", event.optString("user_name"))
                    .put("followed_at", event.optString("followed_at", Instant.now().toString())));
        } else if (type.equals("stream.offline")) {
            state.getJSONObject("streams").remove(broadcasterId);
        } else if (type.startsWith("channel.channel_points_custom_reward.")) {
            JSONArray rewards = list("rewards", broadcasterId);
            for (int i = rewards.length() - 1; i >= 0; i--) {
                if (rewards.getJSONObject(i).getString("id").equals(event.optString("id"))) {
                    rewards.remove(i);
                }
            }
            if (!type.endsWith(".remove")) {
                JSONObject reward = new JSONObject(event.toString()).put("broadcaster_id", broadcasterId)
                        .put("broadcaster_login", event.optString("broadcaster_user_login")).put("broadcaster_name", event.optString("broadcaster_user_name"));
                rewards.put(reward);
            }
        }
        int sent = 0;
        for (JSONObject subscription : subscriptions) {
            WebSocket session = eventSubSessions.get(subscription.getJSONObject("transport").getString("session_id"));
            if (subscription.getString("type").equals(type) && session != null && matches(subscription.getJSONObject("condition"), event)) {
                session.send(message("notification", type)
                        .put("payload", new JSONObject().put("subscription", subscription).put("event", event)).toString());
                sent++;
            }
        }
        return sent;
    }

    /** Whether each condition field that the event carries has the condition's value. */
    static boolean matches(JSONObject condition, JSONObject event) {
        for (String key : condition.keySet()) {
            if (event.has(key) && !event.optString(key).equals(condition.optString(key))) {
                return false;
            }
        }
        return true;
    }

    public synchronized int revoke(String type) {
        int sent = 0;
        for (JSONObject subscription : subscriptions) {
            WebSocket session = eventSubSessions.get(subscription.getJSONObject("transport").getString("session_id"));
            if (subscription.getString("type").equals(type)) {
                subscriptions.remove(subscription);
                if (session != null) {
                    subscription.put("status", "authorization_revoked");
                    session.send(message("revocation", type).put("payload", new JSONObject().put("subscription", subscription)).toString());
                    sent++;
                }
            }
        }
        return sent;
    }

    public int closeEventSub() {
        int closed = 0;
        for (WebSocket session : eventSubSessions.values()) {
            session.close(4000, "Internal server error");
            closed++;
        }
        return closed;
    }

    final class EventSubApplication extends WebSocketApplication {
        @Override
        public void onConnect(WebSocket socket) {
            String sessionId = UUID.randomUUID().toString();
            eventSubSessions.put(sessionId, socket);
            // This stub never sends session_keepalive messages and never closes a session that
            // makes no subscription. Twitch sends a keepalive whenever no message has gone out
            // within the advertised timeout, and it closes a connection that has no subscription
            // ten seconds after the welcome.
            socket.send(message("session_welcome", null).put("payload", new JSONObject().put("session",
                    new JSONObject().put("id", sessionId).put("status", "connected").put("keepalive_timeout_seconds", 10)
                            .put("reconnect_url", JSONObject.NULL).put("connected_at", Instant.now().toString()))).toString());
        }

        @Override
        public void onMessage(WebSocket socket, String text) {
            // clients may not send messages on EventSub
            socket.close(4001, "Client sent inbound traffic");
        }

        @Override
        public void onClose(WebSocket socket, DataFrame frame) {
            eventSubSessions.values().remove(socket);
            subscriptions.removeIf(subscription -> !eventSubSessions.containsKey(subscription.getJSONObject("transport").getString("session_id")));
        }
    }

    // ---------------------------------------------------------------- chat

    final class ChatApplication extends WebSocketApplication {
        @Override
        public void onConnect(WebSocket socket) {
            chatConnections.put(socket, new ChatConnection());
        }

        @Override
        public void onClose(WebSocket socket, DataFrame frame) {
            chatConnections.remove(socket);
        }

        @Override
        public void onMessage(WebSocket socket, String message) {
            chatConnections.get(socket).onMessage(message, socket);
        }
    }

    /** One chat connection: its login, its channels and whether it asked for tags. */
    final class ChatConnection {
        private String password;
        private JSONObject user;
        private JSONObject token;
        private boolean tags;
        private final Set<String> channels = ConcurrentHashMap.newKeySet();

        void onMessage(String message, WebSocket session) {
            for (String line : message.split("\r\n")) {
                String[] parts = line.replaceFirst("^@\\S+ ", "").split(" ", 2);
                String argument = parts.length > 1 ? parts[1] : "";
                String nick = user == null ? "*" : user.getString("login");
                if (parts[0].equals("CAP")) {
                    // Any requested capability is acknowledged here, and tags are turned on only
                    // by a request that names twitch.tv/tags. Twitch answers NAK to capabilities
                    // it does not support.
                    tags = argument.contains("twitch.tv/tags");
                    send(session, ":tmi.twitch.tv CAP * ACK " + argument.substring(argument.indexOf(':')));
                } else if (parts[0].equals("PASS")) {
                    password = argument.replaceFirst("^oauth:", "");
                } else if (parts[0].equals("NICK")) {
                    token = token(password);
                    user = token == null ? null : user(token.getString("user_id"));
                    if (user == null || !user.getString("login").equalsIgnoreCase(argument) || !hasScope(token, "chat:read")) {
                        user = null;
                        send(session, ":tmi.twitch.tv NOTICE * :Login authentication failed");
                        session.close();
                        return;
                    }
                    // Only 001 and 376 are sent after a login. Twitch also sends 002 to 004, 375
                    // and 372 before 376.
                    send(session, ":tmi.twitch.tv 001 " + argument + " :Welcome, GLHF!");
                    send(session, ":tmi.twitch.tv 376 " + argument + " :>");
                } else if (parts[0].equals("PING")) {
                    send(session, "PONG " + argument);
                } else if (user == null) {
                    send(session, ":tmi.twitch.tv NOTICE * :Improperly formatted auth");
                } else if (parts[0].equals("JOIN")) {
                    channels.add(argument.toLowerCase());
                    // A JOIN gets only this echo. Twitch follows it with the 353 and 366 names
                    // replies, and with ROOMSTATE and USERSTATE when the commands capability is
                    // on.
                    send(session, ":" + nick + "!" + nick + "@" + nick + ".tmi.twitch.tv JOIN " + argument.toLowerCase());
                } else if (parts[0].equals("PRIVMSG") && argument.contains(" :")) {
                    privmsg(session, argument.substring(0, argument.indexOf(" :")).toLowerCase(), argument.substring(argument.indexOf(" :") + 2));
                } else {
                    send(session, ":tmi.twitch.tv 421 " + nick + " " + parts[0] + " :Unknown command");
                }
            }
        }

        private void privmsg(WebSocket session, String channel, String text) {
            if (!hasScope(token, "chat:edit")) {
                send(session, ":tmi.twitch.tv NOTICE " + channel + " :You don't have permission to perform that action");
                return;
            }
            JSONObject owner = userByLogin(channel.substring(1));
            String ownerId = owner == null ? "" : owner.getString("id");
            String userId = user.getString("id");
            int months = 0;
            for (Object subscription : list("subscriptions", ownerId)) {
                if (((JSONObject) subscription).getString("user_id").equals(userId)) {
                    months = ((JSONObject) subscription).optInt("months", 1);
                }
            }
            boolean moderator = state.getJSONObject("moderators").optJSONArray(ownerId, new JSONArray()).toList().contains(userId);
            boolean first = chatters.add(channel + " " + userId);
            String badges = (userId.equals(ownerId) ? "broadcaster/1," : "") + (moderator ? "moderator/1," : "") + (months > 0 ? "subscriber/" + months : "");
            String tagText = "@badge-info=" + (months > 0 ? "subscriber/" + months : "") + ";badges=" + badges.replaceFirst(",$", "")
                    + ";color=;display-name=" + user.getString("display_name") + ";emotes=;first-msg=" + (first ? 1 : 0)
                    + ";flags=;id=" + UUID.randomUUID() + ";mod=" + (moderator ? 1 : 0) + ";room-id=" + ownerId
                    + ";subscriber=" + (months > 0 ? 1 : 0) + ";tmi-sent-ts=" + System.currentTimeMillis()
                    + ";turbo=0;user-id=" + userId + ";user-type=" + (moderator ? "mod" : "") + " ";
            String login = user.getString("login");
            String line = ":" + login + "!" + login + "@" + login + ".tmi.twitch.tv PRIVMSG " + channel + " :" + text;
            for (Map.Entry<WebSocket, ChatConnection> other : chatConnections.entrySet()) {
                ChatConnection endpoint = other.getValue();
                if (other.getKey() != session && endpoint.user != null && endpoint.channels.contains(channel)) {
                    send(other.getKey(), (endpoint.tags ? tagText : "") + line);
                }
            }
        }

        private void send(WebSocket session, String line) {
            if (session.isConnected()) {
                session.send(line);
            }
        }
    }
}
