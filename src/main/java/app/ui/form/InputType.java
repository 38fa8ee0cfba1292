package app.ui.form;

/**
 * How SettingsFrame shows an InputField.
 */
public enum InputType {
    TYPE_TEXTFIELD,
    TYPE_COMBOBOX,
    TYPE_CURVE_COMBOBOX
}
