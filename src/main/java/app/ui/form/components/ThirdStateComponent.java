/*
 * A final, empty StateComponent implementation with no members added.
 */
package app.ui.form.components;

public final class ThirdStateComponent implements StateComponent {
}
