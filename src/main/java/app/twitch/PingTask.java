/*
 * Timer task that, on each run, sends a JSON PING message through the chat client given at
 * construction.
 */
package app.twitch;

import java.util.TimerTask;

final class PingTask extends TimerTask {
	private ChatClient chatClient;
	
	PingTask(ChatClient twitchChatClient) {
		this.chatClient = twitchChatClient;
	}

	@Override
	public final void run() {
		chatClient.send("{\"type\": \"PING\"}");
	}
}
