/*
 * A final class implementing StateComponent, declaring no members of its own.
 */
package app.ui.form.components;

public final class EighthStateComponent implements StateComponent {
}
