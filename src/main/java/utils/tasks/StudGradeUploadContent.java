/*
 * Runs the two-step exchange with the PHP page for one session: init agrees on a key, then
 * performUploadPost sends the encrypted content. init must run before performUploadPost, since the
 * hex AES key it sets is the one the upload parses, and the content must be set between the two
 * calls. Both steps go through the base class's posts with the URL, session id and user agent
 * given to the constructor.
 */
package utils.tasks;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPublicKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import utils.EncryptedContent;

/**
 * The graduates' data for the PHP page: the Diffie-Hellman key exchange, then the content sent
 * AES encrypted under the shared secret.
 */
public class StudGradeUploadContent extends EncryptedContent {

    public StudGradeUploadContent(String url, String sessionid, String useragent) {
        super(url, sessionid, useragent);
    }

    /**
     * Exchanges the key with the PHP page. The AES key is the SHA-256 of the shared secret, in hex.
     * Throws when the page gives no public key.
     */
    @Override
    protected void init() {
        getDHKey();
        setPhppk(performKeyExchangePost());
        if (getPhppk() == null) {
            throw new IllegalStateException("PHP 頁面沒有回應: " + getPostUrl());
        }
        try {
            DHParameterSpec spec = getServParamSpec();
            // trim is needed because BigInteger rejects surrounding whitespace such as a trailing
            // newline; the page's key is read on the client's own p and g, which were posted to
            // it.
            PublicKey phpKey = KeyFactory.getInstance("DH").generatePublic(new DHPublicKeySpec(new BigInteger(getPhppk().trim()), spec.getP(), spec.getG()));
            KeyAgreement agreement = KeyAgreement.getInstance("DH");
            agreement.init(getServKP().getPrivate());
            agreement.doPhase(phpKey, true);
            setServSecret(agreement.generateSecret());
            // The 32-byte digest becomes 64 hex characters, which the upload parses back to the
            // same 32 bytes, so AES runs with a 256-bit key.
            setAeskey(HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(getServSecret())));
        } catch (GeneralSecurityException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /**
     * Posts sid and the content, AES/CBC encrypted with its random IV in front, in Base64. Returns
     * the response body, or null when the request fails.
     */
    protected String performUploadPost() throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // No IV is passed, so the cipher makes a random one, read back with getIV below.
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(HexFormat.of().parseHex(getAeskey()), "AES"));
        byte[] encrypted = cipher.doFinal(getContent().getBytes(StandardCharsets.UTF_8));
        // copyOf keeps the 16-byte IV and zero-fills to full length, and arraycopy then writes the
        // ciphertext after it; 40 bytes of content pad to 48, giving 64 bytes and 88 Base64
        // characters.
        byte[] data = Arrays.copyOf(cipher.getIV(), 16 + encrypted.length);
        System.arraycopy(encrypted, 0, data, 16, encrypted.length);

        ArrayList<NameValuePair> pairList = new ArrayList<>();
        pairList.add(new BasicNameValuePair("sid", getSessionid()));
        pairList.add(new BasicNameValuePair("content", Base64.getEncoder().encodeToString(data)));
        return post(pairList);
    }
}
