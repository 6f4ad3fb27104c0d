/*
 * Names the three entries of the DH key map; their values have different types, so readers cast by
 * key.
 */
package utils;

/**
 * Keys of the map that ExchangeKey.generateServerDHKey returns.
 */
public enum ExchangeKeyTypes {
    DHParameterSpec,                    //p and g of the DH group
    ServerPublicKeyPair,                //the client's DH key pair
    ServerPublicKey                     //its public value as a decimal string
}
