/*
 * Opens a one-shot chat WebSocket that logs in, sends a single raw command and then closes. The
 * constructor connects at once, and onOpen sends the token and the login. onMessage waits for the
 * login-confirmed numeric, sends the command, and closes on the next message received. The closed
 * flag, shared by all handlers, stops any further sends once the socket is closed or the login
 * fails.
 */
package app.twitch;

import app.core.logging.Log;

import java.io.IOException;
import java.net.URI;

import javax.websocket.ClientEndpoint;
import javax.websocket.CloseReason;
import javax.websocket.ContainerProvider;
import javax.websocket.DeploymentException;
import javax.websocket.OnClose;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.WebSocketContainer;

@ClientEndpoint
public final class TwitchChatSocket {

	private Session session = null;
	private boolean closed = false;

    // raw line sent once the chat login is confirmed
    private String command;

    private boolean commandSent = false;

	/**
	 * Any connection failure is logged and rethrown as a DeploymentException, so callers see only
	 * that exception type.
	 */
	public TwitchChatSocket(String rawLine) throws DeploymentException {
		 command = rawLine;
		 try {
	        WebSocketContainer container = ContainerProvider.getWebSocketContainer();
	        container.connectToServer(this, new URI(TwitchApi.chatAddress()));
		 } catch (DeploymentException deploye) {
	        Log.getInstance().error("Twitch", "Connecting Twitch WebSocket: " + deploye.getMessage());
	        throw deploye;
		 } catch (Exception e) {
			Log.getInstance().error("Twitch", "Twitch WebSocket error: " +  e.getMessage());
			throw new DeploymentException(e.getMessage(), e);
		 }
	}

	@OnOpen
	public final void onOpen(Session session) {
    	Log.getInstance().info("Twitch", "Twitch connected for action");
    	this.session = session;
    	// Reset here so that sendRaw below is allowed to write.
    	this.closed = false;

    	this.sendRaw("PASS oauth:" +  TwitchApi.getAccessToken());
    	this.sendRaw("NICK " + TwitchApi.getLogin());
	}

    @OnClose
    public final void onClose(Session session, CloseReason closeReason) {
    	Log.getInstance().info("Twitch", "Twitch closing after action");
		this.session = null;
		this.closed = true;
		close();
    }

    @OnMessage
    public final void onMessage(String message) {
    	if (!message.contains("PING :")) {
	    	Log.getInstance().info("Twitch", "Twitch Chat message received: " + message);
    	}

    	if (message.contains("NOTICE * :Login authentication failed")) {
    		// authentication failed.
    		TwitchApi.reportError("Chat Authentication failed. Are you sure the credentials you filled in are correct? Please re-auth your Twitch account.");

    		this.close();
    	}


    	// Checked before closed, so the first reply after the command closes the socket. The 376
    	// line that triggers the command is not affected, because commandSent is set after this
    	// check.
    	if (this.commandSent) {
    		System.out.println("Command send and feedback, ending socket...");
    		this.close();
    	}

    	// Stops after an authentication failure or the post-command close, so the command is sent
    	// only once.
    	if (this.closed) {
    		return;
    	}

    	if (message.contains("tmi.twitch.tv 376")) {
            // authentication approved; the socket closes on the answer to the command.
    		this.sendRaw(command);
    		this.commandSent = true;
    	}
    }

    private void sendRaw(String message) {
		if (closed) {
			return;
		}

    	// The token is masked in the log line, while the real message is still sent unchanged.
    	if (message.contains("PASS oauth")) {
	    	Log.getInstance().info("Twitch", "Twitch sendMessage: PASS oauth: --REMOVED_IN_LOGGING--");
    	} else if (message.contains("PONG :")) {
    		Log.getInstance().info("Twitch", "Twitch Chat PING PONG");
        } else {
	    	Log.getInstance().info("Twitch", "Twitch Chat send message: " + message);
    	}

    	if (session != null) {
    		session.getAsyncRemote().sendText(message);
    	}
    }

    private void close() {
    	try {
	    	if (session != null) {
	    		session.close();
	    	}
    	} catch(IOException ioe) {

    	}

    	// Reset even if session.close throws, so the socket counts as closed either way.
    	this.session = null;
    	this.closed = true;
    }
}
