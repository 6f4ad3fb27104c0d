/*
 * Stand-in for JfxMessageBox's jfx.messagebox.MessageBox, which no registry serves: only the
 * member the controller calls, a modal box on JavaFX's Alert. Of the option it reads the icon
 * bits: 16777216 error, anything else information.
 */
package jfx.messagebox;

import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.stage.Window;

public class MessageBox {

    public static void show(Window parent, String message, String title, int option) {
        Alert alert = new Alert((option & 16777216) != 0 ? Alert.AlertType.ERROR : Alert.AlertType.INFORMATION, message, ButtonType.OK);
        alert.initOwner(parent);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.showAndWait();
    }
}
