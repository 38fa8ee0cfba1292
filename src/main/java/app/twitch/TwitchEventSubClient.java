/*
 * Keeps one WebSocket connection to the Twitch EventSub service, subscribes the broadcaster's
 * channel to a fixed list of event types when the welcome message supplies a session id, and turns
 * each notification into an EventData map posted on the application's EventBus. The constructor
 * connects, and the container then calls onOpen, onMessage, onError and onClose on this same
 * instance. onMessage routes by metadata.message_type to the welcome, revocation and notification
 * handlers, and handleNotification routes again by subscription type to the per-event builders.
 * The sessionId stored by handleWelcome must exist before any subscribe call, because every
 * subscription request carries it. The stopped flag is shared by stop(), the subscription error
 * paths and onClose, and it decides whether a close posts a TwitchDisconnectedEvent so that the
 * owner reconnects.
 */
package app.twitch;

import app.services.twitch.events.ChatSettingsEvent;
import app.services.twitch.events.EventWrapper;
import app.services.twitch.events.FollowEvent;
import app.services.twitch.events.RaidEvent;
import app.services.twitch.events.TwitchDisconnectedEvent;
import app.core.logging.Log;
import app.core.data.EventData;
import app.core.data.JsonListValue;
import app.core.stats.StatsStore;
import app.core.stats.keys.LastFollowerStat;
import app.core.stats.keys.LastRaiderStat;
import app.core.stats.keys.RaidViewerCountStat;
import app.util.EventBus;

import java.io.IOException;
import java.net.URI;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.StringJoiner;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.websocket.ClientEndpoint;
import javax.websocket.CloseReason;
import javax.websocket.ContainerProvider;
import javax.websocket.DeploymentException;
import javax.websocket.OnClose;
import javax.websocket.OnError;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.WebSocketContainer;

import org.json.JSONArray;
import org.json.JSONObject;

@ClientEndpoint
public final class TwitchEventSubClient
{
    /**
     * Holds the id from the welcome message. It starts as the empty string and is sent with every
     * subscription request, so subscribing only works after handleWelcome has stored a real id.
     */
    private String 		sessionId;
    /**
     * Set by onOpen and cleared by closeSession. It is null before the connection opens and after
     * any close made through this class.
     */
    private Session 	session;

    // to indicate that it has to shut down completely and do not have to reconnect
    // for instance if the twitch token becomes invalid
    private 	AtomicBoolean stopped;

    /**
     * Connects at once, inside the constructor. Only a DeploymentException leaves it, after being
     * logged. Any other Exception or Error is logged and swallowed, so construction then returns
     * normally and the "done" line is still logged.
     */
    public TwitchEventSubClient() throws DeploymentException
    {
        this.sessionId = "";
        // Created before connecting because callbacks such as onClose can run as soon as a
        // connection exists, and onClose reads this flag. False means a close should ask the owner
        // for a reconnect.
        this.stopped = new AtomicBoolean(false);

        Log.getInstance().info("Twitch", "Start Twitch EventSub websocket...");

        try
        {
            WebSocketContainer container;

            container = ContainerProvider.getWebSocketContainer();
            // The value is in milliseconds, so 300000 is five minutes of allowed idle time for
            // sessions this container creates. It is set before connectToServer so the new session
            // picks it up.
            container.setDefaultMaxSessionIdleTimeout(300000);
            // Passing this makes the instance itself the annotated endpoint, so the container's
            // callbacks update this object's session and sessionId fields. The address comes from
            // TwitchApi.
            container.connectToServer(this, new URI(TwitchApi.eventSubAddress()));
        }
        catch (DeploymentException theException)
        {
            Log.getInstance().error("Twitch", "Connecting Twitch EventSub WebSocket: " + theException.getMessage());
            // Rethrown so the caller learns that no connection was made. This is the only
            // exception type that leaves the constructor.
            throw theException;
        }
        catch (Exception theException)
        {
            // Any other Exception is only logged and construction finishes. That includes a
            // URISyntaxException from a malformed address or an IOException from connectToServer.
            Log.getInstance().error("Twitch", "Twitch PubSub WebSocket execption error: " + theException.getMessage());
        }
        catch (Error theError)
        {
            // Errors thrown while connecting are logged here rather than propagated, so the
            // constructor still returns.
            Log.getInstance().error("Twitch", "Twitch PubSub WebSocket error: " + theError.getMessage());
        }

        Log.getInstance().info("Twitch", "Start Twitch EventSub websocket... done!");
    }

    /**
     * Called by the container once the handshake completes. Keeping the session lets closeSession
     * close it later from stop or from the subscription error paths.
     */
    @OnOpen
    public void onOpen(final Session theSession)
    {
        Log.getInstance().info("Twitch", "Twitch EventSub connection opened...");

        this.session = theSession;
    }

    /**
     * Only logs the throwable's message. No field changes here and no reconnect is started. Any
     * close that follows arrives separately through onClose.
     */
    @OnError
    public void onError(final Session theSession, final Throwable theThrowable)
    {
        Log.getInstance().info("Twitch", "Twitch EventSub error: " + theThrowable.getMessage());
    }

    /**
     * Logs a readable explanation for close codes 4000 to 4007 and the raw code and phrase for any
     * other code. It then posts a disconnect event unless the client was stopped.
     */
    @OnClose
    public void onClose(final Session theSession, final CloseReason theCloseReason)
    {
        // getCode gives the numeric close code. Codes 4000 to 4007 get their own message, and
        // every other code falls to the default branch.
        switch (theCloseReason.getCloseCode().getCode())
        {
            case 4000:
                Log.getInstance().info("Twitch", "EventSub Closed (4000) - Twitch Server issues (" + theCloseReason.getReasonPhrase() + ")");
                break;

            case 4001:
                Log.getInstance().info("Twitch", "EventSub Closed (4001) - Twitch received custom messages which is not allowed. (" +
                        theCloseReason.getReasonPhrase() + ")");
                break;

            case 4002:
                Log.getInstance().info("Twitch", "EventSub Closed (4002) - Twitch did not receive ping pong commmunication. (" +
                        theCloseReason.getReasonPhrase() + ")");
                break;

            case 4003:
                Log.getInstance().info("Twitch", "EventSub Closed (4003) - Twitch did not receive subscription within timeframe. (" +
                        theCloseReason.getReasonPhrase() + ")");
                break;

            case 4004:
                Log.getInstance().info("Twitch", "EventSub Closed (4004) - This connection has been disconnected within the reconnect procedure. (" +
                        theCloseReason.getReasonPhrase() + ")");
                break;

            case 4005:
                // transient network timeout
                Log.getInstance().info("Twitch", "EventSub Closed (4005) - Transient network timeout. (" +
                        theCloseReason.getReasonPhrase() + ")");
                break;

            case 4006:
                // transient network error
                Log.getInstance().info("Twitch", "EventSub Closed (4006) - Transient network error. (" +
                        theCloseReason.getReasonPhrase() + ")");
                break;

            case 4007:
                // invalid reconnect
                Log.getInstance().info("Twitch", "EventSub Closed (4007) - Reconnect URL is invalid. (" +
                        theCloseReason.getReasonPhrase() + ")");
                break;

            // Any other code reaches this branch, including standard WebSocket codes such as 1000
            // or 1006. It logs the close code object and the reason phrase on two separate lines.
            default:
                Log.getInstance().info("Twitch", "Twitch EventSub closing: " + theCloseReason.getCloseCode());
                Log.getInstance().info("Twitch", "Twitch EventSub closing: " + theCloseReason.getReasonPhrase());
        }

        // Every close reaches this check, whatever the code. The switch above only logs, and this
        // flag alone decides about reconnecting. stop(), a 403 subscription reply and the fifth
        // 401 on the follow subscription all set the flag before closing, so those closes post
        // nothing.
        if (!this.stopped.get())
        {
            // let main Twitch client handle the reconnect
            EventBus.getInstance().post(new TwitchDisconnectedEvent());
        }
    }

    /**
     * Closes the stored session, if there is one, and forgets it. An IOException from close is
     * dropped and the field is cleared either way, so calling this twice, or before onOpen, does
     * nothing more. Closing leads the container to call onClose, which is why each caller here
     * sets stopped first.
     */
    private void closeSession()
    {
        try
        {
            if (this.session != null)
            {
                this.session.close();
            }
        }
        catch (IOException ignore)
        {
        }

        this.session = null;
    }

    /**
     * Ends this connection for good: no reconnect follows.
     */
    void stop()
    {
        // Set before closing because the close below leads to onClose. That callback must already
        // see the flag so that it skips posting TwitchDisconnectedEvent.
        this.stopped.set(true);
        this.closeSession();
    }

    /**
     * Lets the owner tell a client ended by stop or by a subscription failure from one whose close
     * will post a disconnect event.
     */
    boolean isStopped()
    {
        return this.stopped.get();
    }

