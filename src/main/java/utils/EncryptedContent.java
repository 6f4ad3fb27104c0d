/*
 * Base class for clients that post form data over HTTPS to a PHP endpoint, with a Diffie-Hellman
 * key exchange first. The constructor loads a trust store from the path that TrustStoreFromClient
 * returns. It builds a blocking and an async Apache HttpClient on the same SSL context and
 * timeouts, then prepares one HttpPost to postUrl with the given user agent. Subclasses implement
 * init. The exchange needs getDHKey to fill the key map and the DH parameters before
 * performKeyExchangePost reads them and sends p, g and the server public key with the session id.
 * post is the shared sender that returns the response body. servSecret, aeskey, content and phppk
 * are only stored and read through accessors here.
 */
package utils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.AccessController;
import java.security.KeyManagementException;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Map;

import javax.crypto.spec.DHParameterSpec;
import javax.net.ssl.SSLContext;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.CookieSpecs;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.config.ConnectionConfig;
import org.apache.http.conn.ssl.DefaultHostnameVerifier;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.nio.client.CloseableHttpAsyncClient;
import org.apache.http.impl.nio.client.HttpAsyncClientBuilder;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.nio.conn.ssl.SSLIOSessionStrategy;
import org.apache.http.ssl.SSLContexts;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

public abstract class EncryptedContent {

    private static final Logger logger = Logger.getLogger(EncryptedContent.class);

    /**
     * Filled by ExchangeKey.generateServerDHKey; performKeyExchangePost reads its DHParameterSpec,
     * ServerPublicKeyPair and ServerPublicKey entries.
     */
    private Map<ExchangeKeyTypes, Object> mapserverdhkey;
    private DHParameterSpec servParamSpec;

    // PHP CORE URL
    private final String postUrl;

    private String phppk;

    private KeyPair servKP;
    private String servPub;

    private String content;

    /**
     * getSecretKey hands out this same array without copying it.
     */
    private byte[] servSecret;

    private CloseableHttpClient httpClient;
    private CloseableHttpAsyncClient asyncClient;
    private String sessionid;
    private String useragent;
    /**
     * One request object serves every post call; each call replaces its entity before sending.
     */
    private HttpPost httpPost;
    private String aeskey;

    public String getPostUrl() {
        return postUrl;
    }

    public Map<ExchangeKeyTypes, Object> getMapserverdhkey() {
        return mapserverdhkey;
    }

    public void setMapserverdhkey(Map<ExchangeKeyTypes, Object> mapserverdhkey) {
        this.mapserverdhkey = mapserverdhkey;
    }

    public DHParameterSpec getServParamSpec() {
        return servParamSpec;
    }

    public void setServParamSpec(DHParameterSpec servParamSpec) {
        this.servParamSpec = servParamSpec;
    }

    public String getPhppk() {
        return phppk;
    }

    public void setPhppk(String phppk) {
        this.phppk = phppk;
    }

    public KeyPair getServKP() {
        return servKP;
    }

