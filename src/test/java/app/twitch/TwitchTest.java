/*
 * Takes the Twitch connection through its life in a fixed order, and each test builds on the
 * tokens, stats and session that earlier tests left behind. A catch-all subscriber copies every
 * EventBus event into one queue. next(Class) and next(String) take events off that queue in order
 * and drop the ones they skip, so each test must ask for events in the order they are posted. A
 * notification is sent only once a session has subscribed to its type, which also covers the
 * session opened again after a close. Preferences stay set between tests, so a test that changes
 * the token puts streamer-token back before it ends.
 */
package app.twitch;

import static app.TestSupport.log;
import static app.TestSupport.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.TestSupport;
import app.core.stats.StatsStore;
import app.core.stats.keys.FollowerCountStat;
import app.core.stats.keys.LastFollowerStat;
import app.core.stats.keys.LastRaiderStat;
import app.core.stats.keys.RaidViewerCountStat;
import app.core.stats.keys.SubscriberCountStat;
import app.core.stats.keys.ViewerCountStat;
import app.core.utilities.Pref;
import app.services.twitch.events.ChatSettingsEvent;
import app.services.twitch.events.EventWrapper;
import app.services.twitch.events.FollowEvent;
import app.services.twitch.events.RaidEvent;
import app.services.twitch.events.TwitchDisconnectedEvent;
import app.ui.twitch.events.RefreshPanesEvent;
import app.util.EventBus;

import com.google.common.eventbus.Subscribe;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import twitch.TwitchStub;