    /**
     * handle EventSub message
     */
    @OnMessage
    public void onMessage(final String theMessage)
    {
        PayloadJson     thePayload;
        JSONObject      theMetaData;

        // The routing below reads only the metadata object. Each handler receives the whole
        // wrapper and pulls out the payload part itself.
        thePayload = new PayloadJson(theMessage);

        theMetaData = null;

        // optJSONObject returns null when metadata is not an object, so theMetaData also stays
        // null in that case.
        if (thePayload.has("metadata"))
        {
            theMetaData = thePayload.optJSONObject("metadata");
        }
        // When there is no metadata the selector becomes "error", which matches no case, so the
        // message is dropped without a log. Metadata without message_type gives the empty string
        // and is dropped the same way, as is any unlisted message type.
        switch (theMetaData != null ? theMetaData.optString("message_type", "") : "error")
        {
            case "session_welcome":
                this.handleWelcome(thePayload);
                break;

            case "session_keepalive":
                // nothing to do
                break;

            case "session_reconnect":
                // reconnect is not handled here
                break;

            case "revocation":
                // Revocations are only logged. The revoked subscription is not requested again,
                // and the connection stays open.
                this.handleRevocation(thePayload);
                break;

            case "notification":
                // Notifications carry the actual channel events. Only these reach EventBus
                // listeners, apart from the disconnect event posted by onClose.
                this.handleNotification(thePayload);
                break;
        }
    }

    /**
     * Shorthand for the common condition that names only the broadcaster. The broadcaster id is
     * read from TwitchApi on each call rather than kept here.
     */
    private void subscribe(final String theType, final String theVersion)
    {
        this.subscribe(theType, theVersion, new JSONObject().put("broadcaster_user_id", TwitchApi.getBroadcasterId()));
    }

    /**
     * Send subscription request to Twitch Server
     */
    private void subscribe(final String theType, final String theVersion, final JSONObject theCondition)
    {
        String	theResult;

        // The request sends this client's session id together with the type, version and
        // condition. The returned text is parsed below as a JSON object. Text that does not parse
        // ends in the catch and is logged, while an exception thrown by createSubscription itself
        // is outside the try.
        theResult = TwitchApi.createSubscription(this.sessionId, theType, theVersion, theCondition);

        try
        {
            JSONObject theJsonObj;

            theJsonObj = new JSONObject(theResult);

            // Only a reply with an error key counts as a failure. Any other reply is taken as
            // success, and nothing is logged for it.
            if (theJsonObj.has("error"))
            {
                int				theStatus;

                // A reply without a status reads as 0, which falls to the generic branch at the
                // end.
                theStatus = theJsonObj.optInt("status", 0);

                if (theStatus == 403)
                {
                    // this failed with a forbidden status
                    // it means we need to reconnect to the twitch api to get proper scopes to be able
                    // to subscribe!
                    TwitchApi.invalidateToken();

                    // Logged at error level so the user sees why events stopped. The steps around
                    // this line invalidate the token, set stopped and close the session, in that
                    // order.
                    Log.getInstance().error("Twitch", "Could not subscribe to '" + theType +
                                    "'. The proper scopes are missing in the connection details. " +
                                    "Please re-authenticate with Twitch in the settings.");

                    // sets error so no auto reconnect will happen in onClose
                    this.stopped.set(true);

                    // close session
                    this.closeSession();

                    // Returning ends only this call, and handleWelcome goes on with the next
                    // subscribe. If that one also gets a 403, the flag is set again and
                    // closeSession finds the session already cleared, so it does nothing.
                    return;
                }
                else if (theStatus == 401)
                {
                    // Only the follow subscription counts 401 responses. A 401 for any other type
                    // is logged, and the remaining subscriptions are still attempted.
                    if (theType.equalsIgnoreCase("channel.follow"))
                    {
                        int theTryCount;

                        // followSubscriptionTries is a static counter on TwitchApi, shared by
                        // every instance of this client, and nothing in this class resets it. Each
                        // 401 on the follow type adds one to it.
                        theTryCount = TwitchApi.followSubscriptionTries.incrementAndGet();
                        Log.getInstance().info("Twitch", "Subscription Failed, Unauthorized, try count: " + theTryCount);

                        // Example: the counts 1 to 4 only log, but the fifth 401 makes theTryCount
                        // 5, which is above 4, so the client stops and closes.
                        if (theTryCount > 4)
                        {
                            Log.getInstance().info("Twitch", "Unauthorized check, stop trying");
                            // Same order as the 403 path: the flag is set first and the session
                            // closed after, so onClose posts no disconnect event.
                            this.stopped.set(true);

                            // close session
                            this.closeSession();
                        }
                    }
                    else
                    {
                        // The error is logged and this call ends. The client stays open and the
                        // remaining subscriptions go ahead.
                        Log.getInstance().error("Twitch", "Could not subscribe to '" + theType + "': Unauthorized");
                    }
                }
                else
                {
                    // Other statuses log the reply's error and message fields, with "-" for either
                    // one that is missing. The client stays open.
                    Log.getInstance().error("Twitch", "Could not subscribe to '" + theType + "': (" +
                            theJsonObj.optString("error", "-") + ") " +
                            theJsonObj.optString("message", "-"));
                }
            }
        }
        catch (Exception error)
        {
            // Catches replies that fail to parse and exceptions raised while reading them. The
            // failure is logged, and the next subscribe in handleWelcome still runs.
            Log.getInstance().error("Twitch", "Could not subscribe to '" + theType + "': " + error.getMessage());
        }
    }

