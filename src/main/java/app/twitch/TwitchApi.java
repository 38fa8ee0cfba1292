/*
 * Holds the Twitch connection state in static fields and drives it. checkConnection validates the
 * saved token and learns the login, user id and client id that every Helix call then uses. connect
 * starts the EventSub client, a stats poller, an optional chat client and a rewards fetch. A
 * TwitchDisconnectedEvent arriving through the EventBus reopens only EventSub, after
 * reconnectDelay, as long as disconnect has not cleared the running flag. Helix results are
 * returned as raw JSON text, and the ids they need stay empty until a validation succeeds.
 */
package app.twitch;

import app.common.Severity;
import app.core.action.base.ResultCallback;
import app.core.alerts.Notifications;
import app.core.logging.Log;
import app.core.storage.sync.SyncManager;
import app.core.utilities.Pref;
import app.services.twitch.events.TwitchDisconnectedEvent;
import app.util.EventBus;
import app.util.ServiceManager;

import com.google.common.eventbus.Subscribe;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.websocket.DeploymentException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Twitch's OAuth and Helix calls, and the start of the Twitch connection. Each address is a
 * system property whose default is Twitch's own.
 */
public final class TwitchApi {
    public static final AtomicInteger followSubscriptionTries = new AtomicInteger();

    public static final String[] pollChoiceFields = {"id", "title", "votes", "channel_points_votes", "bits_votes"};
    public static final String[] predictionOutcomeFields = {"id", "title", "color", "users", "channel_points", "top_predictors"};

    /**
     * The scopes that the EventSub subscriptions, the Helix calls and the chat need.
     */
    static final String[] scopes = {"bits:read", "channel:moderate", "channel:read:ads", "channel:read:charity",
            "channel:read:goals", "channel:read:hype_train", "channel:read:polls", "channel:read:predictions",
            "channel:read:redemptions", "channel:read:subscriptions", "moderator:read:followers",
            "moderator:read:shoutouts", "user:read:chat", "chat:read", "chat:edit"};

    /**
     * One shared client for every OAuth and Helix request.
     */
    private static final HttpClient http = HttpClient.newHttpClient();

    /**
     * Set by a successful checkConnection and kept through later failures; empty until then.
     */
    private static volatile String login = "";
    private static volatile String broadcasterId = "";
    private static volatile String clientId = "";
    /**
     * Replaced as a whole by fetchCustomRewards, so a reader sees either the old list or the new
     * one.
     */
    private static volatile List<CustomReward> customRewards = new ArrayList<>();
    private static volatile boolean running = false;

    /**
     * The pause before a closed EventSub connection is opened anew, in milliseconds.
     */
    static long reconnectDelay = 2000L;

    /**
     * Created on the first connect only and left running as a daemon across disconnects.
     */
    private static StatsPoller statsPoller;
    private static volatile TwitchEventSubClient eventSubClient;
    private static ChatClient chatClient;

    static {
        // Registers an instance so that onDisconnected receives disconnect events; this happens
        // when the class is first used.
        EventBus.getInstance().register(new TwitchApi());
    }

    private TwitchApi() {
    }

    /**
     * Each address reads its system property on every call, so a changed property applies from the
     * next request on.
     */
    static String authAddress() {
        return System.getProperty("twitch.auth", "https://id.twitch.tv/oauth2");
    }

    static String apiAddress() {
        return System.getProperty("twitch.api", "https://api.twitch.tv/helix");
    }

    static String eventSubAddress() {
        return System.getProperty("twitch.eventsub", "wss://eventsub.wss.twitch.tv/ws");
    }

    static String chatAddress() {
        return System.getProperty("twitch.chat", "wss://irc-ws.chat.twitch.tv:443");
    }

    public static String getAccessToken() {
        return Pref.getInstance().get("twitch.token", "");
    }

    public static String getLogin() {
        return login;
    }

    public static String getBroadcasterId() {
        return broadcasterId;
    }

    public static List<CustomReward> getCustomRewards() {
        return customRewards;
    }

    /**
     * Running from connect() until disconnect(), or until the EventSub client stops itself.
     */
    public static boolean isRunning() {
        // All three conditions must hold: a client that stopped itself reads as not running even
        // while the flag is still set.
        return running && eventSubClient != null && !eventSubClient.isStopped();
    }

    /**
     * The address of Twitch's authorization page for this app (-Dtwitch.clientId), asking for every
     * scope that the connection needs.
     */
    public static String getToken() {
        // URLEncoder turns the spaces between scopes into + and colons into %3A, so "bits:read
        // chat:read" becomes bits%3Aread+chat%3Aread; without -Dtwitch.clientId the client_id is
        // empty.
        return authAddress() + "/authorize?response_type=token&client_id=" + System.getProperty("twitch.clientId", "")
                + "&redirect_uri=" + URLEncoder.encode("http://localhost", StandardCharsets.UTF_8)
                + "&scope=" + URLEncoder.encode(String.join(" ", scopes), StandardCharsets.UTF_8);
    }

    /**
     * Validates the saved token, and learns its login, user id and client id.
     */
    public static boolean checkConnection() {
        try {
            HttpResponse<String> response = http.send(HttpRequest.newBuilder(URI.create(authAddress() + "/validate"))
                    .header("Authorization", "OAuth " + getAccessToken()).build(), HttpResponse.BodyHandlers.ofString());
            // The body is parsed before the status is checked, so a non-JSON reply throws and is
            // reported as a validation failure.
            JSONObject json = new JSONObject(response.body());
            // Only a 200 updates the stored identity; on failure the previous login and ids stay.
            if (response.statusCode() == 200) {
                login = json.getString("login");
                broadcasterId = json.getString("user_id");
                clientId = json.getString("client_id");
                return true;
            }
            Log.getInstance().error("Twitch", "The Twitch token is not valid: " + json.optString("message", response.body()));
        } catch (Exception e) {
            Log.getInstance().error("Twitch", "Cannot validate the Twitch token: " + e.getMessage());
        }
        return false;
    }

