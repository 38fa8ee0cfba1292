/*
 * Parses raw chat lines that carry a tag block and checks that the user, the text, the badge flags
 * and the subscribed months are read from the tags. Empty tags give false and zero, and a line
 * with no tags gives null.
 */
package app.twitch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ChatMessageTest {
    @Test
    void readsTheBadgesMonthsAndFlagsFromTheTags() {
        // The months come from badge-info subscriber/14, not from the subscriber/12 badge, so 14
        // is expected.
        ChatMessage chat = ChatMessage.parse("@badge-info=subscriber/14;badges=moderator/1,subscriber/12,vip/1;color=#FF0000;display-name=Viewer;"
                + "first-msg=1;id=x;mod=1;msg-id=highlighted-message;room-id=1001;subscriber=1;user-id=1002;user-type=mod "
                + ":viewer!viewer@viewer.tmi.twitch.tv PRIVMSG #streamer :hi there\r\n");
        assertEquals("viewer", chat.getUser());
        assertEquals("hi there", chat.getMessage());
        assertTrue(chat.isModerator() && chat.isSubscriber() && chat.isVip() && chat.isFirstMessage() && chat.isHighlighted());
        assertFalse(chat.isBroadcaster() || chat.isStaff() || chat.isTurbo());
        assertEquals(14, chat.getSubscribedMonths());

        // Every tag here is empty or 0 and there is no msg-id, so each flag is false and the
        // months fall back to 0.
        ChatMessage plain = ChatMessage.parse("@badge-info=;badges=;color=;display-name=Fan;first-msg=0;id=y;mod=0;room-id=1001;subscriber=0;"
                + "user-type= :fan!fan@fan.tmi.twitch.tv PRIVMSG #streamer :hello");
        assertEquals("fan", plain.getUser());
        assertEquals("hello", plain.getMessage());
        assertFalse(plain.isModerator() || plain.isSubscriber() || plain.isFirstMessage() || plain.isHighlighted());
        assertEquals(0, plain.getSubscribedMonths());

        // Without the leading @ tag block, parse returns null rather than a message.
        assertNull(ChatMessage.parse(":fan!fan@fan.tmi.twitch.tv PRIVMSG #streamer :no tags"));
    }
}