    /**
     * Notification message indicates something has happened that we subscribed to.
     * The "event" object contains the relevant information for the event
     */
    private void handleNotification(final PayloadJson theMessage)
    {
        // retrieves payload object
        JSONObject thePayload;

        // getPayload can give null, and the final else of this method logs that case.
        thePayload = theMessage.getPayload();

        if (thePayload != null)
        {
            // retrieves subscription (of the event) object
            JSONObject theSubscription;

            theSubscription = thePayload.optJSONObject("subscription");

            // retrieve event object of notification
            JSONObject theJsonObj;

            theJsonObj = thePayload.optJSONObject("event");

            // The event object is checked before the subscription object. A notification missing
            // both is therefore logged only for the missing event.
            if (theJsonObj != null)
            {
                if (theSubscription != null)
                {
                    // determine which event this is
                    String theType;

                    // The subscription type picks the handler. A missing type becomes "Unknown
                    // Type" and, like any type not listed, reaches the default branch and is
                    // ignored.
                    theType = theSubscription.optString("type", "Unknown Type");

                    switch (theType)
                    {
                        case "channel.update":
                            // Static handler; it reads only the event object and posts
                            // ChannelUpdateEvent.
                            handleChannelUpdate(theJsonObj);
                            break;

                        case "channel.follow":
                        {
                            String theUserId;
                            String theUserLogin;
                            String theUserName;

                            // optString without a default gives an empty string for a missing key,
                            // so each of these fields is present in the data, possibly empty.
                            theUserId = theJsonObj.optString("user_id");
                            theUserLogin = theJsonObj.optString("user_login");
                            theUserName = theJsonObj.optString("user_name");

                            // remember the last follower
                            StatsStore.getInstance().set(LastFollowerStat.KEY, theUserName);

                            // Keys come from the EventKey constants, so listeners read the same
                            // names that this method writes. The display name also goes into the
                            // FollowEvent constructor.
                            EventData theEventData = new EventData();
                            theEventData.put(EventKey.FOLLOW_USER_LOGIN.key, theUserLogin);
                            theEventData.put(EventKey.FOLLOW_USER_NAME.key, theUserName);
                            theEventData.put(EventKey.FOLLOW_USER_ID.key, theUserId);

                            // The raw event JSON is logged in full for follows.
                            Log.getInstance().info("Twitch", "Sending Twitch Follow event: " + theJsonObj.toString());

                            // send event
                            FollowEvent theEvent = new FollowEvent(theUserName);
                            theEvent.setData(theEventData);
                            theEvent.setType(FollowEventType.INSTANCE);
                            // Follows are posted as their own FollowEvent class with data and type
                            // attached, whereas most other events here go out as an EventWrapper.
                            EventBus.getInstance().post(theEvent);
                        }
                        break;

                        case "channel.hype_train.progress":
                            // The one-argument overload forwards to the shared hype train handler
                            // under the progress event name.
                            handleHypetrainProgress(theJsonObj);
                            break;

                        case "channel.hype_train.begin":
                            // Begin and progress use the same builder and differ only in the event
                            // name and log label. The end stage has its own method.
                            handleHypetrainStart(theJsonObj);
                            break;

                        case "channel.hype_train.end":
                            handleHypetrainEnd(theJsonObj);
                            break;

                        case "channel.goal.begin":
                            // All three goal stages go through handleGoalProgress. Begin and end
                            // pass their fixed names through small wrappers, and progress passes
                            // its names directly below.
                            handleGoalStart(theJsonObj);
                            break;

                        case "channel.goal.progress":
                            handleGoalProgress(theJsonObj, "GoalProgressEvent", "Progress");
                            break;

                        case "channel.goal.end":
                            handleGoalEnd(theJsonObj);
                            break;

                        case "channel.charity_campaign.start":
                            // The boolean asks for logo and website in the log line. Start and
                            // stop include them, while progress leaves them out, but the posted
                            // data is the same for all three.
                            handleCharityCampaign(theJsonObj, "CharityCampaignBeginEvent", "Start", true);
                            break;

                        case "channel.charity_campaign.progress":
                            handleCharityCampaign(theJsonObj, "CharityCampaignProgressEvent", "Progress", false);
                            break;

                        case "channel.charity_campaign.stop":
                            handleCharityCampaign(theJsonObj, "CharityCampaignEndEvent", "Stop", true);
                            break;

                        case "channel.charity_campaign.donate":
                            // A donation has its own data keys and event type, separate from the
                            // campaign events.
                            handleCharityDonation(theJsonObj);
                            break;

                        case "channel.prediction.begin":
                            // The four prediction stages build identical data. Only the posted
                            // event name and the log label differ, so listeners tell the stages
                            // apart by the name.
                            handlePredictionEvent(theJsonObj, "PredictionBeginEvent", "Begin");
                            break;

                        case "channel.prediction.progress":
                            handlePredictionEvent(theJsonObj, "PredictionProgressEvent", "Progress");
                            break;

                        case "channel.prediction.lock":
                            handlePredictionEvent(theJsonObj, "PredictionLockEvent", "Lock");
                            break;

                        case "channel.prediction.end":
                            handlePredictionEvent(theJsonObj, "PredictionEndEvent", "End");
                            break;

                        case "channel.poll.begin":
                            // Same pattern as predictions: begin, progress and end build the same
                            // poll data under different event names.
                            handlePollEvent(theJsonObj, "PollBeginEvent", "Begin");
                            break;

                        case "channel.poll.progress":
                            handlePollEvent(theJsonObj, "PollProgressEvent", "Progress");
                            break;

                        case "channel.poll.end":
                            handlePollEvent(theJsonObj, "PollEndEvent", "End");
                            break;

                        case "channel.unban":
                        {
                            String theModeratorUserId;
                            String theModeratorUserLogin;
                            String theModeratorUserName;

                            String theUserId;
                            String theUserLogin;
                            String theUserName;

                            // Every field defaults to the empty string, so each key below is
                            // always present in the posted data.
                            theModeratorUserId = theJsonObj.optString("moderator_user_id", "");
                            theModeratorUserLogin = theJsonObj.optString("moderator_user_login", "");
                            theModeratorUserName = theJsonObj.optString("moderator_user_name", "");

                            theUserId = theJsonObj.optString("user_id", "");
                            theUserLogin = theJsonObj.optString("user_login", "");
                            theUserName = theJsonObj.optString("user_name", "");

                            EventData theEventData;

                            theEventData = new EventData();
                            theEventData.put(EventKey.BAN_MODERATOR_USER_ID.key, theModeratorUserId);
                            theEventData.put(EventKey.BAN_MODERATOR_USER_LOGIN.key, theModeratorUserLogin);
                            theEventData.put(EventKey.BAN_MODERATOR_USER_NAME.key, theModeratorUserName);
                            theEventData.put(EventKey.BAN_USER_ID.key, theUserId);
                            theEventData.put(EventKey.BAN_USER_LOGIN.key, theUserLogin);
                            theEventData.put(EventKey.BAN_USER_NAME.key, theUserName);

                            // Unbans reuse the BAN_ keys and the ban event type, so a listener
                            // tells a ban from an unban only by the event name ChannelUnbanEvent.
                            // An unban leaves the reason, time and permanence keys unset.
                            EventBus.getInstance().post(new EventWrapper("ChannelUnbanEvent", ChannelBanEventType.INSTANCE, theEventData));

                            Log.getInstance().info("Twitch", theModeratorUserName + " unbanned " + theUserName);
                        }
                        break;

                        case "channel.ban":
                        {
                            String theModeratorUserId;
                            String theModeratorUserLogin;
                            String theModeratorUserName;

                            String theUserId;
                            String theUserLogin;
                            String theUserName;

                            String theReason;
                            String theBannedAt;
                            String theEndsAt;
                            String theIsPermanent;

                            theModeratorUserId = theJsonObj.optString("moderator_user_id", "");
                            theModeratorUserLogin = theJsonObj.optString("moderator_user_login", "");
                            theModeratorUserName = theJsonObj.optString("moderator_user_name", "");

                            theUserId = theJsonObj.optString("user_id", "");
                            theUserLogin = theJsonObj.optString("user_login", "");
                            theUserName = theJsonObj.optString("user_name", "");

                            theReason = theJsonObj.optString("reason", "");
                            theBannedAt = theJsonObj.optString("banned_at", "");
                            theEndsAt = theJsonObj.optString("ends_at", "");
                            // EventData holds strings, so the flag becomes "1" or "0". A missing
                            // field counts as not permanent.
                            theIsPermanent = theJsonObj.optBoolean("is_permanent", false) ? "1" : "0";

                            EventData theEventData;

                            theEventData = new EventData();
                            theEventData.put(EventKey.BAN_MODERATOR_USER_ID.key, theModeratorUserId);
                            theEventData.put(EventKey.BAN_MODERATOR_USER_LOGIN.key, theModeratorUserLogin);
                            theEventData.put(EventKey.BAN_MODERATOR_USER_NAME.key, theModeratorUserName);
                            theEventData.put(EventKey.BAN_USER_ID.key, theUserId);
                            theEventData.put(EventKey.BAN_USER_LOGIN.key, theUserLogin);
                            theEventData.put(EventKey.BAN_USER_NAME.key, theUserName);
                            theEventData.put(EventKey.BAN_REASON.key, theReason);
                            theEventData.put(EventKey.BAN_BANNED_AT.key, theBannedAt);
                            theEventData.put(EventKey.BAN_ENDS_AT.key, theEndsAt);
                            theEventData.put(EventKey.BAN_IS_PERMANENT.key, theIsPermanent);

                            // Posted as ChannelBanEvent with the same event type as unbans.
                            EventBus.getInstance().post(new EventWrapper("ChannelBanEvent", ChannelBanEventType.INSTANCE, theEventData));

                            Log.getInstance().info("Twitch", theModeratorUserName + " banned " + theUserName + " because of reason: " + theReason);
                        }
                        break;

                        case "channel.cheer":
                        {
                            // only logged
                            String theUserName = theJsonObj.optString("user_name", "");
                            // Missing bits read as 0. Cheers change no stats and post no event.
                            int theBits = theJsonObj.optInt("bits", 0);


                            Log.getInstance().info("Twitch", theUserName + " cheered with " + theBits + " bits");
                        }
                        break;

                        // Both raid subscriptions arrive here, incoming and outgoing. Only an
                        // incoming raid sets the last-raider stats and posts the raid event.
                        case "channel.raid":
                        {
                            String theFromBroadcasterUserId;
                            String theFromBroadcasterUserLogin;
                            String theFromBroadcasterUserName;

                            String theToBroadcasterUserId;
                            String theToBroadcasterUserLogin;
                            String theToBroadcasterUserName;

                            int theViewers;

                            theFromBroadcasterUserId = theJsonObj.optString("from_broadcaster_user_id", "");
                            theFromBroadcasterUserLogin = theJsonObj.optString("from_broadcaster_user_login", "");
                            theFromBroadcasterUserName = theJsonObj.optString("from_broadcaster_user_name", "");

                            theToBroadcasterUserId = theJsonObj.optString("to_broadcaster_user_id", "");
                            theToBroadcasterUserLogin = theJsonObj.optString("to_broadcaster_user_login", "");
                            theToBroadcasterUserName = theJsonObj.optString("to_broadcaster_user_name", "");

                            // A missing viewer count reads as 0.
                            theViewers = theJsonObj.optInt("viewers", 0);

                            // the broadcaster raiding another channel is no new raid
                            if (theFromBroadcasterUserId.equals(TwitchApi.getBroadcasterId()))
                            {
                                // This break leaves the whole switch, not only the if, so an
                                // outgoing raid touches no stats, posts no event and logs nothing.
                                // Example: with broadcaster id B, a raid from B to another channel
                                // stops here, while a raid from another channel to B continues.
                                break;
                            }

                            // remember the last raid info
                            StatsStore.getInstance().set(LastRaiderStat.KEY, theFromBroadcasterUserName);
                            // The stats store takes strings, so the count is converted. The same
                            // string goes into the event data and into the RaidEvent.
                            StatsStore.getInstance().set(RaidViewerCountStat.KEY, String.valueOf(theViewers));

                            EventData theEventData;

                            theEventData = new EventData();
                            theEventData.put(EventKey.RAID_FROM_USER_ID.key, theFromBroadcasterUserId);
                            theEventData.put(EventKey.RAID_FROM_USER_LOGIN.key, theFromBroadcasterUserLogin);
                            theEventData.put(EventKey.RAID_FROM_USER_NAME.key, theFromBroadcasterUserName);

                            theEventData.put(EventKey.RAID_TO_USER_ID.key, theToBroadcasterUserId);
                            theEventData.put(EventKey.RAID_TO_USER_LOGIN.key, theToBroadcasterUserLogin);
                            theEventData.put(EventKey.RAID_TO_USER_NAME.key, theToBroadcasterUserName);
                            theEventData.put(EventKey.RAID_VIEWERS.key, String.valueOf(theViewers));

                            Log.getInstance().info("Twitch", "Incoming Raid " );
                            Log.getInstance().info("Twitch", "    from " + theFromBroadcasterUserLogin + " (id=" + theFromBroadcasterUserId + ") (name=" + theFromBroadcasterUserName + ")" );
                            Log.getInstance().info("Twitch", "    to   " + theToBroadcasterUserLogin + " (id=" + theToBroadcasterUserId + ") (name=" + theToBroadcasterUserName + ")" );
                            Log.getInstance().info("Twitch", "    Viewers count: " + String.valueOf(theViewers) );
                            Log.getInstance().info("Twitch", "    Raw Message: " + theJsonObj.toString() );

                            // send raid event
                            RaidEvent theEvent = new RaidEvent(theFromBroadcasterUserName, String.valueOf(theViewers));
                            // RaidEvent has its name set explicitly, whereas the EventWrapper
                            // events get their name through the constructor.
                            theEvent.setEventName("ON_TWITCH_NEW_RAID_EVENT");
                            theEvent.setData(theEventData);
                            EventBus.getInstance().post(theEvent);
                        }
                        break;

                        case "channel.channel_points_custom_reward_redemption.add":
                            // Redemptions are handled in a static method that ignores events
                            // without a reward object.
                            handleCustomReward(theJsonObj);
                            break;

                        case "channel.channel_points_custom_reward.remove":
                        case "channel.channel_points_custom_reward.update":
                        case "channel.channel_points_custom_reward.add":
                        {
                            // Adding, changing or removing a reward carries no data that this
                            // class uses. Each such event only starts a full refetch of the reward
                            // list, and the callback is given this client.
                            TwitchApi.fetchCustomRewards(new RewardsRefreshCallback(this));
                        }
                        break;

                        case "channel.shoutout.receive":
                        {
                            String theFromBroadcasterUserId;
                            String theFromBroadcasterUserLogin;
                            String theFromBroadcasterUserName;
                            String theStartedAt;

                            int theViewers;

                            theFromBroadcasterUserId = theJsonObj.optString("from_broadcaster_user_id", "");
                            theFromBroadcasterUserLogin = theJsonObj.optString("from_broadcaster_user_login", "");
                            theFromBroadcasterUserName = theJsonObj.optString("from_broadcaster_user_name", "");
                            // -1 marks a missing viewer count here, whereas raids default to 0.
                            theViewers = theJsonObj.optInt("viewer_count", -1);
                            theStartedAt = theJsonObj.optString("started_at", "");

                            EventData theEventData;

                            theEventData = new EventData();
                            theEventData.put(EventKey.SHOUTOUT_FROM_USER_ID.key, theFromBroadcasterUserId);
                            theEventData.put(EventKey.SHOUTOUT_FROM_USER_LOGIN.key, theFromBroadcasterUserLogin);
                            theEventData.put(EventKey.SHOUTOUT_FROM_USER_NAME.key, theFromBroadcasterUserName);
                            theEventData.put(EventKey.SHOUTOUT_STARTED_AT.key, theStartedAt);
                            theEventData.put(EventKey.SHOUTOUT_VIEWER_COUNT.key, String.valueOf(theViewers));

                            EventBus.getInstance().post(new EventWrapper("ShoutOutEvent", ShoutOutEventType.INSTANCE, theEventData));

                            Log.getInstance().info("Twitch", "Shout Out from " + theFromBroadcasterUserName + " with " + theViewers + " viewers.");
                        }
                        break;

                        case "stream.online":
                            // Online and offline post the same event name and differ only in the
                            // isLive value.
                            streamOnline();
                            break;

                        case "stream.offline":
                            streamOffline();
                            break;

                        case "channel.subscription.end":
                            // The subscription end data is built and posted in a static helper.
                            handleSubscriptionEnd(theJsonObj);
                            break;

                        case "channel.ad_break.begin":
                        {
                            String theIsAutomatic;

                            String theRequesterUserId;
                            String theRequesterUserLogin;
                            String theRequesterUserName;
                            String theTimeStamp;

                            int theDurationSeconds;

                            theRequesterUserId = theJsonObj.optString("requester_user_id", "");
                            theRequesterUserLogin = theJsonObj.optString("requester_user_login", "");
                            theRequesterUserName = theJsonObj.optString("requester_user_name", "");
                            // -1 marks a missing duration, and the log line then reads "-1
                            // seconds".
                            theDurationSeconds =  theJsonObj.optInt("duration_seconds", -1);
                            theTimeStamp =  theJsonObj.optString("timestamp", "");
                            // Stored as "1" or "0", with a missing field counting as a manual
                            // break.
                            theIsAutomatic =  theJsonObj.optBoolean("is_automatic", false) ? "1" : "0";

                            EventData theEventData;

                            theEventData = new EventData();
                            theEventData.put(EventKey.AD_REQUESTER_USER_ID.key, theRequesterUserId);
                            theEventData.put(EventKey.AD_REQUESTER_USER_LOGIN.key, theRequesterUserLogin);
                            theEventData.put(EventKey.AD_REQUESTER_USER_NAME.key, theRequesterUserName);
                            theEventData.put(EventKey.AD_TIMESTAMP.key, theTimeStamp);
                            theEventData.put(EventKey.AD_DURATION_SECONDS.key, String.valueOf(theDurationSeconds));
                            theEventData.put(EventKey.AD_IS_AUTOMATIC.key, theIsAutomatic);

                            EventBus.getInstance().post(new EventWrapper("AdBreakEvent", AdBreakEventType.INSTANCE, theEventData));

                            Log.getInstance().info("Twitch", "Ad Break started of " + theDurationSeconds + " seconds by " + theRequesterUserName);
                        }
                        break;

                        case "channel.shoutout.create":
                        {
                            String theToBroadcasterUserId;
                            String theToBroadcasterUserLogin;
                            String theToBroadcasterUserName;

                            // Only the shoutout target is kept; this event carries no viewer count
                            // or start time.
                            theToBroadcasterUserId = theJsonObj.optString("to_broadcaster_user_id", "");
                            theToBroadcasterUserLogin = theJsonObj.optString("to_broadcaster_user_login", "");
                            theToBroadcasterUserName = theJsonObj.optString("to_broadcaster_user_name", "");

                            EventData theEventData;

                            theEventData = new EventData();
                            theEventData.put(EventKey.SHOUTOUT_TO_USER_ID.key, theToBroadcasterUserId);
                            theEventData.put(EventKey.SHOUTOUT_TO_USER_LOGIN.key, theToBroadcasterUserLogin);
                            theEventData.put(EventKey.SHOUTOUT_TO_USER_NAME.key, theToBroadcasterUserName);

                            EventBus.getInstance().post(new EventWrapper("ShoutoutCreatedEvent", ShoutoutCreatedEventType.INSTANCE, theEventData));
                        }
                        break;

                        case "channel.chat_settings.update":
                        {
                            boolean theSubscriberMode;

                            // subscriber_mode is the only chat setting read. A missing flag counts
                            // as off.
                            theSubscriberMode = theJsonObj.optBoolean("subscriber_mode", false);

                            // Unlike the other events, this one writes a stat through
                            // EventKey.SUBSCRIBER_MODE.statKey, and it stores the text On or Off
                            // rather than 1 or 0.
                            StatsStore.getInstance().set(EventKey.SUBSCRIBER_MODE.statKey, theSubscriberMode ? "On" : "Off");

                            EventBus.getInstance().post(new ChatSettingsEvent(theSubscriberMode));

                            Log.getInstance().info("Twitch", "Channel Setting Updated - Subscriber Mode: " + theSubscriberMode);
                        }
                        break;

                        default:
                            // Any subscription type not listed, including "Unknown Type", is
                            // ignored without a log.
                            break;
                    }
                }
                else
                {
                    // A notification with an event but no subscription object cannot be routed, so
                    // it is logged with the whole message and dropped.
                    Log.getInstance().error("Twitch", "Twitch EventSub revoke message does not have a subscription object. Received:\n" + theMessage.toString());
                }
            }
            else
            {
                Log.getInstance().error("Twitch", "Twitch EventSub revoke message does not have an event object. Received:\n" + theMessage.toString());
            }
        }
        else
        {
            Log.getInstance().error("Twitch", "Twitch EventSub notification message does not have a payload. Received:\n" + theMessage.toString());
        }
    }

