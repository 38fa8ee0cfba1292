package app.core.model;

/**
 * Where an action is run from.
 */
public enum ContextType {
}
