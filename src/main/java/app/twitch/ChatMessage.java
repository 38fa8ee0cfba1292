/*
 * Parses one raw tagged chat line into a value object holding the message text, sender name, role
 * flags and subscription months. parse is the only code that fills the fields, and the getters
 * just read them. Any failure while parsing yields null instead of an object.
 */
package app.twitch;

public final class ChatMessage {
    private String message = "";
    private String user = "";
    private boolean moderator = false;
    private boolean subscriber = false;
    private boolean staff = false;
    private boolean turbo = false;
    private boolean broadcaster = false;
    private boolean admin = false;
    private boolean vip = false;
    private boolean ambassador = false;
    private boolean firstMessage = false;
    private boolean highlighted = false;
    private int subscribedMonths = 0;
    
	public static ChatMessage parse(String chat) {
		try {
			final ChatMessage twitchCM = new ChatMessage();

			final int index = chat.indexOf("PRIVMSG");
			// These are plain substring checks over the whole line, so these tags may sit anywhere
			// in it.
			twitchCM.moderator = chat.contains("mod=1;");
			twitchCM.firstMessage = chat.contains("first-msg=1;");
			twitchCM.highlighted = chat.contains("msg-id=highlighted-message;");

			// ";badges=" is eight characters, so start + 8 is where the badge list begins, and the
			// list ends at the next semicolon.
			final int start = chat.indexOf(";badges=");
			final String badges = chat.substring(start + 8, chat.indexOf(";", start + 6));

			try {
				// Badges are matched by substring, so "subscriber/12" sets subscriber, and a
				// founder badge also counts as a subscriber.
				for (String realBadge : badges.split(",")) {
					if (realBadge.trim().contains("subscriber") || realBadge.trim().contains("founder")) {
						twitchCM.subscriber = true;
					}
					if (realBadge.trim().contains("staff")) {
						twitchCM.staff = true;
					}
					if (realBadge.trim().contains("turbo")) {
						twitchCM.turbo = true;
					}
					if (realBadge.trim().contains("broadcaster")) {
						twitchCM.broadcaster = true;
					}
					if (realBadge.trim().contains("admin")) {
						twitchCM.admin = true;
					}
					if (realBadge.trim().contains("vip")) {
						twitchCM.vip = true;
					}
					if (realBadge.trim().contains("ambassador")) {
						twitchCM.ambassador = true;
					}
				}
			} finally {
				// Runs even if the badge loop throws. A month count that is not an integer becomes
				// 0.
				if (chat.contains("badge-info=subscriber")) {
					// skip "badge-info=subscriber/" to reach the month count
					final int monthsStart = chat.indexOf("badge-info=subscriber") + 22;
					final String months = chat.substring(monthsStart, chat.indexOf(";", monthsStart));
					int subMonth;
					try {
						subMonth = Integer.parseInt(months);
					} catch (Exception e) {
						subMonth = 0;
					}
					twitchCM.subscribedMonths = subMonth;
				}
			}

			// The message text follows the first " :" after PRIVMSG, with carriage returns and
			// line feeds removed.
			final String privmsg = chat.substring(index);
			final String text = privmsg.substring(privmsg.indexOf(" :") + 2).replaceAll("(\\r|\\n)", "");
			// The sender is taken from between the first " :" in the line and the next "!". For
			// "@badges=vip/1;mod=0; :ann!ann@host PRIVMSG #c :hi" this gives user "ann" and
			// message "hi".
			final int usernameIndex = chat.indexOf(" :");
			final String user = chat.substring(usernameIndex + 2, chat.indexOf("!", usernameIndex));
			twitchCM.message = text;
			twitchCM.user = user;

			return twitchCM;
		} catch (Exception ce) {
			return null;
		}
	}
	public final String getMessage() {
		return message;
	}
	public final String getUser() {
		return user;
	}
	public final boolean isModerator() {
		return moderator;
	}
	public final boolean isSubscriber() {
		return subscriber;
	}
	public final boolean isStaff() {
		return staff;
	}
	public final boolean isTurbo() {
		return turbo;
	}
	public final boolean isBroadcaster() {
		return broadcaster;
	}
	public final boolean isAdmin() {
		return admin;
	}
	public final boolean isVip() {
		return vip;
	}
	public final boolean isFirstMessage() {
		return firstMessage;
	}
	public final int getSubscribedMonths() {
		return subscribedMonths;
	}
	public final boolean isAmbassador() {
		return ambassador;
	}
	public final boolean isHighlighted() {
		return highlighted;
	}
}