    /**
     * Only logs the revoked subscription's status and type, with placeholder text for either one
     * that is missing. It is static because it touches no instance state.
     */
    private static void handleRevocation(final PayloadJson thePayload)
    {
        // retrieves payload object
        JSONObject thepayload;

        thepayload = thePayload.getPayload();

        if (thepayload != null)
        {
            // retrieves subscription (of the event) object
            JSONObject theSubscription;

            theSubscription = thepayload.optJSONObject("subscription");

            if (theSubscription != null)
            {
                String theStatus;
                String theType;

                theStatus = theSubscription.optString("status", "Unknown Status");
                theType = theSubscription.optString("type", "Unknown Type");

                Log.getInstance().warn("Twitch", "Twitch EventSub subscriptions have partly be revoked: " + theStatus + " -> " + theType);
            }
            else
            {
                Log.getInstance().error("Twitch", "Twitch EventSub revoke message does not have a subscription object. Received:\n" + thePayload.toString());
            }
        }
        else
        {
            Log.getInstance().error("Twitch", "Twitch EventSub revoke message does not have a payload. Received:\n" + thePayload.toString());
        }
    }

    /**
     * Welcome message is send upon first connect with the server.
     * It contains an identifier needed to subscribe to events on TwitchApi
     */
    private void handleWelcome(final PayloadJson theMessage)
    {
        // retrieves payload object
        JSONObject thePayload;

        thePayload = theMessage.getPayload();

        if (thePayload != null)
        {
            // fetches session object from payload
            JSONObject theSession;

            theSession = thePayload.optJSONObject("session");

            if (theSession != null)
            {
                // The id is stored before any subscribe call below, because each request sends
                // this.sessionId. A session object without an id leaves the empty string.
                this.sessionId = theSession.optString("id");

                // Subscriptions go out one request at a time in this order, and each may log its
                // own failure. A 403 stops and closes the client, yet the remaining calls in this
                // list still run.
                this.subscribe("channel.update", "2");
                // The follow condition passes the broadcaster id both as broadcaster and as
                // moderator.
                this.subscribe("channel.follow", "2", new JSONObject().put("broadcaster_user_id", TwitchApi.getBroadcasterId()).put("moderator_user_id", TwitchApi.getBroadcasterId()));

                this.subscribe("channel.hype_train.begin", "1");
                this.subscribe("channel.hype_train.progress", "1");
                this.subscribe("channel.hype_train.end", "1");

                this.subscribe("channel.goal.begin", "1");
                this.subscribe("channel.goal.progress", "1");
                this.subscribe("channel.goal.end", "1");

                this.subscribe("channel.charity_campaign.start", "1");
                this.subscribe("channel.charity_campaign.progress", "1");
                this.subscribe("channel.charity_campaign.stop", "1");
                this.subscribe("channel.charity_campaign.donate", "1");

                this.subscribe("channel.prediction.begin", "1");
                this.subscribe("channel.prediction.progress", "1");
                this.subscribe("channel.prediction.lock", "1");
                this.subscribe("channel.prediction.end", "1");

                this.subscribe("channel.poll.begin", "1");
                this.subscribe("channel.poll.progress", "1");
                this.subscribe("channel.poll.end", "1");

                this.subscribe("channel.unban", "1");
                this.subscribe("channel.ban", "1");

                this.subscribe("channel.cheer", "1");

                // subscribed twice: once as raid target and once as raid source
                this.subscribe("channel.raid", "1",
                        new JSONObject()
                                .put("to_broadcaster_user_id", TwitchApi.getBroadcasterId())
                );
                // The from condition is what delivers outgoing raids at all. handleNotification
                // then drops them by comparing the source id with the broadcaster id.
                this.subscribe("channel.raid", "1",
                        new JSONObject()
                                .put("from_broadcaster_user_id", TwitchApi.getBroadcasterId())
                );

                this.subscribe("channel.ad_break.begin", "1");

                // Both shoutout subscriptions, received here and created further down, use the
                // broadcaster id as moderator too.
                this.subscribe("channel.shoutout.receive", "1",
                        new JSONObject()
                                .put("broadcaster_user_id", TwitchApi.getBroadcasterId())
                                .put("moderator_user_id", TwitchApi.getBroadcasterId())
                );
                this.subscribe("channel.subscription.end", "1");
                // Chat settings take the broadcaster id as user_id as well as broadcaster_user_id.
                this.subscribe("channel.chat_settings.update", "1",
                        new JSONObject()
                                .put("broadcaster_user_id", TwitchApi.getBroadcasterId())
                                .put("user_id", TwitchApi.getBroadcasterId())
                );

                // Redemptions arrive as the ...redemption.add type, which handleNotification sends
                // to handleCustomReward.
                this.subscribe("channel.channel_points_custom_reward_redemption.add", "1");
                this.subscribe("channel.shoutout.create", "1",
                        new JSONObject()
                                .put("broadcaster_user_id", TwitchApi.getBroadcasterId())
                                .put("moderator_user_id", TwitchApi.getBroadcasterId())
                );
                // Stream status only toggles the isLive value posted by streamOnline and
                // streamOffline.
                this.subscribe("stream.online", "1");
                this.subscribe("stream.offline", "1");
                // These three reward subscriptions only trigger a refetch of the reward list when
                // they fire.
                this.subscribe("channel.channel_points_custom_reward.remove", "1");
                this.subscribe("channel.channel_points_custom_reward.update", "1");
                this.subscribe("channel.channel_points_custom_reward.add", "1");
            }
            else
            {
                Log.getInstance().error("Twitch", "Twitch EventSub welcome message does not have a session object. Received:\n" + theMessage.toString());
            }
        }
        else
        {
            Log.getInstance().error("Twitch", "Twitch EventSub welcome message does not have a payload. Received:\n" + theMessage.toString());
        }
    }

