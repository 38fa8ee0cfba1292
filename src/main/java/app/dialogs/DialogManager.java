/*
 * Shows a JavaFX alert and maps its answer to RESULT_OK or RESULT_CANCEL; because it uses
 * showAndWait, it must be called on the FX thread.
 */
package app.dialogs;

import app.dialogs.presets.DialogPresets;

import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.stage.Modality;

public final class DialogManager {
    public static final int RESULT_OK = 0;
    public static final int RESULT_CANCEL = 1;

    /**
     * Shows the dialog and waits for the answer. Type 2 is a question; any other an information.
     */
    public static int show(int type, DialogPresets options, boolean modal, boolean cancelable) {
        Alert alert = new Alert(type == 2 ? Alert.AlertType.CONFIRMATION : Alert.AlertType.INFORMATION, options.message);
        alert.initModality(modal ? Modality.APPLICATION_MODAL : Modality.NONE);
        // Keeping only OK removes the Cancel button that a confirmation would otherwise have.
        if (!cancelable) {
            alert.getButtonTypes().setAll(ButtonType.OK);
        }
        // Any answer other than OK gives RESULT_CANCEL, including no answer at all.
        return alert.showAndWait().orElse(ButtonType.CANCEL) == ButtonType.OK ? RESULT_OK : RESULT_CANCEL;
    }
}
