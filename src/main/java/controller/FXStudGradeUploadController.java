/*
 * Runs a JavaFX form where the user types a PIN and starts a graduate-data upload in the
 * background. The host calls setWebparams with a JSON string, and parseWebParams copies six values
 * out of it into the fields. initialize hides the progress indicator and disables the button, and
 * enableVerify turns the button on once the PIN field has text. doVerifySmartCard builds a
 * StudGradeUploadTask from those fields and the PIN and runs it on a new thread. The task's
 * handlers lock and unlock the form and show the resulting MESSAGE in a dialog, so setWebparams
 * must be called before the button is pressed or the task gets null values.
 */
package controller;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.concurrent.WorkerStateEvent;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.PasswordField;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Stage;

import jfx.messagebox.MessageBox;

import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

import utils.MESSAGE;
import utils.TCCertUtil;
import utils.tasks.StudGradeUploadTask;

public class FXStudGradeUploadController implements Initializable {

    /**
     * Raw JSON text; setting it through setWebparams also overwrites the six fields parsed from
     * it.
     */
    private String webparams;
    private Stage stage;
    private static final Logger logger = Logger.getLogger(FXStudGradeUploadController.class);
    private String session_id;
    private String curr_seme;
    private String useragent;
    private String targetpage;
    private String upload_id;
    private String submit_ip;

    @FXML
    private AnchorPane root;
    @FXML
    private PasswordField tfPin;
    @FXML
    private ProgressIndicator pbStudGradeUpload;
    @FXML
    private Button btnStudGradeUpload;

    public String getCurr_seme() {
        return curr_seme;
    }

    public void setCurr_seme(String curr_seme) {
        this.curr_seme = curr_seme;
    }

    public String getWebparams() {
        return webparams;
    }

    public void setWebparams(String webparams) {
        this.webparams = webparams;
        logger.debug(webparams);
        // Parsing runs on every set, so values given earlier through the single setters are
        // replaced by the JSON's values.
        parseWebParams();
    }

    public Stage getStage() {
        return stage;
    }

    public void setStage(Stage stage) {
        this.stage = stage;
    }

    public String getSession_id() {
        return session_id;
    }

    public void setSession_id(String session_id) {
        this.session_id = session_id;
    }

    public String getUseragent() {
        return useragent;
    }

    public void setUseragent(String useragent) {
        this.useragent = useragent;
    }

    public String getTargetpage() {
        return targetpage;
    }

    public void setTargetpage(String targetpage) {
        this.targetpage = targetpage;
    }

    public String getUpload_id() {
        return upload_id;
    }

    public void setUpload_id(String upload_id) {
        this.upload_id = upload_id;
    }

    public String getSubmit_ip() {
        return submit_ip;
    }

    public void setSubmit_ip(String submit_ip) {
        this.submit_ip = submit_ip;
    }

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // The button stays disabled until enableVerify sees text in the PIN field.
        pbStudGradeUpload.setVisible(false);
        btnStudGradeUpload.setDisable(true);
        tfPin.setEditable(true);
    }

    private void parseWebParams() {
        JSONObject json;
        try {
            // Keys are read in order; if one is missing, getString throws, the fields before it
            // keep their new values, the ones after it keep their old values, and only an error is
            // logged.
            json = new JSONObject(webparams);
            curr_seme = json.getString("curr_seme");
            session_id = json.getString("session_id");
            useragent = json.getString("useragent");
            targetpage = json.getString("target_page");
            upload_id = json.getString("upload_id");
            submit_ip = json.getString("submit_ip");
            logger.debug("\ncurr_seme:" + curr_seme + "\nsession_id:" + session_id + "\nuseragent:" + useragent + "\ntargetpage:" + targetpage + "\nsubmit_ip: " + submit_ip + "\nupload_id:" + upload_id);
        } catch (JSONException ex) {
            logger.error(ex.getMessage());
        }
    }

    private void showMsg(String message, String title, int msgicon) {
        // stage is filled in by doVerifySmartCard from the scene's window, so dialogs from the
        // task handlers belong to this form.
        MessageBox.show(stage, message, title, msgicon);
    }

    @FXML
    private void enableVerify(KeyEvent event) {
        // Any non-empty text enables the button, including text that is only spaces.
        if (tfPin.getText().isEmpty()) {
            btnStudGradeUpload.setDisable(true);
        } else {
            btnStudGradeUpload.setDisable(false);
        }
    }

    @FXML
    private void doVerifySmartCard(ActionEvent event) {
        stage = (Stage) root.getScene().getWindow();
        // A progress of -1.0 makes the indicator indeterminate, because the task reports no
        // progress here.
        pbStudGradeUpload.setProgress(-1.0);

        String password = tfPin.getText();
        logger.debug("輸入的PIN碼是:\n" + "******");
        StudGradeUploadTask task = new StudGradeUploadTask(targetpage, session_id, useragent, curr_seme, submit_ip, upload_id, password);
        // JavaFX runs these handlers on the FX application thread; while the task runs, the PIN
        // cannot be edited and the button cannot be pressed again.
        task.setOnScheduled(new EventHandler<WorkerStateEvent>() {
            @Override
            public void handle(WorkerStateEvent t) {
                pbStudGradeUpload.setVisible(true);
                btnStudGradeUpload.setDisable(true);
                tfPin.setEditable(false);
            }
        });
        task.setOnSucceeded(new EventHandler<WorkerStateEvent>() {
            @Override
            public void handle(WorkerStateEvent t) {
                pbStudGradeUpload.setVisible(false);
                btnStudGradeUpload.setDisable(false);
                tfPin.setEditable(true);

                // TCCertUtil.getMessage turns the task's MESSAGE result into the text shown to the
                // user.
                MESSAGE message = task.getValue();
                logger.info("執行結果:" + message);
                showMsg(TCCertUtil.getMessage(message), "畢業生資料上傳結果", 67108864);
            }
        });

        task.setOnFailed(new EventHandler<WorkerStateEvent>() {
            @Override
            public void handle(WorkerStateEvent t) {
                pbStudGradeUpload.setVisible(false);
                btnStudGradeUpload.setDisable(false);
                tfPin.setEditable(true);

                // A task that failed without ever setting a value returns null here, and only that
                // case shows the generic failure dialog.
                MESSAGE result = task.getValue();
                if (result == null) {
                    showMsg("畢業生資料上傳失敗", "上傳失敗", 16777216);
                }
            }
        });
        // Each press starts its own thread, while the handlers above still run on the FX thread.
        new Thread(task).start();
    }
}
