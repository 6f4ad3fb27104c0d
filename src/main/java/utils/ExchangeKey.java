/*
 * Generates a fresh 2048-bit Diffie-Hellman key pair on each call and packs the group parameters,
 * the pair itself and the public value into an EnumMap keyed by ExchangeKeyTypes, whose values are
 * Object, so each reader casts by key.
 */
package utils;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.util.EnumMap;
import java.util.Map;

import javax.crypto.interfaces.DHPublicKey;

/**
 * Makes the Diffie-Hellman key pair that EncryptedContent offers to the PHP page.
 */
public class ExchangeKey {

    /**
     * A 2048-bit key pair on the JDK's built-in DH group. The public key is given as the decimal
     * string that performKeyExchangePost posts beside p and g.
     */
    public static Map<ExchangeKeyTypes, Object> generateServerDHKey() throws NoSuchAlgorithmException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("DH");
        generator.initialize(2048);
        KeyPair keyPair = generator.generateKeyPair();
        DHPublicKey publicKey = (DHPublicKey) keyPair.getPublic();

        Map<ExchangeKeyTypes, Object> map = new EnumMap<>(ExchangeKeyTypes.class);
        // getParams gives the DHParameterSpec holding p and g, which the other side must use to
        // build its own pair.
        map.put(ExchangeKeyTypes.DHParameterSpec, publicKey.getParams());
        map.put(ExchangeKeyTypes.ServerPublicKeyPair, keyPair);
        map.put(ExchangeKeyTypes.ServerPublicKey, publicKey.getY().toString());
        return map;
    }
}
