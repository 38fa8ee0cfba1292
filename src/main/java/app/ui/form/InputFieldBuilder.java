/*
 * Collects the settings for an InputField through chained setters, each returning the builder
 * itself. build passes the whole builder to the InputField constructor, which reads the fields
 * directly; that is why they are package-private. setValue fills both the working and the saved
 * value, so a freshly built field is not modified. Fields built from the same builder share one
 * items list.
 */
package app.ui.form;

import app.core.model.CurveOption;

import java.util.ArrayList;
import java.util.function.Consumer;
import java.util.function.Function;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

/**
 * Builder for an entry in a input table
 *
 */
public final class InputFieldBuilder {
    InputType type = InputType.TYPE_TEXTFIELD;

    String text = "";
    String hint = "";
    String title = "Request";
    String color = "#aaaaaa";

    boolean enabled = true;

    Object savedValue = "";
    Object value = "";

    Consumer<Object> onAccept;

    Consumer<Integer> onError;
    Function<Object, Integer> validator;

    /**
     * Starts as an empty list, so a field built without items returns an empty list rather than
     * null.
     */
    ArrayList<Object> items = new ArrayList<>();

    EventHandler<ActionEvent> action = actionEvent -> handleAction(actionEvent);
    boolean visible = true;

    public final InputFieldBuilder setType(InputType type) {
        this.type = type;
        return this;
    }

    public final InputFieldBuilder setText(String text) {
        this.text = text;
        return this;
    }

    public final InputFieldBuilder setHint(String str) {
        this.hint = str;
        return this;
    }

    public final InputFieldBuilder setValue(Object value) {
        // Both values are set together, so isModified on the built field starts false.
        this.savedValue = value;
        this.value = value;
        return this;
    }

    public final InputFieldBuilder setOnAccept(Consumer<Object> onAccept) {
        this.onAccept = onAccept;
        return this;
    }

    public final InputFieldBuilder setValidator(Function<Object, Integer> validator) {
        this.validator = validator;
        return this;
    }

    public final InputFieldBuilder setOnError(Consumer<Integer> onError) {
        this.onError = onError;
        return this;
    }

    public final InputFieldBuilder setItems(ArrayList<String> items) {
        // The cast through the raw type reuses the caller's list as is, without copying, so later
        // changes to that list show up in the field.
        this.items = (ArrayList<Object>) (ArrayList) items;
        return this;
    }

    /**
     * This needs its own name because setItems(ArrayList<String>) and
     * setItems(ArrayList<CurveOption>) would have the same erasure and could not both be declared
     * as overloads.
     */
    public final InputFieldBuilder setItems2(ArrayList<CurveOption> items) {
        this.items = (ArrayList<Object>) (ArrayList) items;
        return this;
    }

    public final InputFieldBuilder setColor(String color) {
        this.color = color;
        return this;
    }

    public final InputFieldBuilder setAction(EventHandler<ActionEvent> onAction) {
        this.action = onAction;
        return this;
    }

    public final InputFieldBuilder setTitle(String title) {
        this.title = title;
        return this;
    }

    public final InputFieldBuilder setEnabled(boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    public final InputField build() {
        return new InputField(this);
    }

    private static void handleAction(ActionEvent actionEvent) {

    }
}
