/*
 * Created under the name FollowEvent with empty data; the user name is kept only in this class's
 * own field.
 */
package app.services.twitch.events;

import app.core.data.EventData;

public final class FollowEvent extends EventWrapper {
    private final String userName;

    public FollowEvent(String userName) {
        super("FollowEvent", new EventData());
        this.userName = userName;
    }

    public String getUserName() {
        return userName;
    }
}
