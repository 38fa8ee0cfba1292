/*
 * Created under the name RaidEvent with empty data; the raider and the viewer count are held as
 * strings in this class's own fields.
 */
package app.services.twitch.events;

import app.core.data.EventData;

public final class RaidEvent extends EventWrapper {
    private final String raider;
    private final String viewers;

    public RaidEvent(String raider, String viewers) {
        super("RaidEvent", new EventData());
        this.raider = raider;
        this.viewers = viewers;
    }
}