/**
 * The Twitch connection against the Twitch stand-in, in the order in which a user meets it.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class TwitchTest {
    /**
     * Shared by all tests and set once. The revoke, closeEventSub and notify calls below steer the
     * client from the server side.
     */
    static TwitchStub stub;
    /**
     * Holds every event posted since startTwitch. Events that a next call skipped are gone from
     * it, while events no one asked for stay in it.
     */
    static final LinkedBlockingQueue<Object> events = new LinkedBlockingQueue<>();

    @BeforeAll
    static void startTwitch() throws Exception {
        stub = TestSupport.twitch();
        // Keeps the wait before reconnecting short, so the reopened session in
        // aClosedConnectionIsOpenedAnew subscribes soon.
        TwitchApi.reconnectDelay = 100;
        // A Guava subscriber whose parameter is Object is handed every posted event, whatever its
        // class.
        EventBus.getInstance().register(new Object() {
            @Subscribe
            public void on(Object event) {
                events.add(event);
            }
        });
    }

    /** The next event of that class posted on the EventBus. */
    static <T> T next(Class<T> type) throws Exception {
        // Each poll waits up to 5 seconds. The timeout starts again after every unrelated event,
        // so only 5 seconds with no events at all ends the search.
        for (Object event; (event = events.poll(5, TimeUnit.SECONDS)) != null; ) {
            if (type.isInstance(event)) {
                return type.cast(event);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** The data of the next event of that name. */
    static JSONObject next(String name) throws Exception {
        // Events of other names are dropped. getData is parsed as JSON, so the values asked for
        // here come back as strings.
        for (EventWrapper event; (event = next(EventWrapper.class)) != null; ) {
            if (event.getEventName().equals(name)) {
                return new JSONObject(event.getData());
            }
        }
        return null;
    }

    /** Sends the notification once the stand-in has a session subscribed to its type. */
    static void notify(String type, String event) throws Exception {
        // stub.notify returns how many sessions got the notification. It is retried until one did,
        // so a notification sent before the client has subscribed is not lost.
        waitFor(type + " subscribed", () -> stub.notify(type, new JSONObject(event)) > 0);
    }

    @Test
    @Order(1)
    void aTokenWithoutTheScopesIsForgottenAndNotRetried() throws Exception {
        // Disconnects first, so connect starts from nothing with a token that lacks the needed
        // scopes.
        TwitchApi.disconnect();
        Pref.getInstance().set("twitch.token", "streamer-chat-only-token");
        TwitchApi.connect();
        waitFor("the reason logged", () -> log().contains("The proper scopes are missing"));
        // The rejected token is cleared rather than kept for another try.
        assertTrue(TwitchApi.getAccessToken().isEmpty());
        waitFor("the connection stopped", () -> !TwitchApi.isRunning());
        // Leaves time for a disconnect event that must not come. The check below looks only at
        // events still left in the queue.
        Thread.sleep(500);
        assertFalse(events.stream().anyMatch(event -> event instanceof TwitchDisconnectedEvent));
    }

    @Test
    @Order(2)
    void connectsAndKeepsTheStreamFiguresAndRewards() throws Exception {
        // The main token and the chat token are stored separately, and the chat token keeps its
        // oauth: prefix.
        Pref.getInstance().set("twitch.token", "streamer-token");
        Pref.getInstance().set("twitch.chatToken", "oauth:streamer-chat-only-token");
        TwitchApi.connect();
        // connect has already marked itself running when it returns, while the stream figures
        // arrive later and are waited for.
        assertTrue(TwitchApi.isRunning());
        assertEquals("streamer", TwitchApi.getLogin());
        // Stats are kept as strings. Once the subscriber count is in, the other figures are
        // expected to be stored as well.
        waitFor("the stream figures", () -> "1".equals(StatsStore.getInstance().get(SubscriberCountStat.KEY)));
        assertEquals("42", StatsStore.getInstance().get(ViewerCountStat.KEY));
        assertEquals("2", StatsStore.getInstance().get(FollowerCountStat.KEY));
        assertEquals("Fan", StatsStore.getInstance().get(LastFollowerStat.KEY));
        // Index 1 is the second of the two rewards.
        assertEquals(2, TwitchApi.getCustomRewards().size());
        assertEquals("Song request", TwitchApi.getCustomRewards().get(1).getTitle());
        assertTrue(log().contains("Custom Rewards List updated."));
    }

    @Test
    @Order(3)
    void eachNotificationBecomesItsEventAndStats() throws Exception {
        // org.json also reads single-quoted JSON, which keeps these payloads short.
        notify("channel.follow", "{'user_id':'1004','user_login':'newfan','user_name':'NewFan','broadcaster_user_id':'1001'}");
        FollowEvent follow = next(FollowEvent.class);
        assertEquals("NewFan", follow.getUserName());
        assertEquals("newfan", follow.getData().get(EventKey.FOLLOW_USER_LOGIN.key));
        assertEquals("NewFan", StatsStore.getInstance().get(LastFollowerStat.KEY));

        // the broadcaster's own raid on another channel is no new raid
        notify("channel.raid", "{'from_broadcaster_user_id':'1001','from_broadcaster_user_login':'streamer','from_broadcaster_user_name':'Streamer',"
                + "'to_broadcaster_user_id':'2001','to_broadcaster_user_login':'raider','to_broadcaster_user_name':'Raider','viewers':5}");
        // Only this incoming raid, which names 1001 as the target, may become the RaidEvent below.
        // The outgoing raid before it must post none, or next would return that one and its name
        // and viewers would fail the checks.
        notify("channel.raid", "{'from_broadcaster_user_id':'2001','from_broadcaster_user_login':'raider','from_broadcaster_user_name':'Raider',"
                + "'to_broadcaster_user_id':'1001','to_broadcaster_user_login':'streamer','to_broadcaster_user_name':'Streamer','viewers':17}");
        RaidEvent raid = next(RaidEvent.class);
        assertEquals("ON_TWITCH_NEW_RAID_EVENT", raid.getEventName());
        assertEquals("17", raid.getData().get(EventKey.RAID_VIEWERS.key));
        assertEquals("Raider", StatsStore.getInstance().get(LastRaiderStat.KEY));
        assertEquals("17", StatsStore.getInstance().get(RaidViewerCountStat.KEY));

        // The first choice's rank field does not show up in the stored choices below. The empty
        // channel_points_voting object gives an enabled flag of 0.
        notify("channel.poll.begin", "{'id':'p1','broadcaster_user_id':'1001','title':'Pizza?','choices':[{'id':'c1','title':'Yes','votes':0,'rank':1},"
                + "{'id':'c2','title':'No','votes':0}],'bits_voting':{'is_enabled':true,'amount_per_vote':10},'channel_points_voting':{}}");
        JSONObject poll = next("PollBeginEvent");
        assertEquals("2", poll.get(EventKey.POLL_CHOICE_COUNT.key));
        assertEquals("[{\"votes\":0,\"id\":\"c1\",\"title\":\"Yes\"},{\"votes\":0,\"id\":\"c2\",\"title\":\"No\"}]", poll.get(EventKey.POLL_CHOICES.key));
        assertEquals("10", poll.get(EventKey.POLL_BITS_PER_VOTE.key));
        assertEquals("0", poll.get(EventKey.POLL_CHANNEL_POINTS_ENABLED.key));

        notify("channel.charity_campaign.donate", "{'broadcaster_user_id':'1001','charity_name':'Trees','user_name':'Fan',"
                + "'amount':{'value':1050,'decimal_places':2,'currency':'USD'}}");
        JSONObject donation = next("CharityCampaignDonationEvent");
        // A value of 1050 with 2 decimal places gives 10.5 as the amount, while the display text
        // keeps both decimals and adds the currency.
        assertEquals("10.5", donation.get(EventKey.DONATION_AMOUNT.key));
        assertEquals("10.50 USD", donation.get(EventKey.DONATION_AMOUNT_DISPLAY.key));

        notify("channel.hype_train.begin", "{'broadcaster_user_id':'1001','total':137,'progress':137,'goal':500,'level':1,'top_contributions':[],"
                + "'last_contribution':{'user_id':'1','user_login':'a','user_name':'A','type':'bits','total':50}}");
        // The last contribution is flattened to its user_id, user_login, user_name, type and total
        // joined by commas.
        assertEquals("1,a,A,bits,50", next("HypeTrainBeginEvent").get(EventKey.HYPE_TRAIN_LAST_CONTRIBUTION.key));

        notify("stream.online", "{'broadcaster_user_id':'1001','type':'live'}");
        // A type of live gives an isLive of 1. The offline notification in the next test gives 0.
        assertEquals("1", next("StreamOnlineOfflineEvent").get("isLive"));

        notify("channel.chat_settings.update", "{'broadcaster_user_id':'1001','subscriber_mode':true}");
        assertTrue(next(ChatSettingsEvent.class).isSubscriberMode());
        // The true subscriber_mode is also stored as the stat On.
        assertEquals("On", StatsStore.getInstance().get(EventKey.SUBSCRIBER_MODE.statKey));

        // revoke returns the number of subscriptions it ended. The client logs the reason together
        // with the revoked type.
        assertEquals(1, stub.revoke("channel.cheer"));
        waitFor("the revocation logged", () -> log().contains("partly be revoked: authorization_revoked -> channel.cheer"));
    }

    @Test
    @Order(4)
    void aClosedConnectionIsOpenedAnew() throws Exception {
        // Closing the one open session makes the client post TwitchDisconnectedEvent. The offline
        // notification can then only arrive once a new session has subscribed.
        assertEquals(1, stub.closeEventSub());
        assertNotNull(next(TwitchDisconnectedEvent.class));
        notify("stream.offline", "{'broadcaster_user_id':'1001'}");
        assertEquals("0", next("StreamOnlineOfflineEvent").get("isLive"));
    }

    @Test
    @Order(5)
    void aRewardChangeRefetchesTheRewards() throws Exception {
        // The reward with id r-2 is sent as disabled and paused. The checks below read the second
        // reward after the refresh event has been posted.
        notify("channel.channel_points_custom_reward.update", "{'id':'r-2','broadcaster_user_id':'1001','broadcaster_user_login':'streamer',"
                + "'broadcaster_user_name':'Streamer','title':'Song request','prompt':'Name a song','cost':500,'background_color':'#9146FF',"
                + "'is_enabled':false,'is_user_input_required':true,'is_paused':true,'is_in_stock':true,'should_redemptions_skip_request_queue':false}");
        assertNotNull(next(RefreshPanesEvent.class));
        assertFalse(TwitchApi.getCustomRewards().get(1).getEnabled());
        assertEquals("Disabled", TwitchApi.getCustomRewards().get(1).getStatusText());
    }

    @Test
    @Order(6)
    void aChatCommandReachesTheListeningChat() throws Exception {
        // Each TwitchChatSocket sends its line over chat. The listening chat logs the PRIVMSG,
        // while the JOIN line is answered and the socket then closes.
        new TwitchChatSocket("PRIVMSG #streamer :hello from a chat command");
        waitFor("the line heard", () -> log().contains("Chat streamer: hello from a chat command"));
        new TwitchChatSocket("JOIN #streamer");
        waitFor("the answer to the line, then the close", () -> log().contains("Command send and feedback, ending socket..."));

        // An unknown main token makes the chat socket fail to authenticate. The good token is put
        // back for the tests that follow.
        Pref.getInstance().set("twitch.token", "no-such-token");
        new TwitchChatSocket("PRIVMSG #streamer :never sent");
        waitFor("the refusal reported", () -> log().contains("Chat Authentication failed"));
        Pref.getInstance().set("twitch.token", "streamer-token");
    }

    @Test
    @Order(7)
    void theFifthUnauthorizedFollowSubscriptionStops() throws Exception {
        // With an expired token, each new TwitchEventSubClient tries to subscribe to follows once
        // more.
        Pref.getInstance().set("twitch.token", "expired-token");
        for (int i = 1; i <= 5; i++) {
            new TwitchEventSubClient();
            int tries = i;
            // Waits until the shared counter reaches this round's number before starting the next
            // client, so the tries are counted 1 to 5 in order.
            waitFor("follow try " + i, () -> TwitchApi.followSubscriptionTries.get() == tries);
        }
        waitFor("the stop", () -> log().contains("Unauthorized check, stop trying"));
        // After the fifth unauthorized try the client gives up without posting a disconnect event.
        // The pause leaves time for one that must not come.
        Thread.sleep(500);
        assertFalse(events.stream().anyMatch(event -> event instanceof TwitchDisconnectedEvent));
        Pref.getInstance().set("twitch.token", "streamer-token");
    }
}
