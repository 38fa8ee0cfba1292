/*
 * Final and empty, this class only marks itself a StateComponent.
 */
package app.ui.form.components;

public final class PrimaryStateComponent implements StateComponent {
}
