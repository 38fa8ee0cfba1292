/*
 * Holds one editable form value and its display settings, all copied from an InputFieldBuilder
 * when constructed. The value moves between a working copy and a saved copy: setValue changes only
 * the working value, commit checks it and on success makes it the saved value, and reset copies
 * the saved value back. isModified compares the two with equals. A validator result of 0 means
 * accepted, and any other number is passed to onError.
 */
package app.ui.form;

import java.util.ArrayList;
import java.util.function.Consumer;
import java.util.function.Function;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

/**
 * Entry in a settings table
 *
 */
public final class InputField {
    private InputType type = InputType.TYPE_TEXTFIELD;

    private String text = "";
    private String hint = "";
    private String title = "Request";
    private String color = "#aaaaaa";

    private boolean enabled = true;
    private boolean visible = true;

    private Object savedValue = "";
    private Object value = "";

    private Consumer<Object> onAccept;

    private Consumer<Integer> onError;
    private Function<Object, Integer> validator;

    private EventHandler<ActionEvent> action = actionEvent -> handleAction(actionEvent);

    /**
     * This is the builder's own list instance, not a copy, so changes made through getItems are
     * also seen by the builder and by any other field built from it.
     */
    private ArrayList<Object> items;

    /**
     * Get entry from builder
     *
     * @param b Build object
     */
    InputField(InputFieldBuilder b) {
        // Every field is overwritten from the builder, so the builder's defaults, not the
        // initializers above, decide a new field's starting state.
        this.type = b.type;
        this.text = b.text;
        this.savedValue = b.savedValue;
        this.value = b.value;
        this.onAccept = b.onAccept;
        this.validator = b.validator;
        this.onError = b.onError;
        this.items = b.items;
        this.color = b.color;
        this.action = b.action;
        this.title = b.title;
        this.enabled = b.enabled;
        this.hint = b.hint;
        this.visible = b.visible;
    }

    /**
     * Validate & accept the current value
     *
     * @return Property changed
     */
    public final boolean commit() {
        // Zero stands for no error, so a field without a validator accepts every value.
        int error = 0;

        // Check against validator if it is set
        if (this.validator != null) {
            error = this.validator.apply(this.value);
        }

        if (error == 0) {
            // Fire onAccept when value can be accepted
            if (this.onAccept != null) {
                // onAccept runs before savedValue is updated, so inside the callback getSavedValue
                // still returns the previous value.
                this.onAccept.accept(this.value);
            }

            // Set saved value
            this.savedValue = this.value;

            return true;
        }
        else {
            // onError was set so fire when value cannot be accepted
            if (this.onError != null) {
                // On rejection the working value is kept, so isModified still reports the change
                // and reset can still restore the saved value.
                this.onError.accept(error);
            }
        }

        return false;
    }

    public final InputType getType() {
        return this.type;
    }

    public final Object getSavedValue() {
        return this.savedValue;
    }

    public final Object getValue() {
        return this.value;
    }

    public final void setValue(Object value) {
        this.value = value;
    }

    public final String getText() {
        return this.text;
    }

    public final String getHint() {
        return hint;
    }

    public final ArrayList<Object> getItems() {
        return this.items;
    }

    public final String getColor() {
        return this.color;
    }

    public final EventHandler<ActionEvent> getAction() {
        return this.action;
    }

    private static void handleAction(ActionEvent actionEvent) {

    }

    /**
     * Reset changes
     */
    public final void reset() {
        // No callback fires here; only the working value changes.
        this.value = this.savedValue;
    }

    public final String getTitle() {
        return this.title;
    }

    public final boolean isEnabled() {
        return this.enabled;
    }

    public final boolean isModified() {
        // value must not be null, since equals is called on it, and the result follows the value
        // type's equals: a saved "5" and a working Integer 5 count as modified.
        if (this.value.equals(this.savedValue)) {
            return false;
        }

        return true;
    }

    public final boolean isVisible() {
        return this.visible;
    }

    public final void hide() {
        this.visible = false;
    }
}
