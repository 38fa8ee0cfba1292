/*
 * Checks that the widget event's describe text and its matchEvent result follow the Show/Hide
 * option picked in its edit pane: a match returns 1, and anything else returns 2.
 */
package app.melnolor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import app.TestSupport;
import app.core.model.CurveOption;
import app.core.stream.EventSubTarget;

import javafx.scene.control.ComboBox;
import javafx.scene.layout.Pane;

import org.junit.jupiter.api.Test;

class MelnoLorMediaRequestWidgetEventTest {
    /**
     * The only event name that can match; another name returns 2 even when its state is On.
     */
    static final String SHOW_ON_STREAM = "com.melnolor.obslive.media-request-show-on-stream";

    @Test
    void matchesTheWidgetStateThatItsOptionNames() throws Exception {
        MelnoLorMediaRequestWidgetEvent event = new MelnoLorMediaRequestWidgetEvent();
        assertEquals("When SE.Live Media Requests widget change to Show", event.describe(0));
        assertEquals(1, event.matchEvent(new EventSubTarget(SHOW_ON_STREAM, "On"), null, 0, 0, null, null));
        assertEquals(2, event.matchEvent(new EventSubTarget(SHOW_ON_STREAM, "Off"), null, 0, 0, null, null));
        // A null state counts as no match and does not fail.
        assertEquals(2, event.matchEvent(new EventSubTarget(SHOW_ON_STREAM, null), null, 0, 0, null, null));
        assertEquals(2, event.matchEvent(new EventSubTarget("another.event", "On"), null, 0, 0, null, null));

        // the edit pane's choice sets the option: hide then matches Off
        Pane pane = TestSupport.fx(() -> event.buildEditPane(400, 300, 0, 0, 0));
        ComboBox<CurveOption> choice = TestSupport.find(pane, ComboBox.class).get(0);
        assertEquals("Show", choice.getValue().getName());
        TestSupport.fx(() -> choice.setValue(choice.getItems().get(1)));
        assertEquals("When SE.Live Media Requests widget change to Hide", event.describe(0));
        // With Hide picked, a lowercase off still returns 1, so the Off comparison ignores case.
        assertEquals(1, event.matchEvent(new EventSubTarget(SHOW_ON_STREAM, "off"), null, 0, 0, null, null));
        assertEquals(2, event.matchEvent(new EventSubTarget(SHOW_ON_STREAM, "On"), null, 0, 0, null, null));
    }
}
