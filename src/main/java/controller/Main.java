/*
 * Starts the JavaFX client: start hands the first raw launch argument to show, which loads the
 * upload form from FXML, gives its controller the web parameters and then the stage, and titles
 * and shows the window; show returns the controller so callers can inspect it.
 */
package controller;

import java.io.IOException;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.stage.Stage;

/**
 * Starts the client: the school's web page passes its request values as one JSON argument.
 */
public class Main extends Application {

    @Override
    public void start(Stage stage) throws IOException {
        // Without any launch argument get(0) throws IndexOutOfBoundsException and no window opens.
        show(stage, getParameters().getRaw().get(0));
    }

    static FXStudGradeUploadController show(Stage stage, String webparams) throws IOException {
        FXMLLoader loader = new FXMLLoader(Main.class.getResource("/view/FXStudGradeUpload.fxml"));
        stage.setScene(new Scene(loader.load()));
        FXStudGradeUploadController controller = loader.getController();
        controller.setWebparams(webparams);
        controller.setStage(stage);
        stage.setTitle("畢業生資料上傳");
        stage.show();
        return controller;
    }

    public static void main(String[] args) {
        launch(args);
    }
}
