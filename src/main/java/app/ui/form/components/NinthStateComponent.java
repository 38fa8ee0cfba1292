/*
 * A member-less final class that only implements the StateComponent interface.
 */
package app.ui.form.components;

public final class NinthStateComponent implements StateComponent {
}