    /**
     * Stream status travels as one event name with isLive set to "0" or "1", so listeners of
     * StreamOnlineOfflineEvent read that key to tell offline from online.
     */
    private static void streamOffline()
    {
        EventData theEventData;

        theEventData = new EventData();
        theEventData.put("isLive", "0");

        EventBus.getInstance().post(new EventWrapper("StreamOnlineOfflineEvent", StreamStatusEventType.INSTANCE, theEventData));
    }

    /**
     * Same event as streamOffline, with isLive "1".
     */
    private static void streamOnline()
    {
        EventData theEventData;

        theEventData = new EventData();
        theEventData.put("isLive", "1");

        EventBus.getInstance().post(new EventWrapper("StreamOnlineOfflineEvent", StreamStatusEventType.INSTANCE, theEventData));
    }

    /**
     * Posts a redemption only when the event has a reward key. An event without one is dropped and
     * nothing is logged.
     */
    private static void handleCustomReward(final JSONObject theJso)
    {
        if (theJso.has("reward"))
        {
            String theUserId;
            String theUserLogin;
            String theUserName;
            String theUserInput;
            String theRewardId;
            String theRewardTitle;
            String theRewardPrompt;
            int theRewardCost;

            // User fields default to empty strings, while the reward fields below default to
            // "Unknown".
            theUserId = theJso.optString("user_id", "");
            theUserLogin = theJso.optString("user_login", "");
            theUserName = theJso.optString("user_name", "");
            theUserInput = theJso.optString("user_input", "");

            JSONObject theReward;

            theReward = theJso.getJSONObject("reward");

            theRewardId = theReward.optString("id", "Unknown");
            theRewardTitle = theReward.optString("title", "Unknown");
            theRewardPrompt = theReward.optString("prompt", "Unknown");
            // -1 marks a missing cost. The number is stored as text like every other value.
            theRewardCost = theReward.optInt("cost", -1);

            EventData theEventData;

            theEventData = new EventData();
            theEventData.put(EventKey.REWARD_USER_ID.key, theUserId);
            theEventData.put(EventKey.REWARD_USER_LOGIN.key, theUserLogin);
            theEventData.put(EventKey.REWARD_USER_NAME.key, theUserName);
            theEventData.put(EventKey.REWARD_USER_INPUT.key, theUserInput);
            theEventData.put(EventKey.REWARD_ID.key, theRewardId);
            theEventData.put(EventKey.REWARD_TITLE.key, theRewardTitle);
            theEventData.put(EventKey.REWARD_PROMPT.key, theRewardPrompt);
            theEventData.put(EventKey.REWARD_COST.key, String.valueOf(theRewardCost));

            EventBus.getInstance().post(new EventWrapper("CustomRewardRedeemedEvent", CustomRewardEventType.INSTANCE, theEventData));

            // The log reads the values back from the map just filled, so it shows exactly what
            // listeners receive.
            Log.getInstance().info("Twitch", "Custom Reward Triggered (id = " + theEventData.get(EventKey.REWARD_ID.key) + ")" +
                    "\n          Reward Title:          " + theEventData.get(EventKey.REWARD_TITLE.key) +
                    "\n          User Input:  " + theEventData.get(EventKey.REWARD_USER_INPUT.key) +
                    "\n          User Name:  " + theEventData.get(EventKey.REWARD_USER_NAME.key));
        }
    }

    /**
     * Turns a subscription end into the SUB_END_ keys, with the tier kept as the raw string and
     * the gift flag as "1" or "0", then posts SubscriptionEndEvent.
     */
    private static void handleSubscriptionEnd(final JSONObject theJso)
    {
        String theUserId;
        String theUserLogin;
        String theUserName;

        String theTier;
        String theIsGift;

        theUserId = theJso.optString("user_id", "");
        theUserLogin = theJso.optString("user_login", "");
        theUserName = theJso.optString("user_name", "");

        theTier = theJso.optString("tier", "");
        // A missing is_gift counts as not a gift.
        theIsGift =  theJso.optBoolean("is_gift", false) ? "1" : "0";

        EventData theEventData;

        theEventData = new EventData();
        theEventData.put(EventKey.SUB_END_USER_ID.key, theUserId);
        theEventData.put(EventKey.SUB_END_USER_LOGIN.key, theUserLogin);
        theEventData.put(EventKey.SUB_END_USER_NAME.key, theUserName);
        theEventData.put(EventKey.SUB_END_TIER.key, theTier);
        theEventData.put(EventKey.SUB_END_IS_GIFT.key, theIsGift);

        EventBus.getInstance().post(new EventWrapper("SubscriptionEndEvent", SubscriptionEventType.INSTANCE, theEventData));

        Log.getInstance().info("Twitch", theUserName + "'s subscription Ended ");
    }

