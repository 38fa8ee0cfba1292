/*
 * Keeps three string-keyed maps for each action: properties, default settings and explicit
 * settings. A setting is read from the explicit map first and from the defaults otherwise.
 * Subclasses supply the description, event matching, settings application and edit pane.
 */
package app.core.action.base;

import app.core.data.EventData;
import app.core.dispatch.source.DispatchSource;
import app.core.media.model.NamedTarget;
import app.core.model.ContextType;

import java.util.HashMap;

import javafx.scene.layout.Pane;

/**
 * An action or event of the action system: its properties, and its settings over their defaults.
 */
public abstract class BaseAction {
    private final HashMap<String, Object> properties = new HashMap<>();
    private final HashMap<String, Object> defaults = new HashMap<>();
    private final HashMap<String, Object> settings = new HashMap<>();

    public final void setProperty(String key, Object value) {
        properties.put(key, value);
    }

    public final void setDefaultSetting(String key, Object value) {
        defaults.put(key, value);
    }

    /**
     * This tests containsKey rather than null, so a setting explicitly set to null hides its
     * default: after setDefaultSetting("x", 5) and setSetting("x", null), the result is null.
     */
    public final Object getSetting(String key) {
        return settings.containsKey(key) ? settings.get(key) : defaults.get(key);
    }

    public final void setSetting(String key, Object value) {
        settings.put(key, value);
    }

    public abstract String describe(int actionIndex);

    public abstract void applySettings(EventData data);

    public abstract int matchEvent(NamedTarget target, ContextType contextType, int triggerEventTag, int triggerExtraData, EventData data, DispatchSource source);

    public abstract Pane buildEditPane(int paneWidth, int paneHeight, int editRequesterActionType, int onHoldToggle, int currentIndex);
}
