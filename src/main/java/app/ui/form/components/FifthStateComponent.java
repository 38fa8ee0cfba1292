/*
 * A final StateComponent implementation whose body declares nothing at all.
 */
package app.ui.form.components;

public final class FifthStateComponent implements StateComponent {
}
