/*
 * A final class with an empty body implementing StateComponent.
 */
package app.ui.form.components;

public final class SixthStateComponent implements StateComponent {
}
