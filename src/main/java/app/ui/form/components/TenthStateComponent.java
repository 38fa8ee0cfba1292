/*
 * Implements StateComponent and declares nothing else; the class is final.
 */
package app.ui.form.components;

public final class TenthStateComponent implements StateComponent {
}
