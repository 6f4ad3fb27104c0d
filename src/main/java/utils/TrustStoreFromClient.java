/*
 * As a PrivilegedAction, run builds java.home/lib/security/cacerts from the current java.home
 * setting, so changing that property changes the path it returns.
 */
package utils;

import java.nio.file.Paths;
import java.security.PrivilegedAction;

/**
 * Gives the path of the running JRE's own cacerts, whose password is changeit.
 */
public class TrustStoreFromClient implements PrivilegedAction<String> {

    @Override
    public String run() {
        return Paths.get(System.getProperty("java.home"), "lib", "security", "cacerts").toString();
    }
}
