/*
 * An empty final StateComponent implementation; it adds no fields or methods.
 */
package app.ui.form.components;

public final class EleventhStateComponent implements StateComponent {
}