    /**
     * Flattens a poll into string values: id, title and times as given, the number of choices, the
     * choices as one list string, and for bits and channel points voting whether each is on and
     * its amount per vote. handlePollEvent uses it for begin, progress and end alike.
     */
    private static EventData buildPollEvent(final JSONObject theJso)
    {
        String theId;
        String theTitle;
        String theStartedAt;
        String theEndsAt;
        String theChannelPointsAmountPerVote;
        String theChannelPointsEnabled;
        int theChoiceCount;
        String theBitAmount;
        String theBitEnabled;

        theId = theJso.optString("id", "");
        theTitle = theJso.optString("title", "");
        theStartedAt = theJso.optString("started_at", "");
        theEndsAt = theJso.optString("ends_at", "");

        // "bits_voting" : {
        //         "is_enabled"     : true,
        //         "amount_per_vote": 10
        //      }
        JSONObject theBitsVotingObject = theJso.optJSONObject("bits_voting");
        // Defaults for when the voting object has no is_enabled key: voting off and 1 per vote.
        theBitEnabled = "0";
        theBitAmount = "1";
        if (theBitsVotingObject.has("is_enabled")) {
            theBitEnabled = theBitsVotingObject.optBoolean("is_enabled", false) ? "1" : "0";
            // Example: {is_enabled:true, amount_per_vote:10} gives "1" and "10". An object with
            // is_enabled but no amount gives the amount "1".
            theBitAmount = String.valueOf(theBitsVotingObject.optInt("amount_per_vote", 1));
        }

        // "channel_points_voting" : {
        //        "is_enabled"     : true,
        //        "amount_per_vote": 100
        //     }

        JSONObject theChannelPointsObject = theJso.optJSONObject("channel_points_voting");
        // Same defaults and the same steps as the bits voting above.
        theChannelPointsEnabled = "0";
        theChannelPointsAmountPerVote = "1";
        if (theChannelPointsObject.has("is_enabled")) {
            theChannelPointsEnabled = theChannelPointsObject.optBoolean("is_enabled", false) ? "1" : "0";
            theChannelPointsAmountPerVote = String.valueOf(theChannelPointsObject.optInt("amount_per_vote", 1));
        }

        JSONArray theChoicesObject;
        theChoicesObject = theJso.optJSONArray("choices");
        // The choice count is the length of the choices array.
        theChoiceCount = theChoicesObject.length();

        EventData theEventData;

        theEventData = new EventData();
        theEventData.put(EventKey.POLL_ID.key, theId);
        theEventData.put(EventKey.POLL_TITLE.key, theTitle);
        theEventData.put(EventKey.POLL_STARTED_AT.key, theStartedAt);
        theEventData.put(EventKey.POLL_ENDS_AT.key, theEndsAt);
        theEventData.put(EventKey.POLL_CHOICE_COUNT.key, String.valueOf(theChoiceCount));

        // put the choices into an array string
        JsonListValue theData;

        // The list text comes from JsonListValue, built from the choices array and the field names
        // in TwitchApi.pollChoiceFields.
        theData = new JsonListValue(theChoicesObject, TwitchApi.pollChoiceFields);

        theEventData.put(EventKey.POLL_CHOICES.key, theData.toString());
        theEventData.put(EventKey.POLL_BITS_ENABLED.key, theBitEnabled);
        theEventData.put(EventKey.POLL_BITS_PER_VOTE.key, theBitAmount);
        theEventData.put(EventKey.POLL_CHANNEL_POINTS_ENABLED.key, theChannelPointsEnabled);
        theEventData.put(EventKey.POLL_CHANNEL_POINTS_PER_VOTE.key, theChannelPointsAmountPerVote);

        return theEventData;
    }

    /**
     * Same pattern as buildPollEvent, for predictions: scalar fields with defaults, the outcome
     * count from the array length, and the outcomes as one list string built with
     * TwitchApi.predictionOutcomeFields.
     */
    private static EventData buildPredictionEvent(final JSONObject theJso)
    {
        String theId;
        String theTitle;
        String theStartedAt;
        String theLocksAt;
        String theLockedAt;
        String theWinningOutcomeId;
        int theOutcomeCount;

        theId = theJso.optString("id", "");
        // A missing title becomes "Unknown Prediction Title", and the times default to empty
        // strings.
        theTitle = theJso.optString("title", "Unknown Prediction Title");
        theStartedAt = theJso.optString("started_at", "");
        theLocksAt = theJso.optString("locks_at", "");
        theLockedAt = theJso.optString("locked_at", "");
        // "-1" is stored when winning_outcome_id is missing.
        theWinningOutcomeId = theJso.optString("winning_outcome_id", "-1");

        JSONArray theOutcomesObject;
        theOutcomesObject = theJso.optJSONArray("outcomes");
        theOutcomeCount = theOutcomesObject.length();

        EventData theEventData;

        theEventData = new EventData();
        theEventData.put(EventKey.PREDICTION_ID.key, theId);
        theEventData.put(EventKey.PREDICTION_TITLE.key, theTitle);
        theEventData.put(EventKey.PREDICTION_STARTED_AT.key, theStartedAt);
        theEventData.put(EventKey.PREDICTION_LOCKS_AT.key, theLocksAt);
        theEventData.put(EventKey.PREDICTION_LOCKED_AT.key, theLockedAt);
        theEventData.put(EventKey.PREDICTION_OUTCOME_COUNT.key, String.valueOf(theOutcomeCount));

        // put the outcomes into an array string
        JsonListValue theData;

        // Outcomes are rendered as text the same way poll choices are, using the prediction field
        // list.
        theData = new JsonListValue(theOutcomesObject, TwitchApi.predictionOutcomeFields);

        theEventData.put(EventKey.PREDICTION_OUTCOMES.key, theData.toString());

        return theEventData;
    }

    /**
     * Builds the poll data, posts it under the given name with the poll event type, and logs id,
     * title and choice count read back from the map.
     */
    private static void handlePollEvent(final JSONObject theJso, final String theEventName, final String theLabel)
    {
        EventData			theEventData;

        theEventData = buildPollEvent(theJso);

        EventBus.getInstance().post(new EventWrapper(theEventName, PollEventType.INSTANCE, theEventData));

        Log.getInstance().info("Twitch", "Poll " + theLabel
                + " (id = " + theEventData.get(EventKey.POLL_ID.key)  + ")" +
                "\n          Title:          " + theEventData.get(EventKey.POLL_TITLE.key) +
                "\n          Choice count:  " + theEventData.get(EventKey.POLL_CHOICE_COUNT.key));
    }

    /**
     * The same steps as handlePollEvent, using the prediction builder and the prediction event
     * type.
     */
    private static void handlePredictionEvent(final JSONObject theJso, final String theEventName, final String theLabel)
    {
        EventData			theEventData;

        theEventData = buildPredictionEvent(theJso);

        EventBus.getInstance().post(new EventWrapper(theEventName, PredictionEventType.INSTANCE, theEventData));

        Log.getInstance().info("Twitch", "Prediction " + theLabel
                + " (id = " + theEventData.get(EventKey.PREDICTION_ID.key)  + ")" +
                "\n          Title:          " + theEventData.get(EventKey.PREDICTION_TITLE.key) +
                "\n          Outcome count:  " + theEventData.get(EventKey.PREDICTION_OUTCOME_COUNT.key));
    }

    /**
     * Posts one donation with charity name, description, logo and website, the donor, and the
     * amount both as a plain number and as display text with its currency.
     */
    private static void handleCharityDonation(final JSONObject theJso)
    {
        String theCharityName;
        String theCharityDescription;
        String theCharityLogo;
        String theCharityWebsite;

        String theUserId;
        String theUserLogin;
        String theUserName;
        String theUserDisplayString;

        double theUserAmount;

        theCharityName = theJso.optString("charity_name");
        theCharityDescription = theJso.optString("charity_description");
        theCharityLogo = theJso.optString("charity_logo");
        theCharityWebsite = theJso.optString("charity_website");

        theUserId = theJso.optString("user_id");
        theUserLogin = theJso.optString("user_login");
        theUserName = theJso.optString("user_name");
        // Without an amount object the number stays 0.0 and the display text stays empty.
        theUserAmount = 0.0;
        theUserDisplayString = "";

        // amount contains: currency, value and decimal places
        JSONObject theAmount;

        theAmount = theJso.optJSONObject("amount");

        if (theAmount != null)
        {
            String theCurrency;
            int theValueInCents;
            int theDecimalPlaces;

            theCurrency = theAmount.optString("currency", "?");
            // value is an integer count of the smallest currency unit, and decimal_places says
            // where the point goes. The defaults are 1 and 2.
            theValueInCents = theAmount.optInt("value", 1);
            theDecimalPlaces = theAmount.optInt("decimal_places", 2);

            // determine good value number
            try
            {
                // Example: value 1550 with 2 decimal places gives 1550 / 10^2 = 15.5.
                theUserAmount = theValueInCents / Math.pow(10, theDecimalPlaces);

                String theDisplayString;
                DecimalFormatSymbols theUserDecimalFormat;
                DecimalFormat		theUserDF;

                theUserDecimalFormat = DecimalFormatSymbols.getInstance();
                // Locale symbols are used with the separator forced to '.', so the display text
                // looks the same whatever the default locale.
                theUserDecimalFormat.setDecimalSeparator('.');
                // Example: 2 places build the pattern #0.00, so 15.5 prints as 15.50 and the text
                // becomes "15.50 USD". With 0 places the pattern stays #0 and shows a whole
                // number.
                theDisplayString = "#0";
                if (theDecimalPlaces > 0)
                {
                    // one zero per decimal place
                    theDisplayString += "." + "0".repeat(theDecimalPlaces);
                }

                theUserDF = new DecimalFormat(theDisplayString, theUserDecimalFormat);
                // With grouping off, large amounts print without thousands separators, for example
                // 5000.00 rather than 5,000.00.
                theUserDF.setGroupingUsed(false);

                theUserDisplayString = theUserDF.format(theUserAmount) + " " + theCurrency;
            }
            catch (Exception e)
            {
                // A formatting failure is logged. Whatever was computed before the failure is
                // kept, so the display text may stay empty while the number is set.
                Log.getInstance().error("Twitch", "|EventSub| Could not parse charity campaign current amount. " + e.getMessage());
            }
        }

        EventData theEventData;

        theEventData = new EventData();
        theEventData.put(EventKey.DONATION_CHARITY_NAME.key, theCharityName);
        theEventData.put(EventKey.DONATION_CHARITY_DESCRIPTION.key, theCharityDescription);
        theEventData.put(EventKey.DONATION_CHARITY_LOGO.key, theCharityLogo);
        theEventData.put(EventKey.DONATION_CHARITY_WEBSITE.key, theCharityWebsite);

        theEventData.put(EventKey.DONATION_USER_LOGIN.key, theUserLogin);
        theEventData.put(EventKey.DONATION_USER_NAME.key, theUserName);
        theEventData.put(EventKey.DONATION_USER_ID.key, theUserId);
        // The raw number is stored through String.valueOf, so 15.5 is kept as "15.5" while the
        // display key holds "15.50 USD".
        theEventData.put(EventKey.DONATION_AMOUNT.key, String.valueOf(theUserAmount));
        theEventData.put(EventKey.DONATION_AMOUNT_DISPLAY.key, theUserDisplayString);

        EventBus.getInstance().post(new EventWrapper("CharityCampaignDonationEvent", CharityDonationEventType.INSTANCE, theEventData));

        Log.getInstance().info("Twitch", "Charity Donation!" +
                "\n          User:           " + theUserName +
                "\n          Amount:         " + theUserDisplayString);
    }

