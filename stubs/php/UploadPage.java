/*
 * Stand-in for the school's PHP upload page: an HTTP server on loopback (port: setting php.port,
 * 8080 by default) doing that page's work for both posts. getkey=true: its own DH key pair on the
 * client's p and g, the shared secret kept per sid, its public key as the answer. Then the
 * upload: decrypt the content, verify the signature with the certificate sent, compare submit_ip
 * with the sender's address, print what was uploaded and answer the result code.
 */
package php;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPublicKeySpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.json.JSONObject;

public class UploadPage implements HttpHandler {

    public final HttpServer server;
    // What the last upload held, as printed.
    public String uploaded;
    private final Map<String, byte[]> aesKeys = new ConcurrentHashMap<>();

    public UploadPage(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        UploadPage page = new UploadPage(Integer.getInteger("php.port", 8080));
        System.out.println("PHP 頁面: http://localhost:" + page.server.getAddress().getPort() + "/upload.php");
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (NameValuePair pair : URLEncodedUtils.parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), StandardCharsets.UTF_8)) {
            form.put(pair.getName(), pair.getValue());
        }
        String answer;
        try {
            answer = "true".equals(form.get("getkey")) ? exchangeKey(form) : upload(form, exchange.getRemoteAddress().getAddress().getHostAddress());
        } catch (Exception ex) {
            System.out.println("上傳內容無法處理: " + ex);
            answer = "STUDGRADE_UPLOAD_API_ERROR";
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private String exchangeKey(Map<String, String> form) throws Exception {
        BigInteger p = new BigInteger(form.get("serverp"));
        BigInteger g = new BigInteger(form.get("serverg"));
        KeyPairGenerator generator = KeyPairGenerator.getInstance("DH");
        generator.initialize(new DHParameterSpec(p, g));
        KeyPair keyPair = generator.generateKeyPair();
        KeyAgreement agreement = KeyAgreement.getInstance("DH");
        agreement.init(keyPair.getPrivate());
        agreement.doPhase(KeyFactory.getInstance("DH").generatePublic(new DHPublicKeySpec(new BigInteger(form.get("serverpk")), p, g)), true);
        aesKeys.put(form.get("sid"), MessageDigest.getInstance("SHA-256").digest(agreement.generateSecret()));
        return ((DHPublicKey) keyPair.getPublic()).getY().toString();
    }

    private String upload(Map<String, String> form, String remoteAddress) throws Exception {
        byte[] data = Base64.getDecoder().decode(form.get("content"));
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aesKeys.get(form.get("sid")), "AES"), new IvParameterSpec(data, 0, 16));
        JSONObject content = new JSONObject(new String(cipher.doFinal(data, 16, data.length - 16), StandardCharsets.UTF_8));

        X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(content.getString("cert"))));
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initVerify(cert);
        signature.update((content.getString("curr_seme") + content.getString("upload_id") + content.getString("submit_ip")).getBytes(StandardCharsets.UTF_8));
        if (!signature.verify(Base64.getDecoder().decode(content.getString("signature")))) {
            return "STUDGRADE_UPLOAD_API_ERROR";
        }
        if (!content.getString("submit_ip").equals(remoteAddress)) {
            return "ERROR_UPLOAD_IP";
        }
        uploaded = "curr_seme=" + content.getString("curr_seme") + " upload_id=" + content.getString("upload_id") + " 憑證=" + cert.getSubjectX500Principal();
        System.out.println("畢業生資料已上傳: " + uploaded);
        return "STUDGRADE_UPLOAD_COMPLETED";
    }
}
