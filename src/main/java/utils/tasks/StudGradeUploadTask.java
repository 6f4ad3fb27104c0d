/*
 * Produces a MESSAGE as the value of a JavaFX Task. call first loads the card through SunPKCS11,
 * logs in with the PIN and signs the three upload values; any card failure returns an error code
 * at once, without contacting the page. Only after signing and logging out does it exchange keys
 * and post the encrypted JSON through StudGradeUploadContent, turning the trimmed answer into a
 * MESSAGE by name.
 */
package utils.tasks;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.AuthProvider;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.ProviderException;
import java.security.Security;
import java.security.Signature;
import java.util.Base64;
import java.util.Collections;

import javafx.concurrent.Task;

import javax.security.auth.login.FailedLoginException;

import org.apache.log4j.Logger;
import org.json.JSONObject;

import utils.MESSAGE;

/**
 * Signs the upload with the school's smart card, then uploads it to the PHP page through
 * StudGradeUploadContent. Returns the card's error code or the page's answer; fails when the page
 * can't be reached.
 */
public class StudGradeUploadTask extends Task<MESSAGE> {

    private static final Logger logger = Logger.getLogger(StudGradeUploadTask.class);

    private final String targetpage;
    private final String session_id;
    private final String useragent;
    private final String curr_seme;
    private final String submit_ip;
    private final String upload_id;
    private final String password;

    public StudGradeUploadTask(String targetpage, String session_id, String useragent, String curr_seme, String submit_ip, String upload_id, String password) {
        this.targetpage = targetpage;
        this.session_id = session_id;
        this.useragent = useragent;
        this.curr_seme = curr_seme;
        this.submit_ip = submit_ip;
        this.upload_id = upload_id;
        this.password = password;
    }

    /**
     * The card's PKCS#11 library is the setting pkcs11.library; a missing library means no reader.
     */
    @Override
    protected MESSAGE call() throws Exception {
        // A fixed library path is used when the setting is unset; only the file's existence is
        // checked here, so a library that is present but unusable fails further down instead.
        String library = System.getProperty("pkcs11.library", "/usr/lib/softhsm/libsofthsm2.so");
        if (!new File(library).exists()) {
            logger.error("找不到讀卡機的 PKCS#11 函式庫: " + library);
            return MESSAGE.CERTERROR_READER_NOT_EXIST;
        }
        AuthProvider provider;
        KeyStore keyStore;
        try {
            // The leading -- makes SunPKCS11 read the rest as configuration text rather than a
            // file name; a library that cannot start a token throws ProviderException, which is
            // reported as no card.
            provider = (AuthProvider) Security.getProvider("SunPKCS11").configure("--name=SmartCard\nlibrary=" + library);
            keyStore = KeyStore.getInstance("PKCS11", provider);
        } catch (ProviderException | KeyStoreException ex) {
            logger.error(ex);
            return MESSAGE.CERTERROR_CARD_NOT_EXIST;
        }

        JSONObject content = new JSONObject();
        content.put("curr_seme", curr_seme);
        content.put("upload_id", upload_id);
        content.put("submit_ip", submit_ip);
        try {
            // Loading with a null stream logs into the token with the PIN, which is why getKey
            // below passes no password of its own.
            keyStore.load(null, password.toCharArray());
            String alias = null;
            // When several key entries exist, the last one listed is the one used.
            for (String name : Collections.list(keyStore.aliases())) {
                if (keyStore.isKeyEntry(name)) {
                    alias = name;
                }
            }
            if (alias == null) {
                logger.error("卡片上沒有金鑰");
                return MESSAGE.CERTERROR_CARD_NOT_EXIST;
            }
            Signature signature = Signature.getInstance("SHA256withRSA", provider);
            signature.initSign((PrivateKey) keyStore.getKey(alias, null));
            signature.update((curr_seme + upload_id + submit_ip).getBytes(StandardCharsets.UTF_8));
            // The certificate is sent along so that the page can verify the signature with it.
            content.put("cert", Base64.getEncoder().encodeToString(keyStore.getCertificate(alias).getEncoded()));
            content.put("signature", Base64.getEncoder().encodeToString(signature.sign()));
        } catch (IOException ex) {
            logger.error(ex);
            // A wrong PIN comes as IOException, UnrecoverableKeyException, FailedLoginException.
            if (ex.getCause() != null && ex.getCause().getCause() instanceof FailedLoginException) {
                return MESSAGE.CERTERROR_PINCODE_ERROR;
            }
            return MESSAGE.CERTERROR_EXCEPTION;
        } catch (GeneralSecurityException ex) {
            logger.error(ex);
            return MESSAGE.CERTERROR_EXCEPTION;
        } finally {
            // The login would otherwise outlast this task and let a wrong PIN through next time.
            provider.logout();
        }

        StudGradeUploadContent upload = new StudGradeUploadContent(targetpage, session_id, useragent);
        // init throws IllegalStateException when the key exchange gets no answer, and that
        // exception fails the task.
        upload.init();
        upload.setContent(content.toString());
        String response = upload.performUploadPost();
        logger.info("PHP Response : " + response);
        // An answer that is not the name of a MESSAGE constant makes valueOf throw, so the task
        // fails instead of returning a code.
        return MESSAGE.valueOf(response.trim());
    }
}