    /**
     * Builds the data shared by campaign start, progress and stop: charity fields, start and stop
     * times, and the current and target amounts, each as a number and as display text. Both
     * amounts are converted the same way as a donation amount.
     */
    private static EventData buildCharityCampaign(final JSONObject theJso)
    {
        String theCharityName;
        String theCharityDescription;
        String theCharityLogo;
        String theCharityWebsite;
        String theStartedAt;
        String theEndedAt;
        double theCurrentAmount;
        double theTargetAmount;
        String theCurrentAmountDS;
        String theTargetAmountDS;

        theCharityName = theJso.optString("charity_name");
        theCharityDescription = theJso.optString("charity_description");
        theCharityLogo = theJso.optString("charity_logo");
        theCharityWebsite = theJso.optString("charity_website");
        theStartedAt = theJso.optString("started_at");
        theEndedAt = theJso.optString("stopped_at");

        // Defaults for when an amount object is missing: 0.0 as the number and empty display text.
        theCurrentAmount = 0.0;
        theTargetAmount = 0.0;
        theCurrentAmountDS = "";
        theTargetAmountDS = "";

        // current amount contains: currency, value and decimal places
        JSONObject theCurrentAmountObj;

        theCurrentAmountObj = theJso.optJSONObject("current_amount");

        if (theCurrentAmountObj != null)
        {
            String theCurrency;
            int theCurrentValueInCents;
            int theCurrentDecimalPlaces;

            theCurrency = theCurrentAmountObj.optString("currency", "?");
            theCurrentValueInCents = theCurrentAmountObj.optInt("value", 1);
            theCurrentDecimalPlaces = theCurrentAmountObj.optInt("decimal_places", 2);

            // determine good value number
            try
            {
                // Example: a current value of 2500 with 2 places gives 25.0, shown as "25.00"
                // followed by the currency.
                theCurrentAmount = theCurrentValueInCents / Math.pow(10, theCurrentDecimalPlaces);

                String theCurrentDSS;
                DecimalFormatSymbols theCurrentDecimalFormat;
                DecimalFormat		theCurrentDF;

                theCurrentDecimalFormat = DecimalFormatSymbols.getInstance();
                theCurrentDecimalFormat.setDecimalSeparator('.');
                theCurrentDSS = "#0";
                if (theCurrentDecimalPlaces > 0)
                {
                    // one zero per decimal place
                    theCurrentDSS += "." + "0".repeat(theCurrentDecimalPlaces);
                }

                theCurrentDF = new DecimalFormat(theCurrentDSS, theCurrentDecimalFormat);
                theCurrentDF.setGroupingUsed(false);

                theCurrentAmountDS = theCurrentDF.format(theCurrentAmount) + " " + theCurrency;
            }
            catch (Exception e)
            {
                Log.getInstance().error("Twitch", "|EventSub| Could not parse charity campaign current amount. " + e.getMessage());
            }
        }

        // target amount contains: currency, value and decimal places
        JSONObject theTargetAmountObj;

        theTargetAmountObj = theJso.optJSONObject("target_amount");

        if (theTargetAmountObj != null)
        {
            String theCurrency;
            int theTargetValueInCents;
            int theTargetDecimalPlaces;

            theCurrency = theTargetAmountObj.optString("currency", "?");
            theTargetValueInCents = theTargetAmountObj.optInt("value", 1);
            theTargetDecimalPlaces = theTargetAmountObj.optInt("decimal_places", 2);

            // determine good value number
            try
            {
                // Example: a target value of 500000 with 2 places gives 5000.0, shown as "5000.00"
                // followed by the currency, with no grouping.
                theTargetAmount = theTargetValueInCents / Math.pow(10, theTargetDecimalPlaces);

                String theTargetDSS;
                DecimalFormatSymbols theTargetDecimalFormat;
                DecimalFormat		theTargetDF;

                theTargetDecimalFormat = DecimalFormatSymbols.getInstance();
                theTargetDecimalFormat.setDecimalSeparator('.');
                theTargetDSS = "#0";
                if (theTargetDecimalPlaces > 0)
                {
                    // one zero per decimal place
                    theTargetDSS += "." + "0".repeat(theTargetDecimalPlaces);
                }

                theTargetDF = new DecimalFormat(theTargetDSS, theTargetDecimalFormat);
                theTargetDF.setGroupingUsed(false);

                theTargetAmountDS = theTargetDF.format(theTargetAmount) + " " + theCurrency;
            }
            catch (Exception e)
            {
                // A target formatting failure is logged, and the current amount computed above is
                // still posted.
                Log.getInstance().error("Twitch", "|EventSub| Could not parse charity campaign target amount. " + e.getMessage());
            }
        }

        EventData theEventData;

        theEventData = new EventData();
        theEventData.put(EventKey.CHARITY_NAME.key, theCharityName);
        theEventData.put(EventKey.CHARITY_DESCRIPTION.key, theCharityDescription);
        theEventData.put(EventKey.CHARITY_LOGO.key, theCharityLogo);
        theEventData.put(EventKey.CHARITY_WEBSITE.key, theCharityWebsite);
        theEventData.put(EventKey.CHARITY_STARTED_AT.key, theStartedAt);
        theEventData.put(EventKey.CHARITY_STOPPED_AT.key, theEndedAt);
        theEventData.put(EventKey.CHARITY_CURRENT_AMOUNT.key, String.valueOf(theCurrentAmount));
        theEventData.put(EventKey.CHARITY_CURRENT_AMOUNT_DISPLAY.key, theCurrentAmountDS);
        theEventData.put(EventKey.CHARITY_TARGET_AMOUNT.key, String.valueOf(theTargetAmount));
        theEventData.put(EventKey.CHARITY_TARGET_AMOUNT_DISPLAY.key, theTargetAmountDS);

        return theEventData;
    }

    /**
     * Posts the charity campaign event and logs it; logo and website are only logged when asked for.
     */
    private static void handleCharityCampaign(final JSONObject theJso, final String theEventName, final String theLabel, final boolean theShowDetails)
    {
        EventData			theEventData;

        // The same builder serves all three campaign stages. Only the event name, the label and
        // the logging of details differ.
        theEventData = buildCharityCampaign(theJso);

        EventBus.getInstance().post(new EventWrapper(theEventName, CharityCampaignEventType.INSTANCE, theEventData));

        // The progress part of the log is the current display text, a slash and the target display
        // text, for example "25.00 USD/5000.00 USD".
        Log.getInstance().info("Twitch", "Charity Campaign " + theLabel +
                "\n          Name:         " + theEventData.get(EventKey.CHARITY_NAME.key) +
                (theShowDetails
                        ? "\n          Logo:         " + theEventData.get(EventKey.CHARITY_LOGO.key) +
                          "\n          Website:      " + theEventData.get(EventKey.CHARITY_WEBSITE.key)
                        : "") +
                "\n          Progress      " + theEventData.get(EventKey.CHARITY_CURRENT_AMOUNT_DISPLAY.key) + "/" + theEventData.get(EventKey.CHARITY_TARGET_AMOUNT_DISPLAY.key));
    }

    /**
     * Shared by goal begin, progress and end; only the posted event name and the log label differ.
     */
    private static void handleGoalProgress(final JSONObject theJso, final String theEventName, final String theLabel)
    {
        String theType;
        String theDescription;
        String theIsAchieved;
        String theStartedAt;
        String theEndedAt;
        int theCurrentAmount;
        int theTargetAmount;

        theType = theJso.optString("type");
        theDescription = theJso.optString("description");
        // optBoolean without a default gives false for a missing flag, so the value stored is "0".
        theIsAchieved = theJso.optBoolean("is_achieved") ? "1" : "0";
        theCurrentAmount = theJso.optInt("current_amount", 0);
        // Current defaults to 0 and target to 1, so a goal event without amounts logs "0/1".
        theTargetAmount = theJso.optInt("target_amount", 1);
        theStartedAt = theJso.optString("started_at");
        // The end time also fills the "Expires at" log line, and it is empty when the field is
        // missing.
        theEndedAt = theJso.optString("ended_at");

        EventData theEventData;

        theEventData = new EventData();
        theEventData.put(EventKey.GOAL_TYPE.key, theType);
        theEventData.put(EventKey.GOAL_DESCRIPTION.key, theDescription);
        theEventData.put(EventKey.GOAL_IS_ACHIEVED.key, theIsAchieved);
        theEventData.put(EventKey.GOAL_CURRENT_AMOUNT.key, String.valueOf(theCurrentAmount));
        theEventData.put(EventKey.GOAL_TARGET_AMOUNT.key, String.valueOf(theTargetAmount));
        theEventData.put(EventKey.GOAL_STARTED_AT.key, theStartedAt);
        theEventData.put(EventKey.GOAL_ENDED_AT.key, theEndedAt);

        EventBus.getInstance().post(new EventWrapper(theEventName, GoalEventType.INSTANCE, theEventData));

        Log.getInstance().info("Twitch", "Goal " + theLabel +
                "\n          Type:           " + theType +
                "\n          Progress         " + theCurrentAmount + "/" + theTargetAmount +
                "\n          Expires at:      " + theEndedAt);
    }

