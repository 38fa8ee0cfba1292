/*
 * An empty final class whose sole content is implementing StateComponent.
 */
package app.ui.form.components;

public final class SecondStateComponent implements StateComponent {
}
