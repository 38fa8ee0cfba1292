package app.plugins.upgrade;

import app.frames.Messages;

import javafx.scene.control.Alert;
import javafx.stage.Stage;

/**
 * STAND-IN for the Pro purchase dialog. Purchases are a billing service that this build does not
 * have: the dialog only says so, and the answer is always unpaid. Nothing here unlocks Pro.
 */
public final class ProUpgradeDialog extends Alert {
    public ProUpgradeDialog(Stage owner) {
        super(Alert.AlertType.INFORMATION, Messages.getString("ProUpgrade.msg_not_available"));
        initOwner(owner);
    }
}
