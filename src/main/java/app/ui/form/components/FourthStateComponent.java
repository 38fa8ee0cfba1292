/*
 * Implements StateComponent as a final class with an empty body.
 */
package app.ui.form.components;

public final class FourthStateComponent implements StateComponent {
}
