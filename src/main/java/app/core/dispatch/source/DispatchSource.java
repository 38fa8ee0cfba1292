package app.core.dispatch.source;

/**
 * What dispatched an event to the actions.
 */
public enum DispatchSource {
}
