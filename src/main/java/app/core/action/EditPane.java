/*
 * Builds a two-column settings grid, with a label in column 0 and a choice box in column 1 of the
 * same row, and reports each choice change through the caller's callback.
 */
package app.core.action;

import app.core.action.base.BaseAction;
import app.core.model.CurveOption;

import java.util.ArrayList;
import java.util.function.Consumer;

import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;
import javafx.util.StringConverter;

/**
 * The pane in which an action's settings are edited, one row a setting.
 */
public final class EditPane extends GridPane {
    /**
     * Cells sit 8 pixels apart both across and down.
     */
    public EditPane(BaseAction action) {
        setHgap(8);
        setVgap(8);
    }

    public void addLabel(int row, String text) {
        add(new Label(text), 0, row);
    }

    public void addChoice(int row, CurveOption selected, ArrayList<CurveOption> options, Consumer<Object> onChange) {
        ComboBox<CurveOption> choice = new ComboBox<>();
        choice.getItems().addAll(options);
        // Each option shows as its name and a null value as empty text; fromString is needed only
        // when the box is editable, and it is not set to be editable here.
        choice.setConverter(new StringConverter<>() {
            @Override
            public String toString(CurveOption option) {
                return option == null ? "" : option.getName();
            }

            @Override
            public CurveOption fromString(String text) {
                return null;
            }
        });
        // The preselection is matched by number, not by object, so an equal-valued copy still
        // selects; with no match the box stays empty, and with several matches the last one wins.
        for (CurveOption option : options) {
            if (option.getValue() == selected.getValue()) {
                choice.setValue(option);
            }
        }
        // Added after the initial setValue, so the preselection itself does not call onChange.
        choice.valueProperty().addListener((observable, oldValue, newValue) -> onChange.accept(newValue));
        add(choice, 1, row);
    }
}