    public void setServKP(KeyPair servKP) {
        this.servKP = servKP;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getServPub() {
        return servPub;
    }

    public void setServPub(String servPub) {
        this.servPub = servPub;
    }

    public byte[] getServSecret() {
        return servSecret;
    }

    public void setServSecret(byte[] servSecret) {
        this.servSecret = servSecret;
    }

    public String getUseragent() {
        return useragent;
    }

    public void setUseragent(String useragent) {
        this.useragent = useragent;
    }

    public CloseableHttpClient getHttpClient() {
        return httpClient;
    }

    public void setHttpClient(CloseableHttpClient httpClient) {
        this.httpClient = httpClient;
    }

    public CloseableHttpAsyncClient getAsyncClient() {
        return asyncClient;
    }

    public void setAsyncClient(CloseableHttpAsyncClient asyncClient) {
        this.asyncClient = asyncClient;
    }

    public String getAeskey() {
        return aeskey;
    }

    public void setAeskey(String aeskey) {
        this.aeskey = aeskey;
    }

    public HttpPost getHttpPost() {
        return httpPost;
    }

    public void setHttpPost(HttpPost httpPost) {
        this.httpPost = httpPost;
    }

    /**
     * If the trust store or SSL context fails to load, the exception is logged and thrown as
     * IllegalStateException, since no request can go out without the clients.
     */
    public EncryptedContent(String url, String sessionid, String useragent) {
        postUrl = url;
        this.sessionid = sessionid;
        this.useragent = useragent;

        try {
            KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // TrustStoreFromClient picks the trust store path inside a privileged block.
            String path = AccessController.doPrivileged(new TrustStoreFromClient());
            logger.info("Trust Store : " + path);
            try (FileInputStream in = new FileInputStream(path)) {
                // A wrong store password makes load throw IOException, which ends up as
                // IllegalStateException below.
                trustStore.load(in, "changeit".toCharArray());
            }

            HttpClientBuilder builder = HttpClientBuilder.create();
            // Only certificates in this store are trusted; the null trust strategy leaves the
            // normal chain checks in place.
            SSLContext sslcontext = SSLContexts.custom().loadTrustMaterial(trustStore, null).build();

            // Times are in milliseconds: connecting gets 3600 = 3.6 s, while waiting for a pooled
            // connection and for socket reads each get 360000 = 6 minutes.
            RequestConfig globalConfig = RequestConfig.custom()
                    .setCookieSpec(CookieSpecs.DEFAULT)
                    .setConnectTimeout(3600)
                    .setConnectionRequestTimeout(360000)
                    .setSocketTimeout(360000)
                    .build();

            setHttpClient(builder
                    .setSslcontext(sslcontext)
                    .setSSLHostnameVerifier(new DefaultHostnameVerifier())
                    .setDefaultRequestConfig(globalConfig)
                    .build());

            HttpAsyncClientBuilder asyncBuilder = HttpAsyncClientBuilder.create();
            // The async client uses the same SSL context and hostname check, so both clients
            // accept the same servers.
            SSLIOSessionStrategy sslSessionStrategy = new SSLIOSessionStrategy(sslcontext, new DefaultHostnameVerifier());
            // Each connection gets a 1*1024*1024 = 1,048,576-byte buffer; with one connection per
            // route and in total, the async client opens at most one connection at a time.
            ConnectionConfig connConfig = ConnectionConfig.custom().setBufferSize(1 * 1024 * 1024).build();
            setAsyncClient(asyncBuilder.setSSLStrategy(sslSessionStrategy)
                    .setDefaultRequestConfig(globalConfig)
                    .setDefaultConnectionConfig(connConfig)
                    .setMaxConnPerRoute(1)
                    .setMaxConnTotal(1)
                    .build());

        } catch (KeyStoreException | IOException | NoSuchAlgorithmException | CertificateException | KeyManagementException ex) {
            logger.error(ex);
            throw new IllegalStateException(ex);
        }

        // This runs only when the clients were built, because any failure above has already
        // thrown.
        httpPost = new HttpPost(postUrl);
        httpPost.setHeader("User-Agent", useragent);
    }

    public void setSessionid(String sessionid) {
        this.sessionid = sessionid;
    }

    public String getSessionid() {
        return sessionid;
    }

    /**
     * Get the secret key
     *
     * @return Secret Key
     */
    public byte[] getSecretKey() {
        return servSecret;
    }

    /**
     * Initial process
     */
    protected abstract void init();

    protected void getDHKey() {
        try {
            // If generation throws, the map and spec keep their previous values (null on a new
            // instance), so performKeyExchangePost depends on this call succeeding first.
            mapserverdhkey = ExchangeKey.generateServerDHKey();
            servParamSpec = (DHParameterSpec) mapserverdhkey.get(ExchangeKeyTypes.DHParameterSpec);
        } catch (Exception ex) {
            logger.error(ex);
        }
    }

    protected String performKeyExchangePost() {
        // p and g are sent as decimal strings made by BigInteger.toString.
        BigInteger servp = servParamSpec.getP();
        BigInteger servg = servParamSpec.getG();
        // The key pair and encoded public key are kept in fields so later steps can reach them
        // through the getters.
        servKP = (KeyPair) mapserverdhkey.get(ExchangeKeyTypes.ServerPublicKeyPair);
        servPub = (String) mapserverdhkey.get(ExchangeKeyTypes.ServerPublicKey);

        ArrayList<NameValuePair> pairList = new ArrayList<>();
        // Form fields sent: sid, a getkey flag set to true, serverp, serverg and serverpk.
        pairList.add(new BasicNameValuePair("sid", sessionid));
        pairList.add(new BasicNameValuePair("getkey", "true"));
        pairList.add(new BasicNameValuePair("serverp", servp.toString()));
        pairList.add(new BasicNameValuePair("serverg", servg.toString()));
        pairList.add(new BasicNameValuePair("serverpk", servPub));
        return post(pairList);
    }

    /**
     * Posts the form fields through the shared HttpPost. Returns the response body, or null when
     * the request throws IOException.
     */
    protected String post(ArrayList<NameValuePair> pairList) {
        String responseString = null;
        try {
            UrlEncodedFormEntity entity = new UrlEncodedFormEntity(pairList, "UTF-8");
            httpPost.setEntity(entity);
            // The status code is not checked, so the body of any response, error pages included,
            // is returned as the result.
            HttpResponse response = httpClient.execute(httpPost);
            responseString = EntityUtils.toString(response.getEntity());
            logger.debug("PHP Response : " + responseString);
        } catch (UnsupportedEncodingException ex) {
            logger.error(ex);
        } catch (IOException ex) {
            logger.error(ex);
        }
        return responseString;
    }
}
