/*
 * Opens the upload window through Main.show and checks what the controller reads from the web
 * parameters and how the PIN field drives the upload button. The whole check runs inside a
 * FutureTask posted with Platform.runLater, because JavaFX stages must be created on the FX
 * thread. The JUnit thread waits on the task's result, so a failed assertion surfaces in the test.
 */
package controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.PasswordField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class FXStudGradeUploadControllerTest {

    @BeforeAll
    static void startFx() {
        try {
            // startup throws IllegalStateException when the toolkit is already running in this
            // JVM.
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // another test class started it
        }
    }

    @Test
    void opensWithWebParamsAndEnablesButtonOnPin() throws Exception {
        FutureTask<Void> check = new FutureTask<>(() -> {
            Stage stage = new Stage();
            FXStudGradeUploadController controller = Main.show(stage, "{\"curr_seme\":\"1141\",\"session_id\":\"s1\",\"useragent\":\"ua\","
                    + "\"target_page\":\"http://localhost/upload.php\",\"upload_id\":\"U1\",\"submit_ip\":\"127.0.0.1\"}");
            assertEquals("http://localhost/upload.php", controller.getTargetpage());
            assertEquals("127.0.0.1", controller.getSubmit_ip());
            assertTrue(stage.isShowing());

            PasswordField pin = (PasswordField) stage.getScene().lookup("#tfPin");
            Node button = stage.getScene().lookup("#btnStudGradeUpload");
            assertTrue(button.isDisabled());
            pin.setText("1234");
            // setText alone sends no key event, so a KEY_RELEASED event is fired by hand before
            // the button state is checked.
            pin.fireEvent(new KeyEvent(KeyEvent.KEY_RELEASED, "4", "4", KeyCode.DIGIT4, false, false, false, false));
            assertFalse(button.isDisabled());
            pin.clear();
            pin.fireEvent(new KeyEvent(KeyEvent.KEY_RELEASED, "", "", KeyCode.BACK_SPACE, false, false, false, false));
            assertTrue(button.isDisabled());

            // A JSON without a key is only logged: the keys before it are read, the window opens.
            Stage partial = new Stage();
            controller = Main.show(partial, "{\"curr_seme\":\"1142\",\"session_id\":\"s2\"}");
            assertEquals("s2", controller.getSession_id());
            assertNull(controller.getTargetpage());
            assertTrue(partial.isShowing());
            stage.close();
            partial.close();
            return null;
        });
        Platform.runLater(check);
        // get rethrows an assertion failure from the FX thread as ExecutionException, and after 30
        // seconds it gives up with TimeoutException.
        check.get(30, TimeUnit.SECONDS);
    }
}
