/*
 * Holds a label and an EventData target. setLabel returns this object so calls can be chained,
 * setTarget returns nothing, and subclasses can override getTarget.
 */
package app.core.media.model;

import app.core.data.EventData;

public class NamedTarget {

    private String label;
    protected EventData target;

    //Get and Sets.

    public final String getLabel() {
        return label;
    }

    public final NamedTarget setLabel(String label) {
        this.label = label;
        return this;
    }

    public EventData getTarget() {
        return target;
    }

    public final void setTarget(EventData ed) {
        target = ed;
    }
}
