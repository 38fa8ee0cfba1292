/*
 * Declares a final StateComponent implementation with no fields or methods.
 */
package app.ui.form.components;

public final class SeventhStateComponent implements StateComponent {
}
