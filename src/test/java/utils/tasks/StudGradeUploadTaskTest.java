/*
 * Runs StudGradeUploadTask end to end against an UploadPage that is started once for the class and
 * stopped afterwards. Each case calls run on the test thread and then reads the result with get,
 * so an exception thrown inside the task arrives as ExecutionException.
 */
package utils.tasks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.ExecutionException;

import javafx.application.Platform;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import php.UploadPage;
import utils.MESSAGE;

/**
 * Runs against the PHP stand-in and the SoftHSM token made by stubs/make-card.sh (PIN 123456).
 */
class StudGradeUploadTaskTest {

    private static UploadPage page;

    @BeforeAll
    static void start() throws Exception {
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // another test class started it
        }
        // Port 0 lets the system choose a free port; run reads the actual port back from the
        // server's address.
        page = new UploadPage(0);
    }

    @AfterAll
    static void stop() {
        page.server.stop(0);
    }

    private static StudGradeUploadTask run(UploadPage target, String submitIp, String pin) {
        // The session id includes the PIN and the IP, so each run gets its own AES key entry on
        // the page.
        StudGradeUploadTask task = new StudGradeUploadTask("http://localhost:" + target.server.getAddress().getPort() + "/upload.php",
                "sid-" + pin + submitIp, "test", "1141", submitIp, "U001", pin);
        task.run();
        return task;
    }

    @Test
    void uploadsSignedData() throws Exception {
        assertEquals(MESSAGE.STUDGRADE_UPLOAD_COMPLETED, run(page, "127.0.0.1", "123456").get());
        assertTrue(page.uploaded.contains("curr_seme=1141 upload_id=U001"), page.uploaded);
        assertTrue(page.uploaded.contains("CN=測試學校"), page.uploaded);
    }

    @Test
    void errorPaths() throws Exception {
        assertEquals(MESSAGE.CERTERROR_PINCODE_ERROR, run(page, "127.0.0.1", "000000").get());
        // A submit IP that differs from the loopback sender's address makes the page answer
        // ERROR_UPLOAD_IP.
        assertEquals(MESSAGE.ERROR_UPLOAD_IP, run(page, "192.0.2.1", "123456").get());

        // The property is cleared in finally so that later runs use the default library again.
        System.setProperty("pkcs11.library", "/nonexistent/libpkcs11.so");
        try {
            assertEquals(MESSAGE.CERTERROR_READER_NOT_EXIST, run(page, "127.0.0.1", "123456").get());
        } finally {
            System.clearProperty("pkcs11.library");
        }

        // No trust store: the upload can't be built, and says why.
        String javaHome = System.getProperty("java.home");
        System.setProperty("java.home", "/nonexistent");
        try {
            assertThrows(IllegalStateException.class, () -> new StudGradeUploadContent("http://localhost/upload.php", "s", "ua"));
        } finally {
            System.setProperty("java.home", javaHome);
        }

        UploadPage stopped = new UploadPage(0);
        stopped.server.stop(0);
        // With the server stopped, the key exchange gets no answer, so the task fails and get
        // throws ExecutionException.
        assertThrows(ExecutionException.class, run(stopped, "127.0.0.1", "123456")::get);
    }
}
