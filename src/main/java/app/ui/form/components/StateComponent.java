package app.ui.form.components;

/**
 * A component that ComponentRegistry offers for selection.
 */
public interface StateComponent {
}