    private static void handleGoalEnd(final JSONObject theJso)
    {
        // Passes the end event name and label to the shared goal handler.
        handleGoalProgress(theJso, "GoalEndEvent", "End");
    }

    private static void handleGoalStart(final JSONObject theJso)
    {
        // Passes the begin event name and label to the shared goal handler.
        handleGoalProgress(theJso, "GoalBeginEvent", "Start");
    }

    private static void handleHypetrainStart(final JSONObject theJso)
    {
        // Hype train begin is posted as HypeTrainBeginEvent through the same handler as progress.
        handleHypetrainProgress(theJso, "HypeTrainBeginEvent", "Start");
    }

    /**
     * Builds the same keys as handleHypetrainProgress. A missing last contribution becomes
     * "-,-,-,-,-", one dash for each of the five fields.
     */
    private static void handleHypetrainEnd(final JSONObject theJso)
    {
        int theTotal;
        int theProgress;
        int theGoal;
        int theLevel;
        String theStartedAt;
        String theExpiresAt;
        JSONArray theContributions;
        JSONObject theLastContribution;
        String theLastContributionLine;

        theTotal = theJso.optInt("total", -1);
        theProgress = theJso.optInt("progress", -1);
        theGoal = theJso.optInt("goal", -1);
        theLevel = theJso.optInt("level", -1);
        theStartedAt = theJso.optString("started_at");
        theExpiresAt = theJso.optString("expires_at");
        theContributions = theJso.optJSONArray("top_contributions");
        theLastContribution = theJso.optJSONObject("last_contribution");
        theLastContributionLine = "-,-,-,-,-";
        if (theLastContribution != null)
        {
            // Joins user id, login, name, type and total with commas, using "-" for each missing
            // field. The total is read as text.
            theLastContributionLine = theLastContribution.optString("user_id", "-") + "," +
                    theLastContribution.optString("user_login", "-") + "," +
                    theLastContribution.optString("user_name", "-") + "," +
                    theLastContribution.optString("type", "-") + "," +
                    theLastContribution.optString("total", "-");
        }

        EventData theEventData;

        theEventData = new EventData();
        theEventData.put(EventKey.HYPE_TRAIN_TOTAL.key, String.valueOf(theTotal));
        theEventData.put(EventKey.HYPE_TRAIN_PROGRESS.key, String.valueOf(theProgress));
        theEventData.put(EventKey.HYPE_TRAIN_GOAL.key, String.valueOf(theGoal));
        theEventData.put(EventKey.HYPE_TRAIN_LEVEL.key, String.valueOf(theLevel));
        theEventData.put(EventKey.HYPE_TRAIN_STARTED_AT.key, theStartedAt);
        theEventData.put(EventKey.HYPE_TRAIN_EXPIRES_AT.key, theExpiresAt);
        theEventData.put(EventKey.HYPE_TRAIN_LAST_CONTRIBUTION.key, theLastContributionLine);
        // The top contributions go in as the JSON text of the array.
        theEventData.put(EventKey.HYPE_TRAIN_TOP_CONTRIBUTIONS.key, theContributions.toString());

        EventBus.getInstance().post(new EventWrapper("HypeTrainEndEvent", HypeTrainEventType.INSTANCE, theEventData));

        // The end log shows only the final level and the total.
        Log.getInstance().info("Twitch", "Hypetrain End" +
                "\n          End Level         " + theLevel +
                "\n          Total:           " + theTotal);
    }

    private static void handleHypetrainProgress(final JSONObject theJso)
    {
        // Gives the progress event name and label to the shared handler.
        handleHypetrainProgress(theJso, "HypeTrainProgressEvent", "Progress");
    }

    /**
     * Begin and progress both come here. Numbers default to -1 when missing, and top contributions
     * go in as the JSON text of the array.
     */
    private static void handleHypetrainProgress(final JSONObject theJso, final String theEventName, final String theLabel)
    {
        int theTotal;
        int theProgress;
        int theGoal;
        int theLevel;
        String theStartedAt;
        String theExpiresAt;
        JSONArray theContributions;
        JSONObject theLastContribution;
        String theLastContributionLine;

        theTotal = theJso.optInt("total", -1);
        theProgress = theJso.optInt("progress", -1);
        theGoal = theJso.optInt("goal", -1);
        theLevel = theJso.optInt("level", -1);
        theStartedAt = theJso.optString("started_at");
        theExpiresAt = theJso.optString("expires_at");
        theContributions = theJso.optJSONArray("top_contributions");
        theLastContribution = theJso.optJSONObject("last_contribution");
        // Example: user id "1", login "u1", name "U1", type "bits" and total 500 give
        // "1,u1,U1,bits,500".
        theLastContributionLine = theLastContribution.optString("user_id", "-") + "," +
                theLastContribution.optString("user_login", "-") + "," +
                theLastContribution.optString("user_name", "-") + "," +
                theLastContribution.optString("type", "-") + "," +
                theLastContribution.optString("total", "-");

        EventData theEventData;

        theEventData = new EventData();
        theEventData.put(EventKey.HYPE_TRAIN_TOTAL.key, String.valueOf(theTotal));
        theEventData.put(EventKey.HYPE_TRAIN_PROGRESS.key, String.valueOf(theProgress));
        theEventData.put(EventKey.HYPE_TRAIN_GOAL.key, String.valueOf(theGoal));
        theEventData.put(EventKey.HYPE_TRAIN_LEVEL.key, String.valueOf(theLevel));
        theEventData.put(EventKey.HYPE_TRAIN_STARTED_AT.key, theStartedAt);
        theEventData.put(EventKey.HYPE_TRAIN_EXPIRES_AT.key, theExpiresAt);
        theEventData.put(EventKey.HYPE_TRAIN_LAST_CONTRIBUTION.key, theLastContributionLine);
        theEventData.put(EventKey.HYPE_TRAIN_TOP_CONTRIBUTIONS.key, theContributions.toString());

        EventBus.getInstance().post(new EventWrapper(theEventName, HypeTrainEventType.INSTANCE, theEventData));

        // The log shows progress against goal at the current level, the total and the expiry time.
        Log.getInstance().info("Twitch", "Hypetrain " + theLabel +
                "\n          Progress         " + theProgress + "/" + theGoal + " at level " + theLevel +
                "\n          Total:           " + theTotal +
                "\n          Expires at:      " + theExpiresAt);
    }

    /**
     * Posts title, language, category id and name, and the content labels. It is the only event
     * here posted through the two-argument EventWrapper, with no event type.
     */
    private static void handleChannelUpdate(final JSONObject theJso)
    {
        String theTitle;
        String theLanguage;
        String theCategoryId;
        String theCategoryName;
        JSONArray theContentClassificationLabels;

        theTitle = theJso.optString("title");
        theLanguage = theJso.optString("language");
        theCategoryId = theJso.optString("category_id");
        theCategoryName = theJso.optString("category_name");
        theContentClassificationLabels = theJso.optJSONArray("content_classification_labels");
        // Labels are joined with commas. Example: ["A","B"] gives "A,B", and an empty array gives
        // the empty string.
        StringJoiner theStringJoiner = new StringJoiner(",");
        for (int i = 0; i < theContentClassificationLabels.length(); i++) {
            theStringJoiner.add(theContentClassificationLabels.getString(i));
        }
        String theContentClassificationLabelsString = theStringJoiner.toString();

        EventData theEventData;

        theEventData = new EventData();
        theEventData.put(EventKey.CHANNEL_TITLE.key, theTitle);
        theEventData.put(EventKey.CHANNEL_LANGUAGE.key, theLanguage);
        theEventData.put(EventKey.CHANNEL_CATEGORY_ID.key, theCategoryId);
        theEventData.put(EventKey.CHANNEL_CATEGORY_NAME.key, theCategoryName);
        theEventData.put(EventKey.CHANNEL_CLASSIFICATIONS.key, theContentClassificationLabelsString);

        // Posted without an event type, unlike the EventWrapper events in the other handlers.
        EventBus.getInstance().post(new EventWrapper("ChannelUpdateEvent", theEventData));

        Log.getInstance().info("Twitch", "Channel Info Updated" +
                "\n          Title:           " + theTitle +
                "\n          Language:        " + theLanguage +
                "\n          Category Id:     " + theCategoryId +
                "\n          Category Name:   " + theCategoryName +
                "\n          Classifications: " + theContentClassificationLabelsString);
    }
}