    public static void reportError(String message) {
        Log.getInstance().error("Twitch", message);
        Notifications.show(Severity.ERROR, message);
    }

    /**
     * Forgets the saved token.
     */
    public static void invalidateToken() {
        // Removes the token from memory, then saves the preferences so that it is gone from disk
        // too.
        Pref.getInstance().remove("twitch.token");
        SyncManager.getInstance().update();
    }

    /**
     * Sends the saved token as a Bearer token along with the client id learned at validation; with
     * no body the request is a GET, and with one it is a JSON POST.
     */
    private static HttpResponse<String> send(String path, String body) throws IOException, InterruptedException {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(apiAddress() + path))
                .header("Authorization", "Bearer " + getAccessToken())
                .header("Client-Id", clientId);
        if (body != null) {
            request.header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(body));
        }
        return http.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * The response body as JSON text; a failed connection gives an error object too.
     */
    private static String helix(String path, String body) {
        try {
            return send(path, body).body();
        } catch (Exception e) {
            // A failure to reach Twitch gives an object with error, a status of 0 and the
            // exception message (the text null if there is none), so callers get JSON instead of
            // an exception.
            return new JSONObject().put("error", "Connection failed").put("status", 0).put("message", String.valueOf(e.getMessage())).toString();
        }
    }

    public static String getStreamInfo() {
        return helix("/streams?user_id=" + broadcasterId, null);
    }

    public static String getFollowers() {
        return helix("/channels/followers?broadcaster_id=" + broadcasterId, null);
    }

    public static String getSubscriptions() {
        return helix("/subscriptions?broadcaster_id=" + broadcasterId, null);
    }

    public static String createSubscription(String sessionId, String type, String version, JSONObject condition) {
        // Asks Twitch to deliver the given event type over the WebSocket session with this id.
        JSONObject body = new JSONObject().put("type", type).put("version", version).put("condition", condition)
                .put("transport", new JSONObject().put("method", "websocket").put("session_id", sessionId));
        return helix("/eventsub/subscriptions", body.toString());
    }

    /**
     * Fetches the channel's custom rewards and keeps them.
     */
    public static void fetchCustomRewards(ResultCallback callback) {
        try {
            HttpResponse<String> response = send("/channel_points/custom_rewards?broadcaster_id=" + broadcasterId, null);
            // A non-JSON body throws here, before the status check, and reaches onError with code
            // 0.
            JSONObject json = new JSONObject(response.body());
            if (response.statusCode() != 200) {
                callback.onError(response.statusCode(), json.optString("message", response.body()), null);
                return;
            }
            // The list is built separately and swapped in only after every reward has parsed, so a
            // failure keeps the previous rewards.
            ArrayList<CustomReward> rewards = new ArrayList<>();
            JSONArray data = json.getJSONArray("data");
            for (int i = 0; i < data.length(); i++) {
                rewards.add(CustomReward.fromJson(data.getJSONObject(i)));
            }
            customRewards = rewards;
            callback.onSuccess();
        } catch (Exception e) {
            callback.onError(0, e.getMessage(), null);
        }
    }

    /**
     * Starts the connection with the saved token: EventSub, the stats, the chat and the rewards.
     */
    public static synchronized void connect() {
        // A second call while running does nothing, and an invalid token leaves every field
        // untouched.
        if (isRunning() || !checkConnection()) {
            return;
        }
        // Clears any stopped EventSub client or chat session left from an earlier run before new
        // ones start.
        disconnect();
        running = true;
        if (statsPoller == null) {
            statsPoller = new StatsPoller();
            // A daemon thread, so the poller does not keep the program alive after the window
            // closes.
            statsPoller.setDaemon(true);
            statsPoller.start();
        }
        openEventSub();
        String chatToken = Pref.getInstance().get("twitch.chatToken", "");
        // Chat starts only when a separate chat token has been saved.
        if (!chatToken.isEmpty()) {
            chatClient = new ChatClient(chatToken);
        }
        fetchCustomRewards(new RewardsUpdateCallback());
        ServiceManager.getInstance().add(TwitchApi::disconnect);
    }

    private static synchronized void openEventSub() {
        try {
            // On a DeploymentException the field keeps its previous client.
            eventSubClient = new TwitchEventSubClient();
        } catch (DeploymentException e) {
            // the client has logged it
        }
    }

    static synchronized void disconnect() {
        // Cleared first, so a reconnect thread that wakes afterwards sees it and does not reopen
        // EventSub.
        running = false;
        if (eventSubClient != null) {
            eventSubClient.stop();
        }
        if (chatClient != null) {
            chatClient.close();
        }
    }

    @Subscribe
    public void onDisconnected(TwitchDisconnectedEvent event) {
        // Waits on a new thread rather than the one delivering the event; with the default 2000
        // ms, EventSub reopens two seconds after it closed.
        if (running) {
            new Thread(() -> {
                try {
                    Thread.sleep(reconnectDelay);
                } catch (InterruptedException e) {
                    return;
                }
                // Checked again after the pause, since disconnect may have run in the meantime; an
                // interrupt abandons the reconnect.
                if (running) {
                    openEventSub();
                }
            }).start();
        }
    }
}
